/*
 * Builds the study screen: a cycling banner of ten category images chosen for the screen's aspect
 * ratio, four tiles, and a three-slice pie chart that opens the management screen in a mode per
 * slice. It also shows an article list fetched in the background. onCreateView first copies one
 * drawable set into glanceImageViews, and then initView wires the banner, tiles, chart and loading
 * manager and starts the request. A good reply replaces dataListArticle and installs a new
 * ArticleListAdapter. A failed one shows a retry view whose button repeats the request. onDestroy
 * recycles the banner bitmaps.
 */
package net.fenlalor.cloudapp.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.study.ArticleListActivity;
import net.fenlalor.cloudapp.study.ArticleListAdapter;
import net.fenlalor.cloudapp.study.CycleViewPager;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.study.ManagementStudyActivity;
import net.fenlalor.cloudapp.study.QuestionDetailActivity;
import net.fenlalor.cloudapp.study.StudyPictureActivity;
import net.fenlalor.cloudapp.study.TypeSelectActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ResolutionUtils;
import net.fenlalor.cloudapp.tool.ViewFactory;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.MyCommentListView;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyFragment extends BackHandledFragment implements View.OnClickListener {

	private final int UN_FINISHED = 0;
	private final int FINISHED = 1;
	private final int MY_SCORE = 2;

	private CycleViewPager cycleViewPager;
	private LinearLayout focusLL;
	private LinearLayout morePicutre = null;
	private RelativeLayout moreArticle = null;
	private LinearLayout returnBack = null;
	private TextView title = null;
	private Intent intent = null;
	private Intent intentType = null;

	private MyCommentListView listviewArticle = null;
	private ArticleListAdapter articleAdapter = null;
	private List<Map<String, String>> dataListArticle = new ArrayList<Map<String, String>>();
	private RelativeLayout sjlxRL = null;
	private RelativeLayout zxlxRL = null;
	private RelativeLayout studyRL = null;
	private RelativeLayout studyfavRL = null;

	private PieChart mChart;

	private CycleViewPager.ImageCycleViewListener imageCycleViewListener;

	private List<ImageView> views = new ArrayList<ImageView>();

	/**
	 * Three sets of ten drawables in the same category order, one per aspect ratio (4:3, 5:3,
	 * 16:9); setGlanceImageView copies one of them into glanceImageViews.
	 */
	private final int[] glanceImageViews43 = { R.drawable.xy43, R.drawable.ny43, R.drawable.gs43, R.drawable.jsc43, R.drawable.xyfy43, R.drawable.nsy43,
			R.drawable.fp43, R.drawable.gj43, R.drawable.fty43, R.drawable.qt43 };
	private final int[] glanceImageViews53 = { R.drawable.xy53, R.drawable.ny53, R.drawable.gs53, R.drawable.jsc53, R.drawable.xyfy53, R.drawable.nsy53,
			R.drawable.fp53, R.drawable.gj53, R.drawable.fty53, R.drawable.qt53 };
	private final int[] glanceImageViews169 = { R.drawable.xy169, R.drawable.ny169, R.drawable.gs169, R.drawable.jsc169, R.drawable.xyfy169, R.drawable.nsy169,
			R.drawable.fp169, R.drawable.gj169, R.drawable.fty169, R.drawable.qt169 };

	/**
	 * The working set read by loadCycleViewPager, so it must be filled before initView runs.
	 */
	private int[] glanceImageViews = new int[10];

	// picture
	String[] studyImg;
	/**
	 * Parallel arrays handed by showPicture to the image pager; index i of each describes the same
	 * picture.
	 */
	String[] studyImgName;
	String[] studyImgDescription;
	String[] studyImgIds;
	String[] myStudyImg;

	private LoadingAndRetryManager mLoadingAndRetryManager;

	public static StudyFragment newInstance() {
		StudyFragment fragment = new StudyFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragement_study, container, false);
		// getScale's result picks the drawable set; any value other than 43, 53 or 169 falls back
		// to the 4:3 set.
		switch (ResolutionUtils.getScale(getActivity())) {
		case 43:
			setGlanceImageView(glanceImageViews43);
			break;
		case 53:
			setGlanceImageView(glanceImageViews53);
			break;
		case 169:
			setGlanceImageView(glanceImageViews169);
			break;
		default:
			setGlanceImageView(glanceImageViews43);

		}
		// Runs after the set is chosen, because the banner built here reads glanceImageViews.
		initView(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the banner bitmaps built from glanceImageViews when the fragment goes away.
		recycleStudyPic();
	}

	private void initView(View view) {

		focusLL = (LinearLayout) view.findViewById(R.id.focus_ll);

		// On Lollipop and later the banner fragment is looked up among this fragment's children,
		// otherwise in the activity's manager; if it is not found, no banner is loaded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cycleViewPager = (CycleViewPager) getChildFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		}
		else {
			cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
		}

		if (cycleViewPager != null) {
			// 设置高度
			cycleViewPager.setHeight();
			// 加载
			loadCycleViewPager();
		}

		sjlxRL = (RelativeLayout) view.findViewById(R.id.rl_sjlx);
		zxlxRL = (RelativeLayout) view.findViewById(R.id.rl_zxlx);

		studyRL = (RelativeLayout) view.findViewById(R.id.rl_study);
		studyfavRL = (RelativeLayout) view.findViewById(R.id.rl_studyfav);

		sjlxRL.setOnClickListener(this);
		zxlxRL.setOnClickListener(this);

		studyRL.setOnClickListener(this);
		studyfavRL.setOnClickListener(this);

		mChart = (PieChart) view.findViewById(R.id.chart);

		// 设置图表样式信息
		mChart.setDescription("");
		mChart.setHoleRadius(45f);
		mChart.setTransparentCircleRadius(0f);
		mChart.setCenterTextSize(18);
		mChart.setUsePercentValues(true);

		mChart.setDrawHoleEnabled(true);
		mChart.setTouchEnabled(true);
		// The selected slice's x index (0, 1 or 2, matching the order in getPieData) is passed as
		// the "mode" extra to the management screen; other indexes do nothing.
		mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
				switch (h.getXIndex()) {
				case 0:
					intent = new Intent();
					intent.putExtra("mode", "0");
					intent.setClass(getActivity(), ManagementStudyActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent();
					intent.putExtra("mode", "1");
					intent.setClass(getActivity(), ManagementStudyActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent();
					intent.putExtra("mode", "2");
					intent.setClass(getActivity(), ManagementStudyActivity.class);
					startActivity(intent);
					break;
				default:
				}
			}

			@Override
			public void onNothingSelected() {
			}
		});
		mChart.setDrawSliceText(true);
		PieData data = getPieData();
		mChart.setData(data);

		Legend mLegend = mChart.getLegend();
		mLegend.setEnabled(false);
		// Animates both axes over 3000 ms, after the data is set so there is something to animate.
		mChart.animateXY(3000, 3000);
		mChart.invalidate();

		returnBack = (LinearLayout) view.findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView) view.findViewById(R.id.title_value);
		title.setText("学习");
		moreArticle = (RelativeLayout) view.findViewById(R.id.study_more_article);
		moreArticle.setOnClickListener(this);

		listviewArticle = (MyCommentListView) view.findViewById(R.id.listview_article);

		// The manager wraps the article list; when it builds its retry view, the callback hooks
		// that view's retry button.
		mLoadingAndRetryManager = LoadingAndRetryManager.generate(listviewArticle, new OnLoadingAndRetryListener() {
			public void setRetryEvent(View retryView) {
				retryRefreashMoreArticle(retryView);
			}
		});

		// Starts the first article load as soon as the views exist.
		retryRefreashMoreArticle();

		focusLL.setFocusable(true);
		focusLL.setFocusableInTouchMode(true);
		focusLL.requestFocus();

	}

	// 重试刷新优秀文章
	private void retryRefreashMoreArticle() {
		// Shows the loading state before the request starts; each call starts a new task.
		mLoadingAndRetryManager.showLoading();

		new MyAsyncTask().execute();
	}

	/**
	 * Only attaches the click handler; the reload happens when the retry button is pressed.
	 */
	private void retryRefreashMoreArticle(View retryView) {
		View view = retryView.findViewById(R.id.id_btn_retry);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "重新获取优秀文章", Toast.LENGTH_SHORT).show();
				retryRefreashMoreArticle();
			}
		});
	}

	/**
	 * 轮播图及加载
	 */
	public void loadCycleViewPager() {
		// Cleared first so a repeated call does not append a second set. The banner gets twelve
		// images: image 9, images 0 to 9, then image 0. The ends repeat their neighbours so that
		// scrolling past either end shows the matching picture.
		views.clear();
		views.add(ViewFactory.getImageView(getActivity(), glanceImageViews[9]));
		for (int i = 0; i < 10; i++) {
			views.add(ViewFactory.getImageView(getActivity(), glanceImageViews[i]));
		}
		views.add(ViewFactory.getImageView(getActivity(), glanceImageViews[0]));

		// 设置无限滚动
		cycleViewPager.setCycle(true);
		imageCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

			@Override
			public void onImageClick(int postion, View imageView) {

				intentType = new Intent();

				intentType.setClass(getActivity(), StudyPictureActivity.class);
				// The position reported by the banner is sent as a string in the "type" extra.
				intentType.putExtra("type", String.valueOf(postion));

				startActivity(intentType);

			}
		};

		cycleViewPager.setData(views, imageCycleViewListener);
		cycleViewPager.setWheel(true);
		cycleViewPager.setTime(3000);
	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id. The random-practice tile sends typeId and examId "-1" with
		// mode "1". The study and practice tiles open the type selector with mode "0" and "1". The
		// favourites tile only shows a toast.
		switch (v.getId()) {
		case R.id.returnBack:
			getActivity().finish();
			break;
		case R.id.rl_sjlx:
			intent = new Intent(getActivity(), QuestionDetailActivity.class);
			intent.putExtra("typeId", "-1");
			intent.putExtra("mode", "1");
			intent.putExtra("examId", "-1");

			startActivity(intent);
			break;
		case R.id.rl_study:
			intent = new Intent();
			intent.putExtra("mode", "0");
			intent.setClass(getActivity(), TypeSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_zxlx:
			intent = new Intent();
			intent.putExtra("mode", "1");
			intent.setClass(getActivity(), TypeSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_studyfav:
			Toast.makeText(getActivity(), "此功能正在开发中,敬请期待!", 0).show();
			break;
		case R.id.study_more_article:
			intent = new Intent();
			intent.putExtra("pageType", "article");
			intent.setClass(getActivity(), ArticleListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Opens the image pager at the given index with the four picture arrays. Those arrays must be
	 * set beforehand, and the index must lie within them.
	 */
	private void showPicture(int position) {
		intent = new Intent();
		intent.putExtra("image_urls", studyImg);
		intent.putExtra("image_descriptions", studyImgDescription);
		intent.putExtra("image_index", position);
		intent.putExtra("shareIds", studyImgIds);
		intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.CELL.getValue());
		intent.setClass(getActivity(), ImagePagerActivity.class);
		startActivity(intent);
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}

	/**
	 * Builds three slices of equal value 10. With percent values on, each shows as one third,
	 * about 33.3%. The x indexes 0 to 2 are what the selection listener switches on.
	 */
	private PieData getPieData() {

		// xVals用来表示每个饼块上的内容
		String[] xVals = { "未完成", "已完成", "成绩" };

		// 饼图数据集
		ArrayList<String> xValues = new ArrayList<String>();
		for (int i = 0; i < xVals.length; i++) {
			xValues.add(xVals[i]);
		}

		// yVals用来表示封装每个饼块的实际数据
		// 数据集
		ArrayList<Entry> yValues = new ArrayList<Entry>();

		// 饼图数据
		float quarterly1 = 10;
		float quarterly2 = 10;
		float quarterly3 = 10;

		yValues.add(new Entry(quarterly1, 0));
		yValues.add(new Entry(quarterly2, 1));
		yValues.add(new Entry(quarterly3, 2));

		// y轴的集合
		PieDataSet pieDataSet = new PieDataSet(yValues, "");
		pieDataSet.setSliceSpace(5f); // 设置个饼状图之间的距离

		pieDataSet.setValueTextSize(11f);
		ArrayList<Integer> colors = new ArrayList<Integer>();

		// 饼图颜色
		colors.add(Color.rgb(205, 205, 205));
		colors.add(Color.rgb(114, 188, 223));
		colors.add(Color.rgb(255, 123, 124));
		pieDataSet.setColors(colors);

		// 最终数据
		float px = 5 * (StudyFragment.this.getResources().getDisplayMetrics().densityDpi / 160f);
		pieDataSet.setSelectionShift(px); // 选中态多出的长度
		PieData pieData = new PieData(xValues, pieDataSet);
		// Slice values are hidden; only the slice labels are drawn.
		pieData.setDrawValues(false);
		return pieData;

	}

	/**
	 * Copies the first ten ids, so the given array needs at least ten entries.
	 */
	public void setGlanceImageView(int[] s) {
		for (int i = 0; i < 10; i++) {
			glanceImageViews[i] = s[i];
		}
	}

	/**
	 * For each banner ImageView that has a drawable, detaches it before recycling its bitmap, so
	 * the view no longer draws a recycled bitmap. The cast assumes every drawable is a
	 * BitmapDrawable.
	 */
	public void recycleStudyPic() {
		if (views != null) {
			for (int i = 0; i < views.size(); i++) {
				ImageView itemImageView = views.get(i);
				if ((itemImageView != null) && itemImageView.getDrawable() != null) {
					Bitmap oldBitmap = ((BitmapDrawable) itemImageView.getDrawable()).getBitmap();
					itemImageView.setImageDrawable(null);
					if (oldBitmap != null) {
						oldBitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * Fetches the study index in the background and fills the article list on the UI thread.
	 */
	protected class MyAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private JSONObject jsonObject;

		@Override
		protected Boolean doInBackground(Void... params) {
			String content = HttpUtils.executeHttpGet("http://www.app-host.example/rest/study/index", "");

			try {
				// Any exception here, such as a body that is not JSON, turns into a false result
				// and the retry view.
				jsonObject = new JSONObject(content);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		// doInBackground执行完成后执行onPostExecute
		@Override
		protected void onPostExecute(Boolean result) {
			// Success needs both a parsed body and a "result" string of "200"; every other path
			// shows the retry view.
			if (result) {

				try {

					if (jsonObject.getString("result").equals("200")) {
						JSONObject page = jsonObject.getJSONObject("data");
						// Content is shown before the list is parsed; a JSONException thrown
						// afterwards switches back to the retry view.
						mLoadingAndRetryManager.showContent();
						// add articleList
						JSONArray articleList = new JSONArray(page.getString("articleList"));
						if (dataListArticle != null) {
							// Cleared so a reload replaces the previous articles instead of adding
							// to them.
							dataListArticle.clear();
						}
						for (int i = 0; i < articleList.length(); i++) {

							JSONObject jsonObjectTemp = articleList.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("noteTitle", jsonObjectTemp.getString("title"));
							map.put("message", jsonObjectTemp.getString("delHtmlTagContent"));
							// Each article must carry all six fields; a missing one throws
							// JSONException and leads to the retry view.
							map.put("dateTime", CommonUtils.toShortDate(jsonObjectTemp.getString("createtime")));
							map.put("headImg", jsonObjectTemp.getString("imgSrc"));
							map.put("articleId", jsonObjectTemp.getString("id"));
							map.put("readCount", jsonObjectTemp.getString("readNum"));

							if (dataListArticle != null) {
								dataListArticle.add(map);
							}

						}
						// Builds a fresh adapter on every successful load rather than notifying
						// the old one.
						articleAdapter = new ArticleListAdapter(getActivity(), dataListArticle);
						listviewArticle.setAdapter(articleAdapter);

					} else {
						mLoadingAndRetryManager.showRetry();
						// The fragment may be detached by the time the task finishes, so the toast
						// is skipped when there is no activity.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "获取内容失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					mLoadingAndRetryManager.showRetry();
					e.printStackTrace();
				}

			} else {
				mLoadingAndRetryManager.showRetry();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取内容失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}
}
