/*
 * Runs one exam session on screen. It reads the mode, type id and exam id from the launching
 * intent, fetches the question list in the background, and shows one question at a time with its
 * images, options and an expandable analysis. MyAsyncTaskGetQuestions flattens the JSON into the
 * maps in questionList and starts at the first question whose isDone is 0. showQuestion then
 * points the image and option adapters at that question's own lists. Moving forward or finishing
 * goes through saveChoice, which posts the chosen letters with MyAsyncTaskSaveAnswer before
 * advancing, or records the question in notFinishItem when nothing is chosen.
 */
package net.fenlalor.cloudapp.study;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.view.LoadingAndRetryManager;
import net.fenlalor.cloudapp.view.MyCommentListView;
import net.fenlalor.cloudapp.view.MyGridView;
import net.fenlalor.cloudapp.view.OnLoadingAndRetryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题界面
 */
public class QuestionDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Content area that LoadingAndRetryManager wraps, so the loading, empty and retry views
     * replace it while questions are fetched.
     */
    private ScrollView scrollView_question;
    private TextView title;
    private LinearLayout finishButton;

    private TextView questionIndex;// 题目序号
    private TextView questionTitle;// 题目标题
    private MyGridView questionImagesGridView;// 用于显示题干图片
    private ImageItemAdapter questionImageAdapter;// 题目图片适配器
    /**
     * Starts empty for the first adapter. showQuestion points it at the current question's own
     * list inside questionList, and the image click handler reads it at tap time.
     */
    private List<Map<String, String>> questionImageList = new ArrayList<Map<String, String>>();// 题目图片信息
    private MyCommentListView questionOptionListView;// 选项列表
    private QuestionOptionAdapter questionOptionAdapter;// 选项适配器
    /**
     * showQuestion points it at the current question's option list. Each map has optionContent and
     * optionStatus, where "1" marks a selected option and "0" an unselected one.
     */
    private List<Map<String, String>> questionOptionList = new ArrayList<Map<String, String>>();// 选项信息

    private Button lastQuestionButton;// 上一道题目按钮
    private Button nextQuestionButton;// 下一道题目按钮
    private Button finishQuestionButton;// 完成测试按钮
    private Button currentIndicator;// 当前题目序号

    private LinearLayout analysisLayout;// 题目解析布局
    private TextView analysisTitle;// 题目解析标题
    private TextView analysisContent;// 题目解析内容
    private ImageView analysisIndicator;// 题目解析展开标识
    private RelativeLayout analysisTitleLayout;// 题目解析标题
    /**
     * False while the analysis text is hidden; onClick flips it together with the title colours.
     */
    private boolean analysisLayoutState = false;// 解析布局展开状态

    /**
     * Zero-based position in questionList; the counter shown to the user is this value plus one.
     */
    private int currentQuestionIndex;// 当前题目序号
    /**
     * Holds "0" to "3" as built while parsing. In the option tap handler "0" and "2" act as single
     * choice, while "1" and "3" act as multiple choice.
     */
    private String currentQuestionType;// 当前题目类型

    /**
     * Read from the intent and passed on to TestResultActivity. A value of "1" hides the analysis
     * layout and any other value shows it.
     */
    private String mode = "";
    private String examId = "";
    private String typeId = "";

    /**
     * Rebuilt from questionImageList on each image tap and handed to ImagePagerActivity.
     */
    private String[] questionImageUrls;

    /**
     * One map per question, in server order, with the keys userExamId, questionId, questionIndex,
     * questionTitle, analysisContent, questionType, questionImageUrls and questionOptions.
     */
    private List<Map<String, Object>> questionList = new ArrayList<Map<String, Object>>();

    /**
     * Answer letters by option position: option i adds indexArray[i] to the saved answer, covering
     * positions 0 to 10.
     */
    private static String[] indexArray = { "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K" };

    /**
     * Created in MyAsyncTaskSaveAnswer.onPreExecute and dismissed in its onPostExecute.
     */
    private Dialog mProgressbarDialog;
    /**
     * Zero-based indexes, stored as strings, of questions the user moved past without choosing
     * anything. Tapping an option on such a question removes its entry, and a non-empty list makes
     * finishing ask for confirmation.
     */
    private ArrayList<String> notFinishItem = new ArrayList<String>();
    private LoadingAndRetryManager mLoadingAndRetryManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        typeId = intent.getStringExtra("typeId");
        examId = intent.getStringExtra("examId");
        initView();
    }

    @Override
    protected void onDestroy() {

        // Clears the list fields and drops them after the base teardown. The fetch and save tasks
        // check questionList for null before adding to it or opening the result screen.
        super.onDestroy();
        if (questionImageList != null) {
            questionImageList.clear();
            questionImageList = null;
        }

        if (questionOptionList != null) {
            questionOptionList.clear();
            questionOptionList = null;
        }

        if (questionList != null) {
            questionList.clear();
            questionList = null;
        }

        if (notFinishItem != null) {
            notFinishItem.clear();
            notFinishItem = null;
        }
    }

    private void initView() {
        scrollView_question = (ScrollView) findViewById(R.id.scrollView_question);
        title = (TextView) findViewById(R.id.title_value);
        title.setText("答题");

        finishButton = (LinearLayout) findViewById(R.id.right_button);
        // The title bar's right button becomes the quit control; its first child is the Button
        // whose text and background are set next.
        finishButton.setOnClickListener(this);
        ((Button) finishButton.getChildAt(0)).setText("退出");
        ((Button) finishButton.getChildAt(0))
                .setBackgroundResource(android.R.color.transparent);
        finishButton.setVisibility(View.VISIBLE);

        questionIndex = (TextView) findViewById(R.id.question_index);
        questionTitle = (TextView) findViewById(R.id.question_title);
        questionImagesGridView = (MyGridView) findViewById(R.id.question_detail_image);
        questionImageAdapter = new ImageItemAdapter(this, questionImageList);
        questionImagesGridView.setAdapter(questionImageAdapter);

        questionOptionListView = (MyCommentListView) findViewById(R.id.question_option_list);
        // Option taps update optionStatus in the adapter's list instead of reading the widget's
        // checked state. notifyDataSetChanged then redraws the rows from those values.
        questionOptionListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Single choice: the tapped row gets "1" and every other row gets "0", so
                        // one option stays selected. For example, tapping position 2 of four
                        // options gives 0,0,1,0.
                        if (currentQuestionType.equals("0")
                                || currentQuestionType.equals("2")) {
                            RadioButton radioButton = (RadioButton) view
                                    .findViewById(R.id.question_option_radiobutton);
                            for (int i = 0; i < questionOptionAdapter
                                    .getCount(); i++) {
                                if (position != i) {
                                    questionOptionAdapter.GetDetailList()
                                            .get(i).put("optionStatus", "0");
                                } else {
                                    questionOptionAdapter.GetDetailList()
                                            .get(i).put("optionStatus", "1");
                                }
                            }
                        } else if (currentQuestionType.equals("1")
                                || currentQuestionType.equals("3")) {
                            CheckBox checkBox = (CheckBox) view
                                    .findViewById(R.id.question_option_checkbox);
                            for (int i = 0; i < questionOptionAdapter
                                    .getCount(); i++) {
                                if (position == i) {
                                    String str = questionOptionAdapter
                                            .GetDetailList().get(i)
                                            .get("optionStatus");
                                    if (str.equals("0")) {
                                        questionOptionAdapter.GetDetailList()
                                                .get(i)
                                                .put("optionStatus", "1");
                                    } else {
                                        questionOptionAdapter.GetDetailList()
                                                .get(i)
                                                .put("optionStatus", "0");
                                    }
                                }

                            }
                        }

                        questionOptionAdapter.notifyDataSetChanged();
                        // Answering a question that was skipped earlier removes the first entry in
                        // notFinishItem that matches its zero-based index string.
                        for (int i = 0; i < notFinishItem.size(); i++) {
                            if (notFinishItem.get(i).equals(
                                    String.valueOf(currentQuestionIndex))) {
                                notFinishItem.remove(i);
                                break;
                            }
                        }
                    }
                });

        lastQuestionButton = (Button) findViewById(R.id.last_question_button);
        lastQuestionButton.setOnClickListener(this);
        nextQuestionButton = (Button) findViewById(R.id.next_question_button);
        nextQuestionButton.setOnClickListener(this);
        finishQuestionButton = (Button) findViewById(R.id.finish_question_button);
        finishQuestionButton.setOnClickListener(this);
        currentIndicator = (Button) findViewById(R.id.current_test_indicator);

        analysisLayout = (LinearLayout) findViewById(R.id.analysis_layout);
        analysisLayout.setOnClickListener(this);
        // With mode "1" the analysis is made INVISIBLE, so it still takes its space in the layout.
        if (mode.equals("1")) {
            analysisLayout.setVisibility(View.INVISIBLE);
        } else {
            analysisLayout.setVisibility(View.VISIBLE);
        }

        analysisTitle = (TextView) findViewById(R.id.analysis_title);// 题目解析标题
        analysisContent = (TextView) findViewById(R.id.analysis_content);// 题目解析内容
        analysisIndicator = (ImageView) findViewById(R.id.analysis_indicator);// 题目解析展开标识
        analysisTitleLayout = (RelativeLayout) findViewById(R.id.analysis_title_layout);// 题目解析标题

        // Wraps the scroll view so the loading, retry and empty states can replace the question
        // content. The retry view's button is wired in retryGetData.
        mLoadingAndRetryManager = LoadingAndRetryManager.generate(
                scrollView_question, new OnLoadingAndRetryListener() {
                    @Override
                    public void setRetryEvent(View retryView) {
                        retryGetData(retryView);
                    }
                });

        // Loading starts only after every view and the manager exist, because the fetch task's
        // onPostExecute uses both.
        loadData();
    }

    /**
     * Hooks the button in the manager's retry view so that it shows a short toast and runs
     * loadData again.
     */
    private void retryGetData(View retryView) {
        View btnRetry = retryView.findViewById(R.id.id_btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(QuestionDetailActivity.this, "重新获取试题",
                        Toast.LENGTH_SHORT).show();
                // Each retry starts a new MyAsyncTaskGetQuestions, whose parsed questions are
                // appended to questionList.
                loadData();
            }
        });
    }

    /**
     * Shows the loading view, then fetches in the background; the task switches the manager to
     * content, empty or retry when it finishes.
     */
    private void loadData() {
        mLoadingAndRetryManager.showLoading();
        new MyAsyncTaskGetQuestions().execute();
    }
    
    /**
     * Draws question index from questionList and sets the navigation. The counter reads index plus
     * one over the total, so index 4 of 10 shows "5/10". The back button is hidden on the first
     * question, and on the last question the next button is replaced by the finish button.
     */
    private void showQuestion(int index) {
        if (questionList != null && questionList.size() > 0) {
            String tip = new StringBuilder(String.valueOf(index + 1))
                    .append("/").append(questionList.size()).toString();
            currentIndicator.setText(tip);
            if (index == 0) {
                lastQuestionButton.setVisibility(View.INVISIBLE);
            } else {
                lastQuestionButton.setVisibility(View.VISIBLE);
            }

            if (index == questionList.size() - 1) {
                nextQuestionButton.setVisibility(View.GONE);
                finishQuestionButton.setVisibility(View.VISIBLE);
            } else {
                nextQuestionButton.setVisibility(View.VISIBLE);
                finishQuestionButton.setVisibility(View.GONE);
            }
            String mIndex = questionList.get(index)
                    .get("questionIndex").toString();
            questionIndex.setText(mIndex);
            String mTitle = questionList.get(index)
                    .get("questionTitle").toString();
            questionTitle.setText(mTitle);
            // questionImageList is pointed at the question's own list rather than a copy, and a
            // new adapter is built on it. Every question has a non-null list, which may be empty.
            @SuppressWarnings("unchecked")
            List<Map<String, String>> imageList = (List<Map<String, String>>) questionList
                    .get(index).get("questionImageUrls");
            questionImageList = imageList;
            System.out.println(questionImageList.toString());
            if (questionImageList != null) {
                questionImagesGridView.setVisibility(View.VISIBLE);
                questionImageAdapter = new ImageItemAdapter(
                        QuestionDetailActivity.this, questionImageList);
                questionImagesGridView.setAdapter(questionImageAdapter);
                // The listener is set again for each question. At tap time it rebuilds the URL
                // array from questionImageList and opens ImagePagerActivity at the tapped
                // position, with a description array of the same length holding null entries.
                questionImagesGridView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                questionImageUrls = new String[questionImageList
                                        .size()];
                                for (int i = 0; i < questionImageList.size(); i++) {
                                    questionImageUrls[i] = questionImageList
                                            .get(i).get("imageUrl");
                                }
                                Intent intent = new Intent();
                                intent.putExtra("image_urls", questionImageUrls);
                                intent.putExtra("image_descriptions",
                                        new String[questionImageUrls.length]);
                                intent.putExtra("image_index", position);
                                intent.setClass(QuestionDetailActivity.this,
                                        ImagePagerActivity.class);
                                startActivity(intent);
                            }
                        });

            }

            String mAnalysisContent = questionList.get(index)
                    .get("analysisContent").toString();
            analysisContent.setText(mAnalysisContent);

            // The type must be set before the option adapter is built, since the adapter receives
            // it and the option tap handler branches on it.
            currentQuestionType = questionList.get(index)
                    .get("questionType").toString();

            @SuppressWarnings("unchecked")
            List<Map<String, String>> op = (List<Map<String, String>>) questionList
                    .get(index).get("questionOptions");
            questionOptionList = op;
            // A new adapter per question replaces the previous one. It wraps that question's own
            // option list, which the tap handler and saveChoice reach through GetDetailList.
            questionOptionAdapter = new QuestionOptionAdapter(
                    QuestionDetailActivity.this, questionOptionList,
                    currentQuestionType);
            questionOptionListView.setAdapter(questionOptionAdapter);
        } else {
            // With no questions loaded, nothing is redrawn and only a toast appears.
            Toast.makeText(this, "没有更多试题", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.analysis_layout:
                // Toggles the analysis text; INVISIBLE keeps its space. The title shows white on
                // blue when closed and blue on light blue when open.
                if (analysisLayoutState) {
                    analysisContent.setVisibility(View.INVISIBLE);
                    analysisLayoutState = false;
                    analysisIndicator
                            .setImageResource(R.drawable.indicator_expanded_white);
                    analysisTitleLayout.setBackgroundResource(R.color.blue);
                    analysisTitle.setTextColor(getResources().getColor(
                            R.color.white));
                } else {
                    analysisContent.setVisibility(View.VISIBLE);
                    analysisLayoutState = true;
                    analysisIndicator
                            .setImageResource(R.drawable.indicator_expanded_white);
                    analysisTitleLayout.setBackgroundResource(R.color.blueLight);
                    analysisTitle.setTextColor(getResources().getColor(
                            R.color.blue));
                }
                break;
            // Moves back one question without sending the current selection to the server.
            case R.id.last_question_button:
                currentQuestionIndex--;
                showQuestion(currentQuestionIndex);
                break;

            // Both forward navigation and finishing save first. The index advances only after the
            // save succeeds, or at once when nothing was chosen.
            case R.id.next_question_button:
                saveChoice("next");
                break;

            case R.id.finish_question_button:
                saveChoice("finish");
                break;
            case R.id.right_button:
                showQuitDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the answer by joining the letters of the selected options in position order, so
     * statuses 1,0,1,0 give "AC". A non-empty answer is posted with the question's userExamId and
     * questionId, and the task uses flg to decide what comes next. An empty answer records the
     * question in notFinishItem, then either asks for confirmation on "finish" or advances
     * directly. Nothing happens when there is no adapter or it has no options.
     */
    private void saveChoice(String flg) {
        String answer = "";
        if (questionOptionAdapter != null
                && questionOptionAdapter.GetDetailList().size() > 0) {
            for (int i = 0; i < questionOptionAdapter.GetDetailList().size(); i++) {
                String isChooseStr = questionOptionAdapter.GetDetailList()
                        .get(i).get("optionStatus");
                System.out.println("isChooseStr:" + isChooseStr);
                if (isChooseStr.equals("1")) {
                    System.out.println("choose:" + i);
                    answer = new StringBuilder(String.valueOf(answer)).append(
                            indexArray[i]).toString();
                }
            }

            if (!TextUtils.isEmpty(answer)) {
                String userExamId = questionList.get(currentQuestionIndex)
                        .get("userExamId").toString();
                String questionId = questionList.get(currentQuestionIndex)
                        .get("questionId").toString();
                MyAsyncTaskSaveAnswer saveAnswer = new MyAsyncTaskSaveAnswer(
                        userExamId, questionId, answer, flg);
                saveAnswer.execute();
            } else {
                // Stored as a string so it matches the comparison in the option tap handler.
                notFinishItem.add(new StringBuilder(String
                        .valueOf(currentQuestionIndex)).toString());
                if ("finish".equals(flg)){
                    showFinishDialog();
                    return;
                }
                currentQuestionIndex++;
                showQuestion(currentQuestionIndex);
            }
        }
    }

    /**
     * Confirming opens TestResultActivity with mode, typeId and the current question's ids, then
     * closes this screen. Cancelling only closes the dialog and leaves the user on the current
     * question.
     */
    private void showFinishDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("还有题目未完成，确定要提交吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(QuestionDetailActivity.this,
                        TestResultActivity.class);
                intent.putExtra("mode", mode);
                intent.putExtra("typeId", typeId);
                intent.putExtra("questionId",
                        questionList.get(currentQuestionIndex).get("questionId")
                                .toString());
                intent.putExtra("userExamId",
                        questionList.get(currentQuestionIndex)
                                .get("userExamId").toString());
                startActivity(intent);
                QuestionDetailActivity.this.finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * Confirming finishes the activity without saving the current selection or opening the
     * results.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定要提前结束答题吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                QuestionDetailActivity.this.finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    /**
     * 加载试题
     */
    private class MyAsyncTaskGetQuestions extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the parsed response from doInBackground to onPostExecute; it is set only when the
         * body parses as JSON.
         */
        private JSONObject jsonObject = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b;
            String url = "http://www.studyhub.example/rest/study/exam/" + examId + "/detail";
            String parms = "type=" + typeId;
            String resultData = HttpUtils.executeHttpGet(url, parms);
            try {
                if (resultData != null) {
                    jsonObject = new JSONObject(resultData);

                    if ("200".equals(jsonObject.getString("result"))) {
                        b = true;
                    } else {
                        b = false;
                    }
                } else {
                    b = false;
                }

            } catch (JSONException e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mLoadingAndRetryManager.showContent();
                int startIndex = -1;
                try {
                    JSONObject jsonObject_data = jsonObject
                            .getJSONObject("data");
                    JSONArray array_list = new JSONArray(
                            jsonObject_data.getString("userQuestionList"));
                    for (int i = 0; i < array_list.length(); i++) {
                        JSONObject jsonObject_question = array_list
                                .getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        String userExamId = jsonObject_question
                                .getString("userExamId");
                        map.put("userExamId", userExamId);

                        String questionId = jsonObject_question
                                .getString("id");
                        map.put("questionId", questionId);

                        // questionIndex is the one-based display number taken from the list
                        // position, not a server field.
                        String currentTestIndex = new StringBuilder(String
                                .valueOf((i + 1))).toString();// 试题序号
                        map.put("questionIndex", currentTestIndex);

                        String questionText = jsonObject_question
                                .getString("questionText");
                        map.put("questionTitle", questionText);

                        // Only the first question that is not done sets startIndex; later ones are
                        // ignored because it is no longer -1.
                        int isDone = jsonObject_question.getInt("isDone");
                        if (isDone == 0) {
                            if (startIndex == -1) {
                                startIndex = i;
                            }
                        }
                        int type = jsonObject_question.getInt("type");
                        String questionType = "1";
                        String questionImages = jsonObject_question
                                .getString("questionImages");
                        String description = jsonObject_question
                                .getString("description");
                        map.put("analysisContent", description);

                        List<Map<String, String>> questionImageUrls = new ArrayList<Map<String, String>>();
                        // Image URLs arrive as one string separated by "@@@@"; an empty string
                        // gives an empty list.
                        if (!TextUtils.isEmpty(questionImages)) {
                            String[] imgUrls = questionImages.split("@@@@");
                            for (int j = 0; j < imgUrls.length; j++) {
                                Map<String, String> questionImageInfo = new HashMap<String, String>();
                                questionImageInfo.put("imageUrl", imgUrls[j]);
                                questionImageUrls.add(questionImageInfo);
                            }
                        }
                        map.put("questionImageUrls", questionImageUrls);

                        List<Map<String, String>> questionOptionUrls = new ArrayList<Map<String, String>>();
                        // itemList is read as a string and then parsed again as an array.
                        JSONArray arrayOption = new JSONArray(
                                jsonObject_question.getString("itemList"));
                        for (int j = 0; j < arrayOption.length(); j++) {
                            JSONObject jsonObjectOption = arrayOption
                                    .getJSONObject(j);
                            Map<String, String> questionOptionInfo = new HashMap<String, String>();
                            String itemImages = jsonObjectOption
                                    .getString("itemImages");
                            // The type of the question and the presence of option images together
                            // give questionType. Type 1 (single choice) gives "0" for text options and "2"
                            // for image options. Any other type (multiple choice) gives "1" for text and "3" for images.
                            // The value is rewritten for every option, so the last option decides
                            // it, and an empty itemList leaves the default "1".
                            if (type == 1) {
                                if (TextUtils.isEmpty(itemImages)) {
                                    questionOptionInfo.put("optionContent",
                                            jsonObjectOption
                                                    .getString("itemText"));
                                    questionType = "0";
                                } else {
                                    questionOptionInfo.put("optionContent",
                                            jsonObjectOption
                                                    .getString("itemImages"));
                                    questionType = "2";
                                }

                            } else {
                                if (TextUtils.isEmpty(itemImages)) {
                                    questionOptionInfo.put("optionContent",
                                            jsonObjectOption
                                                    .getString("itemText"));
                                    questionType = "1";
                                } else {
                                    questionOptionInfo.put("optionContent",
                                            jsonObjectOption
                                                    .getString("itemImages"));
                                    questionType = "3";
                                }
                            }
                            // The server status is stored as optionStatus, the same field that
                            // taps set to "1" or "0" and that saveChoice reads.
                            String optionStatus = jsonObjectOption
                                    .getString("status");
                            questionOptionInfo.put("optionStatus", optionStatus);
                            questionOptionUrls.add(questionOptionInfo);
                        }
                        map.put("questionType", questionType);
                        map.put("questionOptions", questionOptionUrls);
                        if (questionList != null) {
                            questionList.add(map);
                        }
                    }
                    // An empty list shows the empty view. The code still goes on to
                    // showQuestion(0), which then only shows the no-more-questions toast.
                    if(questionList != null && questionList.size() == 0){
                        mLoadingAndRetryManager.showEmpty();
                    }
                    
                    if (startIndex == -1) {
                        startIndex = 0;
                    }
                } catch (Exception e) {
                    mLoadingAndRetryManager.showRetry();
                    e.printStackTrace();
                    return;
                }
                System.out.println(new StringBuilder("startIndex:").append(
                        startIndex).toString());
                // currentQuestionIndex is set before drawing, so later navigation and saving use
                // the same position.
                currentQuestionIndex = startIndex;
                showQuestion(startIndex);
            } else {
                // A network failure or a result other than "200" shows the retry view and a toast.
                mLoadingAndRetryManager.showRetry();
                Toast.makeText(QuestionDetailActivity.this,
                        "题库获取失败", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Posts one answer, then carries out the navigation named by flg, which is either "next" or
     * "finish".
     */
    private class MyAsyncTaskSaveAnswer extends
            AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject = null;
        private String userExamId;
        private String questionId;
        private String answer;
        private String flg;

        public MyAsyncTaskSaveAnswer(String userExamId, String questionId,
                String answer, String flg) {
            this.userExamId = userExamId;
            this.questionId = questionId;
            this.answer = answer;
            this.flg = flg;
        }

        @Override
        protected void onPreExecute() {
            mProgressbarDialog = CommonUtils.getProgressbarDialog(
                    QuestionDetailActivity.this, "请稍后...");
            mProgressbarDialog.show();
            mProgressbarDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b;
            String url = "http://www.studyhub.example/rest/study/saveAnswer";
            String parms = "userExamId="
                    + userExamId + "&questionId=" + questionId + "&answer="
                    + answer;
            String resultData = HttpUtils.executeHttpPost(url, parms);
            System.out.println(resultData);
            try {
                jsonObject = new JSONObject(resultData);
                if ("200".equals(jsonObject.getString("result"))) {
                    b = true;
                } else {
                    b = false;
                }
            } catch (JSONException e) {
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressbarDialog.dismiss();
            if (result) {
                if ("next".equals(flg)) {
                    currentQuestionIndex++;
                    showQuestion(currentQuestionIndex);
                } else {
                    if (notFinishItem.size() > 0) {
                        showFinishDialog();
                    } else {
                        if (questionList != null) {
                            Intent intent = new Intent(
                                    QuestionDetailActivity.this,
                                    TestResultActivity.class);
                            intent.putExtra("mode", mode);
                            intent.putExtra("typeId", typeId);
                            intent.putExtra(
                                    "questionId",
                                    questionList.get(currentQuestionIndex)
                                            .get("questionId").toString());
                            intent.putExtra(
                                    "userExamId",
                                    questionList.get(currentQuestionIndex)
                                            .get("userExamId").toString());
                            startActivity(intent);
                            QuestionDetailActivity.this.finish();
                        }
                    }
                }

            } else {
                Toast.makeText(QuestionDetailActivity.this, "提交失败",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
