/*
 * Shows one sample from one device, either as particle tables (chemical and sediment lists) or as
 * an image grid. The two tab headers switch between the views. onCreate sends a detail request
 * over the chat connection, keyed by the device code and the sample code. The answer arrives later
 * as XML in onMessageReceive. It is converted to beans, filtered by device and sample time, and
 * unpacked by proceedItems into the three backing lists before the adapters are notified. Two
 * flags record which particle lists received data, so setDisplayMode reveals only the panels that
 * have rows.
 */
package net.fenlalor.cloudapp.equip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseChatActivity;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.study.StudyPictureAdapter;
import net.fenlalor.cloudapp.view.MyCommentListView;
import net.fenlalor.xml.bean.CellItemBean;
import net.fenlalor.xml.bean.ItemBean;
import net.fenlalor.xml.bean.ItemsBean;
import net.fenlalor.xml.bean.RequestDetailBean;
import net.fenlalor.xml.bean.StreamXMLBean;
import net.fenlalor.xml.bean.UrlBean;
import net.fenlalor.xml.util.XStreamUtil;

public class SampleDetailActivity extends BaseChatActivity
		implements View.OnClickListener {

	private LinearLayout returnBack = null;
	private TextView title = null;
	
	private static final int MODE_PARTICLES = 0;
	private static final int MODE_IMAGES = 1;
	/**
	 * Read by proceedItems to decide whether a panel may become visible right away; setDisplayMode
	 * writes it last.
	 */
	private int currentMode = MODE_PARTICLES;
	
	private TextView particlesTitle;
	private TextView imagesTitle;
	
	private View particlesView;
	private MyCommentListView chemicalListView;
	private ParticleListAdapter particleListAdapter;
	/**
	 * Handed to the adapter as is in initView; proceedItems adds rows to this same list, and
	 * notifyDataSetChanged then redraws the rows.
	 */
	private List<Map<String, String>> chemicalDataList = new ArrayList<Map<String, String>>();
	private View sedimentView;
	private MyCommentListView sedimentListView;
	private ParticleListAdapter sedimentListAdapter;
	private List<Map<String, String>> sedimentDataList = new ArrayList<Map<String, String>>();
	
	private GridView imagesView;
	private StudyPictureAdapter imagesAdapter;
	private List<Map<String, Object>> imageDataList = new ArrayList<Map<String, Object>>();

	private String sampleCode;
	private String equipCode;
	/**
	 * Null until a reply with URLs arrives. It is rebuilt from imageDataList, so index i matches
	 * grid position i for the image viewer.
	 */
	private String[] imageUrls;
	
	/**
	 * Set once a cell of that type arrives and never reset, so returning to the particles tab
	 * shows each panel that has ever received data.
	 */
	private Boolean isChemicalExist = false;
	private Boolean isSedimentExist = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends the request after super.onCreate, which must already have filled equipCode and
		// sampleCode, because the request is built from them.
		sendRequestDetail();
	}

	/**
	 * Clears and drops the three backing lists once the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (chemicalDataList != null) {
			chemicalDataList.clear();
			chemicalDataList = null;
		}
		
		if (sedimentDataList != null) {
			sedimentDataList.clear();
			sedimentDataList = null;
		}
		
		if (imageDataList != null) {
			imageDataList.clear();
			imageDataList = null;
		}
	}
	
	@Override
	public void initView() {
		setContentView(R.layout.activity_sample_detail);
		
		returnBack = (LinearLayout) findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);

		title = (TextView) findViewById(R.id.title_value);
		title.setText("样本详细");
		
		particlesTitle = (TextView) findViewById(R.id.particles);
		particlesTitle.setOnClickListener(this);
		
		imagesTitle = (TextView) findViewById(R.id.images);
		imagesTitle.setOnClickListener(this);
		
		// Panels start with the visibility set in the layout. Particles mode only ever switches
		// them to VISIBLE, so a panel stays as the layout left it until its flag becomes true.
		particlesView = findViewById(R.id.particles_view1);
		chemicalListView = (MyCommentListView) findViewById(R.id.listview_chemical);
		particleListAdapter = new ParticleListAdapter(this, chemicalDataList);
		chemicalListView.setAdapter(particleListAdapter);
		chemicalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		
		sedimentView = findViewById(R.id.particles_view2);
		sedimentListView = (MyCommentListView) findViewById(R.id.listview_sediment);
		sedimentListAdapter = new ParticleListAdapter(this, sedimentDataList);
		sedimentListView.setAdapter(sedimentListAdapter);
		sedimentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		
		imagesView = (GridView) findViewById(R.id.gridview_images);
		imagesAdapter = new StudyPictureAdapter(this, imageDataList);
		imagesView.setAdapter(imagesAdapter);
		imagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 启动图片浏览器
				Intent intent = new Intent();
				// The viewer gets every URL, a description array of the same length with all
				// entries null, and the tapped position as the start index.
				intent.putExtra("image_urls", imageUrls);
				intent.putExtra("image_descriptions", new String[imageUrls.length]);
				intent.putExtra("image_index", position);
				intent.setClass(SampleDetailActivity.this, ImagePagerActivity.class);
				startActivity(intent);
			}
		});
		// Starts on the particles tab. Both flags are still false here, so only the image grid's
		// visibility changes.
		setDisplayMode(MODE_PARTICLES);
	}

	@Override
	public void initData() {
		// Comes from the launching Intent. sampleCode is matched later against the reply item's
		// time, and equipCode against its device.
		sampleCode = getIntent().getStringExtra("sampleCode");
		equipCode = getIntent().getStringExtra("equipCode");
		toUser = getIntent().getStringExtra("toUser");
	}
	
	@Override
	public void onMessageReceive(Context context, Intent intent) {
		System.out.println("SampleDetailActivity->onMessageReceive");
		String message = intent.getStringExtra("msg");
		String from = intent.getStringExtra("from");
		System.out.println("消息来源:" +from);
		System.out.println("本地用户:" +pUSERID + "@openfire.medcloud.example/Smack");
		// Skips empty messages and messages sent from this user's own chat address (pUSERID plus
		// the host and the /Smack resource), so only other parties' replies are parsed.
		if (!TextUtils.isEmpty(message) && !from.equalsIgnoreCase(pUSERID + "@" + "openfire.medcloud.example" + "/Smack")) {
			System.out.println(message);
			StreamXMLBean xml = XStreamUtil.convertXMLtoBean(message);
			ItemsBean items = xml.getItems();
			// Replies for other devices are ignored; equipCode must be non-null here, because
			// equals is called on it.
			if (items != null && equipCode.equals(items.getDevice())) {
				proceedItems(items);
			}
		}
	}
	
	/**
	 * Uses only the first item of the reply, and only if its time equals sampleCode. Type "0"
	 * cells go to the sediment list (name, pul, phpf, pimg) and type "1" cells to the chemical
	 * list (name, si, conv, arbitr); other types are dropped. For example, cells of types 0, 1, 1
	 * and 2 give one sediment row and two chemical rows. Each call appends, so a repeated reply
	 * adds its rows again.
	 */
	private void proceedItems(ItemsBean items) {
		if (items.getItemList() != null && items.getItemList().size() > 0) {
			ItemBean item = items.getItemList().get(0);
			System.out.println(item.getTime()+"----"+sampleCode);
			if (item != null && item.getCells() != null) {
				if (item.getTime().equals(sampleCode)) {
					for (CellItemBean cell : item.getCells()) {
						Map<String, String> detail = new HashMap<String, String>();
						detail.put("result", cell.getResult());
						detail.put("type", cell.getType());
						if ("0".equals(cell.getType())) {
							isSedimentExist = true;
							// Shows the panel at once only while the particles tab is active;
							// otherwise the flag makes setDisplayMode show it when the user
							// switches back.
							if (currentMode == MODE_PARTICLES) sedimentView.setVisibility(View.VISIBLE);
							detail.put("value1", cell.getName());
							detail.put("value2", cell.getPul());
							detail.put("value3", cell.getPhpf());
							detail.put("value4", cell.getPimg());
							sedimentDataList.add(detail);
						} else if ("1".equals(cell.getType())) {
							isChemicalExist = true;
							if (currentMode == MODE_PARTICLES) particlesView.setVisibility(View.VISIBLE);
							detail.put("value1", cell.getName());
							detail.put("value2", cell.getSi());
							detail.put("value3", cell.getConv());
							detail.put("value4", cell.getArbitr());
							chemicalDataList.add(detail);
						}
					}
					// Both adapters are notified after the loop, whatever the cell types were, so
					// each list redraws once per reply.
					particleListAdapter.notifyDataSetChanged();
					sedimentListAdapter.notifyDataSetChanged();
					// New image entries are appended, and then imageUrls is rebuilt from the whole
					// list. Two replies with three URLs each give six entries and a six-element
					// array.
					if (item.getUrls() != null) {
						for (UrlBean url : item.getUrls()) {
							Map<String, Object> imageDetail = new HashMap<String, Object>();
							imageDetail.put("headImg", url.getOriginal());
							imageDataList.add(imageDetail);
						}
						imageUrls = new String[imageDataList.size()];
						for (int i = 0; i < imageDataList.size(); i++) {
							imageUrls[i] = imageDataList.get(i).get("headImg").toString();
						}
						imagesAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Builds a detail request whose device is equipCode and whose item time is sampleCode, the
	 * same pair that onMessageReceive and proceedItems later match. Nothing is sent if
	 * createNewChat returns null. A send failure shows a toast.
	 */
	private void sendRequestDetail() {
		if (createNewChat() != null) {
			RequestDetailBean detail = new RequestDetailBean();
			detail.setDevice(equipCode);
			ItemBean item = new ItemBean();
			item.setTime(sampleCode);
			detail.setItem(item);
			StreamXMLBean xml = new StreamXMLBean();
			xml.setRequestdetail(detail);
			try {
				newchat.sendMessage(XStreamUtil.convertBeanToXML(xml));
			} catch (Exception e) {
				Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBack:{
				finish();
				break;
			}
			case R.id.particles:{
				setDisplayMode(MODE_PARTICLES);
				break;
			}
			case R.id.images:{
				setDisplayMode(MODE_IMAGES);
				break;
			}
		}
	}
	
	/**
	 * Swaps the tab styling between selected and normal. Particles mode only reveals panels whose
	 * flags are set and hides the grid. Images mode hides both panels and shows the grid.
	 */
	private void setDisplayMode(int mode) {
		if (mode == MODE_PARTICLES) {
			particlesTitle.setBackgroundResource(R.drawable.left_border_selected);
			particlesTitle.setTextColor(getResources().getColor(R.color.white));
			imagesTitle.setBackgroundResource(R.drawable.right_border_normal);
			imagesTitle.setTextColor(getResources().getColor(R.color.blue));
			
			if (isChemicalExist) {
				particlesView.setVisibility(View.VISIBLE);
			}
			if (isSedimentExist) {
				sedimentView.setVisibility(View.VISIBLE);
			}
			
			imagesView.setVisibility(View.GONE);
		} else {
			particlesTitle.setBackgroundResource(R.drawable.left_border_normal);
			particlesTitle.setTextColor(getResources().getColor(R.color.blue));
			imagesTitle.setBackgroundResource(R.drawable.right_border_selected);
			imagesTitle.setTextColor(getResources().getColor(R.color.white));
			
			particlesView.setVisibility(View.GONE);
			sedimentView.setVisibility(View.GONE);
			
			imagesView.setVisibility(View.VISIBLE);
		}
		currentMode = mode;
	}
}
