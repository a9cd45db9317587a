/*
 * Shows the detail page for one cloud file, whose kind (image, attachment, video or audio) comes
 * from curType, and lets the user rate, comment on, tag, download, share, rename or delete it.
 * onCreate reads the launch extras, builds the views and starts the first comment-list load. Each
 * server action runs in its own AsyncTask: doInBackground sends the request and parses the JSON,
 * and onPostExecute updates the UI only when the reply's "result" equals "200". The tasks and
 * click handlers share commentList, adapter, curUser and level. Edited name, description and level
 * go back to the caller through setResult when the screen is left.
 */
package net.fenlalor.cloudapp.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.study.ImagePagerActivity;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CommonUtils;
import net.fenlalor.cloudapp.tool.DownloadService;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.OpenfileFunction;
import net.fenlalor.cloudapp.view.popwindow.SharePopwindow;
import net.fenlalor.cloudapp.view.tagselect.TagSelectorSelectedActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetailActivity extends BaseActivity implements View.OnClickListener,RatingBar.OnRatingBarChangeListener{

    private LinearLayout returnBack=null;
    private TextView title=null;
    private LinearLayout more=null;
    private View clickOnPopView=null;
    private SharePopwindow sharePopupWindow = null;
    private ImageView imageDetailImg = null;
    private Button deleteBtn = null;
    /**
     * Paging for the comment list. Both values keep their initial 0 and 15 in this class, so each
     * load asks for the first page of at most 15 comments.
     */
    private int pageNo = 0;
    private int pageSize = 15;
    private Button downfile = null;
    private Button comment = null;
    private RatingBar ratingbar = null;
    private EditText comment_text = null;
    private ListView commentListView = null;
    /**
     * Backs RemarkAdapter and the item-click handler. onDestroy sets it to null, so task callbacks
     * that finish later check it before use.
     */
    public ArrayList<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
    /**
     * File id sent in every server path and in extras to other screens. It is replaced by the "id"
     * extra in onCreate.
     */
    private long id=1;
    private String thumbImgUrl = null;
    private String imgUrl = null;
    /**
     * File kind code. 2, 4 and 5 pick the image, video and audio titles, and any other value gets
     * the attachment title. getRefType maps 2 to 5 onto tag reference types.
     */
    private int curType = 2;
    private String name;
    private String description;
    private String userId;
    private int level;
    /**
     * Stays false until initView has applied the initial rating. This stops that programmatic
     * setRating from sending a grade request.
     */
    private Boolean ratingbarFlag = false;
    private Button detailTagBtn = null;
    private LinearLayout levelLayout = null;
    private LinearLayout pictureDetailFooter = null;
    private LinearLayout newCommentLayout = null;
    private Button newCommentBtn = null;
    private EditText newCommentText = null;
    /**
     * User id of the comment last tapped in the list. A reply sent from newCommentBtn is addressed
     * to this id.
     */
    private String curUser = null;
    private TextView mName,mDetail, editName, editDetail;
    /**
     * Parallel arrays for ImagePagerActivity, index-aligned with imagePosition. They are read only
     * when curType is 2.
     */
    private String[] imageUrls, imageDescription, imageIds;
    private int imagePosition;
    /**
     * Rebuilt on every comment-list load. Comment deletion calls notifyDataSetChanged on it after
     * removing an entry from commentList.
     */
    private RemarkAdapter adapter;
    private View layoutview;  //主屏布局
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picturedetail);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras, because bundle is used without a null check.
        // Every value below comes from it.
        id = bundle.getLong("id");
        thumbImgUrl = bundle.getString("thumbImgUrl");
        imgUrl = bundle.getString("imgUrl");
        curType = bundle.getInt("curType");
        name = bundle.getString("name");
        level = bundle.getInt("level");
        userId = bundle.getString("userId");
        description = bundle.getString("description");
        // Only image entries get the pager arrays. The image click handler is registered only for
        // this type too, so the arrays are never read when they were not supplied.
        if (curType == 2) {
            imageUrls = bundle.getStringArray("imageUrls");
            imageIds = bundle.getStringArray("imageIds");
            imageDescription = bundle.getStringArray("imageDescription");
            imagePosition = bundle.getInt("imagePosition");
        }
        initView();
        // The first comment page is requested once the views exist, because its onPostExecute
        // fills commentListView.
        new MyAsyncTaskGetRemarkList(id, curType, pageNo, pageSize).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the list lets late task callbacks detect that the screen is gone; each of them
        // checks commentList for null before touching it.
        if(commentList != null){
            commentList.clear();
            commentList = null;
        }
    }

    public void initView(){
        layoutview=findViewById(R.id.scrollView);  //获取主屏
        // Any touch on the scroll view closes the reply box. Returning false leaves the event
        // unconsumed, so scrolling still works.
        layoutview.setOnTouchListener(new View.OnTouchListener() {  //监听点击
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputTextBox(); //隐藏输入框
                return false;
            }
        });

        returnBack=(LinearLayout) findViewById(R.id.returnBack);
        returnBack.setOnClickListener(this);
        // 0 is View.VISIBLE.
        returnBack.setVisibility(0);
        title = (TextView)findViewById(R.id.title_value);
        String titleName = "";
        // Example: curType 4 sets the video title, and curType 3 falls into the else branch with
        // the attachment title.
        if(curType == 2){
            titleName = "图片详情";
        }else if(curType == 4){
            titleName = "视频详情";
        }else if(curType == 5){
            titleName = "音频详情";
        }else{
            titleName = "附件详情";
        }
        title.setText(titleName);
        more = (LinearLayout) findViewById(R.id.right_button);
        more.setOnClickListener(this);
        ((Button)more.getChildAt(0)).setText("更多");
        ((Button)more.getChildAt(0)).setBackgroundResource(android.R.color.transparent);
        more.setVisibility(0);
        mName = (TextView)findViewById(R.id.name);
        mName.setText(name);
        mDetail = (TextView)findViewById(R.id.detail);
        mDetail.setText(description);
        editName = (TextView) findViewById(R.id.edit_name);
        editName.setOnClickListener(this);
        editDetail= (TextView) findViewById(R.id.edit_detail);
        editDetail.setOnClickListener(this);
        SharedPreferences settings = getSharedPreferences("userInfo", 0);
        UserModel userModel = new UserModel(settings);
        // Compares the logged-in user id stored in the "userInfo" preferences with the file
        // owner's userId extra. For non-owners the footer and level layouts are hidden, so rating
        // and deletion controls in them are not offered.
        if(!userModel.getUserId().equals(userId)){
            pictureDetailFooter = (LinearLayout)findViewById(R.id.pictureDetailFooter);
            pictureDetailFooter.setVisibility(LinearLayout.GONE);
            levelLayout = (LinearLayout)findViewById(R.id.levelLayout);
            levelLayout.setVisibility(LinearLayout.GONE);
        }
        // The "more" layout is passed to SharePopwindow as its view argument.
        clickOnPopView = more;
        detailTagBtn = (Button)findViewById(R.id.detailTag);
        detailTagBtn.setOnClickListener(this);
        deleteBtn = (Button)findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(this);
        downfile = (Button)findViewById(R.id.downfile);
        downfile.setOnClickListener(this);
        comment = (Button)findViewById(R.id.comment);
        comment.setOnClickListener(this);
        ratingbar = (RatingBar)findViewById(R.id.ratingbar);
        ratingbar.setOnRatingBarChangeListener(this);
        // The listener is already attached, but ratingbarFlag is still false here, so
        // onRatingChanged ignores this initial value. Setting the flag only after this call is
        // what enables uploads for later user changes.
        ratingbar.setRating(level);
        ratingbarFlag = true;
        comment_text = (EditText)findViewById(R.id.comment_text);
        commentListView = (ListView)findViewById(R.id.commentList);

        ImageLoader imageLoader=new ImageLoader(this);
        imageDetailImg = (ImageView)findViewById(R.id.imageDetailImg);
        // Only the thumbnail URL is displayed here; the full imgUrl is used only for downloading.
        imageLoader.DisplayImage(thumbImgUrl, imageDetailImg);
        if(curType == 2){
            imageDetailImg.setOnClickListener(this);
        }
        newCommentLayout = (LinearLayout)findViewById(R.id.newCommentLayout);
        newCommentText = (EditText)findViewById(R.id.newCommentText);
        //输入框焦点变化监听
        newCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideInputTextBox();
                }
            }
        });
        newCommentBtn = (Button)findViewById(R.id.newCommentBtn);
        newCommentBtn.setOnClickListener(this);

    }

    /**
     * 显示输入栏
     * @param toUserName
     */
    private void showInputTextBox(String toUserName){
        // Shows the reply bar, forces focus onto its field and asks the input method to open the
        // keyboard. The hint names the user being replied to, taken from the tapped comment's
        // commentUserName.
        newCommentLayout.setVisibility(LinearLayout.VISIBLE);
        newCommentText.setFocusable(true);
        newCommentText.setFocusableInTouchMode(true);
        newCommentText.requestFocus();
        newCommentText.setHint("回复：" + toUserName);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(newCommentText, 0);
    }

    /**
     * 隐藏输入栏
     */
    private void hideInputTextBox(){
        // Reverses showInputTextBox: it drops focus, hides the bar and closes the keyboard using
        // the field's window token.
        newCommentText.clearFocus();
        newCommentLayout.setVisibility(LinearLayout.GONE);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(newCommentText.getWindowToken(), 0);
    }

    /**
     * Packs the current level, name and description into the result intent. level changes only
     * after a successful grade request, and name and description change only through
     * onActivityResult, so the caller sees only confirmed edits.
     */
    private void afterChanged() {
        Intent intent = new Intent();
        intent.putExtra("level",level);
        intent.putExtra("name",mName.getText().toString());
        intent.putExtra("description", mDetail.getText().toString());
        setResult(RESULT_OK,intent);
    }

    @Override  //监听返回键
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        afterChanged();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One intent is created up front and reused by the cases that need it; the download case
        // replaces it.
        Intent intent = new Intent();
        switch(v.getId()){
            case R.id.returnBack:
                afterChanged();
                PictureDetailActivity.this.finish();
                break;
            case R.id.detailTag:
                // Extras are passed as strings: the id is concatenated with "", and refType is the
                // mapped tag type, which is empty for unmapped curType values.
                intent.putExtra("refId",  id+"");
                intent.putExtra("refType", getRefType());
                intent.setClass(this,TagSelectorSelectedActivity.class);
                startActivity(intent);
                break;
            case R.id.imageDetailImg:
                intent.putExtra("image_urls", imageUrls);
                intent.putExtra("image_descriptions", imageDescription);
                // The pager opens at the position this image had in the list it was launched from.
                intent.putExtra("image_index", imagePosition);
                intent.putExtra("shareIds", imageIds);
                intent.putExtra("shareType", GlobalConst.TagRefTypeEnum.IMAGE.getValue());
                intent.setClass(PictureDetailActivity.this, ImagePagerActivity.class);
                startActivity(intent);
                break;
            case R.id.edit_name:
                intent.putExtra("id", String.valueOf(id));
                intent.putExtra("titleName","名称");
                intent.putExtra("oldValue", mName.getText().toString());
                intent.setClass(PictureDetailActivity.this,EditActivity.class);
                // Request code 1 marks a name edit and code 2 a description edit; onActivityResult
                // uses them to choose which TextView receives the returned value.
                startActivityForResult(intent, 1);
                break;
            case R.id.edit_detail:
                intent.putExtra("id",String.valueOf(id));
                intent.putExtra("titleName", "描述");
                intent.putExtra("oldValue", mDetail.getText().toString());
                intent.setClass(PictureDetailActivity.this, EditActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.comment:
                // Empty input and input over 100 characters are both rejected with a toast before
                // any request. Example: a 101-character comment is blocked, while 100 characters
                // are sent.
                if (TextUtils.isEmpty(comment_text.getText().toString())) {//校验输入评论为空
                    Toast.makeText(PictureDetailActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                } else {
                    if (comment_text.getText().toString().length() > 100) {//校验输入评论是否超出限制
                        Toast.makeText(PictureDetailActivity.this, "评论内容不能超过100个字", Toast.LENGTH_SHORT).show();
                    } else {
                        // Top-level comments pass "0" as the target user, whereas replies from the
                        // reply bar pass curUser.
                        new MyAsyncTaskComment(comment_text.getText().toString(), "0").execute();
                    }

                }
                break;
            case R.id.deleteBtn:
                new MyAsyncTaskDeletePicture(id + "", curType).execute();
                break;
            case R.id.downfile:
                // If CommonUtils finds a local record for this id and type, the first entry's
                // "path" is opened with OpenfileFunction. Otherwise a download is started, but
                // only when CheckUtils.checkSDCard passes.
                List<Map<String, Object>> downloadList = CommonUtils.isDownloaded(this, String.valueOf(id), String.valueOf(curType));
                if (downloadList != null && downloadList.size() > 0) {
                    String filePath = downloadList.get(0).get("path").toString();
                    intent = OpenfileFunction.openFile(filePath);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    if (CheckUtils.checkSDCard(PictureDetailActivity.this)) {
                        intent = new Intent(this, DownloadService.class);
                        intent.putExtra("id", String.valueOf(id));
                        intent.putExtra("url", imgUrl);
                        intent.putExtra("fileName", name);
                        intent.putExtra("downloadType", curType);
                        // The receiver is created with a Handler made on the UI thread, so
                        // download updates are posted back to this thread.
                        intent.putExtra("receiver", new UpDownloadReceiver(this, new Handler()));
                        startService(intent);
                    }
                }
                break;
            case R.id.right_button:
                View popupWindow_view = getLayoutInflater().inflate(R.layout.popwindow_share, null, false);

                // The share link is a fixed server URL with thumbImgUrl appended as is. Id, type,
                // thumbnail and title are set on the popup after createPopWindow.
                sharePopupWindow = new SharePopwindow(PictureDetailActivity.this, popupWindow_view, clickOnPopView, "http://www.medcloud.example/clinic/Image.action?url=" + thumbImgUrl);
                sharePopupWindow.createPopWindow();
                sharePopupWindow.setShareId(id + "");
                sharePopupWindow.setShareType(getRefType());
                sharePopupWindow.setThumbUrl(thumbImgUrl);
                sharePopupWindow.setShareTitle(name);

                break;
            case R.id.newCommentBtn:
                // Sends the reply text without the empty or length checks used by the main comment
                // button.
                new MyAsyncTaskComment(newCommentText.getText().toString(), curUser).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Maps curType 2, 3, 4 and 5 to the IMAGE, ANNEX, VIDEO and AUDIO tag values as strings. Any
     * other type returns "".
     */
    private String getRefType() {
        String refType = "";
        switch (curType) {
            case 2:
                refType = GlobalConst.TagRefTypeEnum.IMAGE.getValue()+"";
                break;
            case 3:
                refType = GlobalConst.TagRefTypeEnum.ANNEX.getValue()+"";
                break;
            case 4:
                refType = GlobalConst.TagRefTypeEnum.VIDEO.getValue()+"";
                break;
            case 5:
                refType = GlobalConst.TagRefTypeEnum.AUDIO.getValue()+"";
                break;
        }
        return refType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied. EditActivity is expected to return the new text in
        // the "value" extra.
        if (resultCode == RESULT_OK) {
            String value = data.getStringExtra("value");
            System.out.println("value:" + value);
            System.out.println("requestcode:" + requestCode);
            if (requestCode == 1) {
                mName.setText(value);
            } else if (requestCode == 2) {
                mDetail.setText(value);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {
        // The float rating is truncated to an int before sending. Example: 3.5 stars sends level
        // 3.
        if(ratingbarFlag){
            new MyAsyncTaskLevel(id, (int)ratingBar.getRating()).execute();
        }
    }

    /**
     * Posts a new level for the file to the grade endpoint. On success it copies the level into
     * the outer level field, which afterChanged later returns to the caller.
     */
    protected class MyAsyncTaskLevel extends AsyncTask<Void, Void, Boolean> {

        private long id;

        private int mlevel = 0;

        private JSONObject jsonObject = null;

        public MyAsyncTaskLevel(long id, int level){
            this.id = id;
            this.mlevel = level;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                Log.i("level", "http://www.medcloud.example/rest/cloud/files/grade/" + id);
                // Any network or JSON failure is caught and turned into false, which onPostExecute
                // reports as a failed rating.
                String result = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/files/grade/" + id, "level="+mlevel);

                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                try{
                    if(jsonObject.getString("result").equals("200")){
                        // The outer level is updated only after the server confirms with "200", so
                        // a failed request leaves the previous value to be returned.
                        level = mlevel;
                        Toast.makeText(PictureDetailActivity.this, "评级成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(PictureDetailActivity.this, "评级失败", Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(PictureDetailActivity.this, "评级失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Posts a comment or a reply for the current file. On success it clears both input fields,
     * reloads the comment list and closes the reply bar.
     */
    protected class MyAsyncTaskComment extends AsyncTask<Void, Void, Boolean> {

        private String comment;
        private String toUser;
        private JSONObject jsonObject = null;

        public MyAsyncTaskComment(String comment, String toUser){
            this.comment = comment;
            this.toUser = toUser;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // The comment text is URL-encoded as UTF-8 so the form body stays well formed.
                String result = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/files/replycomment/" + id, "comment="+URLEncoder.encode(comment, "UTF-8")+"&toUser="+toUser);

                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                try{
                    if(jsonObject.getString("result").equals("200")){
                        Toast.makeText(PictureDetailActivity.this, "发送评论成功", Toast.LENGTH_SHORT).show();
                        comment_text.setText("");
                        newCommentText.setText("");
                        // The full list is re-fetched rather than the new comment appended
                        // locally, so the view matches the server's order and data.
                        new MyAsyncTaskGetRemarkList(id, curType, pageNo, pageSize).execute();
                        hideInputTextBox();
                    }else{
                        Toast.makeText(PictureDetailActivity.this, "发送评论失败", Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(PictureDetailActivity.this, "发送评论失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Loads one page of comments and rebuilds the list view from it. It runs on screen creation
     * and again after each successful comment.
     */
    protected class MyAsyncTaskGetRemarkList extends AsyncTask<Void, Void, Boolean> {

        long id;
        int type;
        int pageNo;
        int pageSize;
        private JSONObject jsonObject = null;

        public MyAsyncTaskGetRemarkList(long id, int type, int pageNo, int pageSize){
            this.id = id;
            this.type = type;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            Log.i("tiaoshi", "task start");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The GET request sits outside the try block, so only the JSON parsing below is turned
            // into false.
            String result = HttpUtils.executeHttpGet("http://www.medcloud.example/rest/cloud/files/commentlist/" + id, "pageNo=" + pageNo + "&pageSize=" + pageSize);
            try{
                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                Log.i("tiaoshi", "json error");
                e.printStackTrace();
                return false;
            }

            Log.i("tiaoshi", "task get");
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        @TargetApi(19)
        protected void onPostExecute(Boolean result) {

            System.out.print("task"+result);
            if(result){
                try{
                    if(jsonObject.getString("result").equals("200")){
                        Log.i("tiaoshi", "get data");
                        // The comments are a JSON array stored as a string under data.data, so the
                        // string is read and then parsed a second time.
                        JSONArray data = new JSONArray(jsonObject.getJSONObject("data").getString("data"));

                        if(commentList != null){
                            // The old entries are cleared first so a reload replaces the list
                            // instead of appending duplicates.
                            commentList.clear();
                        }

                        for(int i = 0; i < data.length(); i++){
                            Map<String, Object> map = new HashMap<String, Object>();
                            JSONObject jsonObjectTemp = data.getJSONObject(i);

                            // Server fields are renamed to the keys used by RemarkAdapter and the
                            // click handler: commentId, userId, commentUserName,
                            // commentedUserName, commentValue and commentDataTime.
                            map.put("commentId", jsonObjectTemp.get("id"));
                            map.put("userId", jsonObjectTemp.get("userId"));
                            map.put("commentUserName", jsonObjectTemp.get("userName"));
                            map.put("commentedUserName", jsonObjectTemp.get("toUserName"));
                            map.put("commentValue", jsonObjectTemp.get("comment"));
                            map.put("commentDataTime", jsonObjectTemp.get("convertTime"));

                            if (commentList != null) {
                                commentList.add(map);
                            }
                        }

                        // A new adapter is made each time over the same commentList instance.
                        // Later deletions therefore change the list that this adapter shows.
                        adapter = new RemarkAdapter(PictureDetailActivity.this, commentList);

                        commentListView.setAdapter(adapter);

                        if (commentList != null) {
                            commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Remembering the tapped commenter in curUser is what
                                    // addresses the reply sent from newCommentBtn.
                                    curUser = commentList.get(position).get("userId").toString();
                                    SharedPreferences settings = getSharedPreferences("userInfo", 0);
                                    UserModel mUserModel = new UserModel(settings);
                                    // Tapping your own comment offers deletion; tapping anyone
                                    // else's opens the reply bar for that user.
                                    if (mUserModel.getUserId().equals(curUser)) {//删除
                                        String commentId = commentList.get(position).get("commentId").toString();
                                        showDeleteDialog(commentId, position);
                                    } else {//回复
                                        String toUserName = commentList.get(position).get("commentUserName").toString();
                                        showInputTextBox(toUserName);
                                    }
                                }
                            });
                        }

                        // Called after every change to the list contents, here and after a
                        // deletion.
                        CommonUtils.setListViewHeightBasedOnChildren(commentListView);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 删除评论
     */
    private class MyAsyncTaskDeleteComment extends AsyncTask<Void, Void, Boolean> {

        private String commentId;

        private int currentPosition;

        /**
         * Holds the comment id and the list position captured when the item was tapped. The
         * position is used to remove the entry locally once the server confirms.
         */
        public MyAsyncTaskDeleteComment(String commentId,int currentPosition) {
            this.commentId = commentId;
            this.currentPosition = currentPosition;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String result = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/files/deleteComment", "id=" + commentId);
                // True only when the reply parses and its result is "200"; any other reply or
                // exception returns false.
                return "200".equals(new JSONObject(result).getString("result"));
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 从列表移除评论并刷新
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                Toast.makeText(PictureDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                if (commentList != null) {
                    // The entry is removed by position without a reload, and the adapter is then
                    // notified so the visible list matches.
                    commentList.remove(currentPosition);
                }
                adapter.notifyDataSetChanged();
                CommonUtils.setListViewHeightBasedOnChildren(commentListView);
            } else {
                Toast.makeText(PictureDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes the whole file on the server. On success it returns a "delete" extra of "true" to
     * the caller and closes the screen.
     */
    protected class MyAsyncTaskDeletePicture extends AsyncTask<Void, Void, Boolean> {

        private String id;
        private int type;
        private JSONObject jsonObject = null;
        public MyAsyncTaskDeletePicture(String id, int type){
            this.id = id;
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // Only the id is sent; type is stored but not used in the request.
                String result = HttpUtils.executeHttpPost("http://www.medcloud.example/rest/cloud/files/removefile", "id="+id);

                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                try{
                    if(jsonObject.getString("result").equals("200")){
                        Toast.makeText(PictureDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        // This result replaces the one afterChanged would set, because the
                        // activity finishes here without passing through the back handlers.
                        intent.putExtra("delete","true");
                        setResult(RESULT_OK,intent);
                        PictureDetailActivity.this.finish();
                    }else{
                        Toast.makeText(PictureDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(PictureDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Asks for confirmation before deleting one of the user's own comments. The position is
     * forwarded so the task can remove that entry after success.
     */
    private void showDeleteDialog(final String commentId,final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确定要删除该评论吗？");  //设置标题
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new MyAsyncTaskDeleteComment(commentId,position).execute();
            }
        });
        // The cancel button has an empty handler; the dialog closes and nothing is sent.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

}
