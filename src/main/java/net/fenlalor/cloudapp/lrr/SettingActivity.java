/*
 * Runs the signed-in user's profile settings screen. Profile values are read from the "userInfo"
 * preferences into views, and each tappable row starts a sub-screen with its own request code.
 * onActivityResult updates the views and preferences, choosing by result code or request code.
 * Three AsyncTask inner classes do the network work: fetching the credit total, submitting
 * identity verification and saving the shortcut list. Each parses JSON in the background and
 * touches views only in onPostExecute on the UI thread. Leaving by back returns the new head image
 * url, the edited shortcuts and the user name to the caller.
 */
package net.fenlalor.cloudapp.lrr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.cloud.ImageSelectSingleActivity;
import net.fenlalor.cloudapp.config.GlobalConst;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.headimage.HeadImageActivity;
import net.fenlalor.cloudapp.home.BaseActivity;
import net.fenlalor.cloudapp.home.ScoreActivity;
import net.fenlalor.cloudapp.home.ShortcutActivity;
import net.fenlalor.cloudapp.models.UserModel;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.notice.XXApp;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.CloudHttpClient;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.ImageLoader;
import net.fenlalor.cloudapp.tool.LG;
import net.fenlalor.cloudapp.tool.XmppTool;
import net.fenlalor.cloudapp.view.RoundImageView;
import net.fenlalor.cloudapp.view.dialog.CustomDialog;
import net.fenlalor.cloudapp.zxing.EncodingHandler;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener,CustomDialog.Dialogcallback{
    
	/**
	 * Text form of the province id, passed as an extra to the hospital search and the verification
	 * screen.
	 */
	private String chooseProvniceId = "";
	private String chooseProvniceName = "";
	private String chooseCityName = "";
	private String chooseDistrictName = "";
	private String chooseDepartmentName = "";
	private String chooseHospitalName = "";
	/**
	 * Empty until MyAsyTaskGetTotal succeeds, so the score screen gets an empty string if it is
	 * opened before then.
	 */
	private String totalCredit = "";
	/**
	 * Filled only from the credit response, not from preferences.
	 */
	private String userId ="";
	/**
	 * Only "1" and "2" change the verification icon in initView; any other value keeps the
	 * layout's image.
	 */
	private String verifyType ="0";//1通过 2 等待验证 0失败
	
	private Button exitUser = null;//exit the user
	private TextView province = null;//the provice
	private TextView keshiName = null;//the department
	private TextView hospitalName = null;//the hospital name
	private TextView userName = null;//the user name
	private TextView userCredit = null;//the user credit
	private TextView userRank = null;//the user rank
	private TextView phone = null;//the phone number
	private TextView email = null;//the email
	private TextView score = null;//the user score
	private RelativeLayout editPassword = null;//the edit password layout
	private RelativeLayout scoreLayout = null;//the score layout	
	private RoundImageView headImage = null;//the head image
	private LinearLayout settingUserInfor = null;//The setting user layout

	
	private View clearView = null;
	private SharedPreferences sp; 
	private SharedPreferences.Editor editor; 
	
	private LinearLayout returnBack = null;
	private TextView title = null;	
	private View hospital;//the hospital search
	private View dapartment;//the dapartment
	private View usernameView;//the username
	private ImageView userAuthView;//the user auth 
	private View address;
	private RelativeLayout phoneLayout = null;//the phone layout
	private RelativeLayout emailLayout = null;//the email layout
	private ImageView barCodeLayout = null;//the bar code
	private RelativeLayout shortcut= null;//shortcut
	private LinearLayout feedback = null;
	private String[] items = new String[] {"选择本地图片", "拍照"};
	private final static String IMAGE_FILE_NAME = "faceImage.jpg";
	private int identityType = 3;//1为学生  3为医生
	/**
	 * Set only when the crop screen returns a url; onBackPressed hands it back only when it is
	 * non-empty.
	 */
	private String faceUrl="";
	/**
	 * Replaced in onCreate by the "existedShortcut" extra, so it is null when the caller passed
	 * none; it is forwarded unchanged to the shortcut screen.
	 */
	private ArrayList<Map<String,Object>> selectedList = new ArrayList<Map<String,Object>>();
	/**
	 * Stays null until the shortcut screen returns RESULT_OK; onBackPressed returns it only when
	 * it is set.
	 */
	private ArrayList<Map<String, Object>> editedShortcut=null;
	private boolean isAuth=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {//创建activity
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);	
		// getSerializableExtra returns null when the extra is absent, and the cast is unchecked.
		selectedList = (ArrayList<Map<String, Object>>)getIntent().getSerializableExtra("existedShortcut") ;		
		// sp and editor are shared by the address flag, which is written before the province
		// picker opens, and by sign-out, which clears everything.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE); 
		editor = sp.edit(); 
		dbManager = new DBManager(this,config.DATABASE_VERSION);
		// Without a network the credit request is skipped and the score text stays empty.
		if(CheckUtils.checkNetwork(this)){
			new MyAsyTaskGetTotal().execute();
		}			
		initView();
	}

	@Override
	protected void onResume(){   //重启activity
		super.onResume();
		// Runs again whenever the screen returns to the foreground, so the score refreshes after
		// the user visits other screens.
		if(CheckUtils.checkNetwork(this)){
			new MyAsyTaskGetTotal().execute();
		}		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the list references when the activity is destroyed; a later onBackPressed cannot
		// run after this.
		if (selectedList != null) {
			selectedList.clear();
			selectedList = null;
		}
		
		if (editedShortcut != null) {
			editedShortcut.clear();
			editedShortcut = null;
		}
	}
	//the init view function
	private void initView() {
		returnBack = (LinearLayout)findViewById(R.id.returnBack);
		returnBack.setOnClickListener(this);
		returnBack.setVisibility(View.VISIBLE);
		title = (TextView)findViewById(R.id.title_value);
		title.setText("个人设置");
		clearView = findViewById(R.id.settingClear);
		clearView.setOnClickListener(this);
		
		// Profile values come from the same "userInfo" preferences that sign-out clears and the
		// verification task rewrites.
		SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
		UserModel userModel = new UserModel(settings); 
	    Log.i("userModel", userModel.toString());
		chooseProvniceName = userModel.getProvinceName();
		chooseCityName = userModel.getCityName();
		chooseDistrictName = userModel.getDistrictName();
		chooseDepartmentName = userModel.getDepartmentName();
		// Appending to a StringBuilder turns the province id into the text form used in intent
		// extras.
		chooseProvniceId = new StringBuilder().append(userModel.getProvinceId()).toString();
		chooseHospitalName = userModel.getHospitalName();
		verifyType = userModel.getVerifyType();
		hospital = findViewById(R.id.hospital);
		hospital.setOnClickListener(this);
		dapartment = findViewById(R.id.department);
		dapartment.setOnClickListener(this);		
		address = findViewById(R.id.address);
		address.setOnClickListener(this);		
		
		exitUser =(Button)findViewById(R.id.exitUser);
		exitUser.setOnClickListener(this);
		keshiName = (TextView)findViewById(R.id.keshiName);
		hospitalName = (TextView)findViewById(R.id.hospitalName);
		userName = (TextView)findViewById(R.id.userName);
		userRank = (TextView)findViewById(R.id.userRank);	
		phone = (TextView)findViewById(R.id.phone);	
		email = (TextView)findViewById(R.id.email);	
		score = (TextView)findViewById(R.id.score);

		// The province view is looked up only when a name exists; the three names are joined by
		// two spaces, e.g. "A  B  C".
		if(chooseProvniceName!=null)
		{
			province = (TextView)findViewById(R.id.province);
			province.setText(chooseProvniceName + "  "  + chooseCityName + "  " +	chooseDistrictName);
		}
		
		if(chooseDepartmentName!=null)
			keshiName.setText(chooseDepartmentName);
		
		if(chooseHospitalName!=null)
			hospitalName.setText(chooseHospitalName);
		
		userName.setText(userModel.getName());
		userRank.setText(userModel.getCurRank());	
		phone.setText(userModel.getPhoneNum());
		email.setText(userModel.getEmail());	
		// totalCredit is normally still empty here, because the credit task fills the score view
		// later in onPostExecute.
		score.setText(totalCredit);
		
		headImage = (RoundImageView)findViewById(R.id.headImg);
		ImageLoader imageLoader = new ImageLoader(this);			
	    imageLoader.DisplayImage(userModel.getHeadImageUrl(),headImage);
		
		editPassword = (RelativeLayout)findViewById(R.id.editPassword);
		editPassword.setOnClickListener(this);
		
		scoreLayout = (RelativeLayout)findViewById(R.id.scoreLayout);
		scoreLayout.setOnClickListener(this);	
		phoneLayout = (RelativeLayout)findViewById(R.id.phoneLayout);
		phoneLayout.setOnClickListener(this);
		emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
		emailLayout.setOnClickListener(this);
		settingUserInfor = (LinearLayout)findViewById(R.id.settingUserInfor);
		settingUserInfor.setOnClickListener(this);
		headImage.setOnClickListener(this);
		barCodeLayout = (ImageView)findViewById(R.id.erwei);
		barCodeLayout.setOnClickListener(this);	
		// Same view as userName, so tapping the name opens the user info editor with request code
		// 108.
		usernameView = findViewById(R.id.userName);
		userAuthView = (ImageView)findViewById(R.id.userAuth);
		
		//加有边订 信息认证通过; 加灰订----信息正在审核; 无图片书不完善;
		LG.d(SettingActivity.class, "***************"+verifyType);
		// "1" shows the verified icon and "2" the pending icon.
		if(verifyType.equals("1")){			
			userAuthView.setImageResource(R.drawable.auth);
		}else if(verifyType.equals("2")){
			userAuthView.setImageResource(R.drawable.authing);
		}
		usernameView.setOnClickListener(this);
		userAuthView.setOnClickListener(this);
		shortcut = (RelativeLayout)findViewById(R.id.settingShortcut);
		shortcut.setOnClickListener(this);
		feedback = (LinearLayout)findViewById(R.id.feedback);
		feedback.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// Picks the action by the clicked view's id; rows that return data use
		// startActivityForResult so onActivityResult can update the screen.
		switch (v.getId()) {
		case R.id.address:
			// Request code 11 makes onActivityResult reload the whole area from preferences
			// instead of reading the result intent.
			editor.putInt("COME_FROM", 1).commit();
			intent =new Intent(SettingActivity.this,ProvniceIdChoiceActivity.class);
			startActivityForResult(intent, 11);
			break;		
		case R.id.headImg:
			showGetPhotoDialog(this);
			break;
		case R.id.userName:
			intent = new Intent(SettingActivity.this,EditUserInfoActivity.class);
			startActivityForResult(intent, 108);
			break;
		case R.id.returnBack:
			onBackPressed();										
			break;
		case R.id.hospital:
			 intent = new Intent(SettingActivity.this, SearchActivity.class);
			 intent.putExtra("ProvniceId", chooseProvniceId);
			// Request codes 0 and 1 are also used by the phone and email rows. The hospital and
			// department results are told apart by result codes 21 and 20, and the phone and email
			// results by RESULT_OK.
			startActivityForResult(intent, 0);			
			break;
		case R.id.department:
			intent = new Intent(SettingActivity.this, DepartmentChoiceActivity.class);
			startActivityForResult(intent, 1);
			break;	
		case R.id.userAuth:
				// The verification screen opens only when area, hospital and department are all
				// filled in; otherwise verifyBasicInfo shows a toast.
				if(verifyBasicInfo()){
					intent = new Intent(SettingActivity.this,UserInfoAuthActivity.class);
					intent.putExtra("tvHospital", chooseHospitalName);
					intent.putExtra("tvDepartment",chooseDepartmentName);
					intent.putExtra("tvJob","医生");
					intent.putExtra("chooseProvniceId",chooseProvniceId);
					startActivityForResult(intent, 110);					
				}
			break;
		case R.id.erwei:
			showBarcodeDialog();
			break;
		case R.id.phoneLayout:
			intent =  new Intent(this,ModifyPhoneOrEmailActivity.class);
			// The phone and email rows start the same screen and differ only in this flag value
			// and the request code.
			intent.setFlags(0);
			startActivityForResult(intent, 0);
			break;
		case R.id.emailLayout:
			intent =  new Intent(this,ModifyPhoneOrEmailActivity.class);
			intent.setFlags(1);
			startActivityForResult(intent, 1);
			break;
		case R.id.editPassword:
			intent = new Intent(SettingActivity.this, EditPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.scoreLayout:
			intent = new Intent(SettingActivity.this, ScoreActivity.class);
			// Both extras are empty strings if the credit request has not yet succeeded.
			intent.putExtra("totalCredit", totalCredit);
			intent.putExtra("userId",userId);
			startActivity(intent);
			break;
		case R.id.settingShortcut:
			Intent intent1 = new Intent(this, ShortcutActivity.class);
			intent1.putExtra("existedShortcut", selectedList);
			// The current list goes out as "existedShortcut", and the edited list comes back as
			// "selectedList" with RESULT_OK on request code 20.
			startActivityForResult(intent1, 20);
			break;
		case R.id.settingClear:
			showClearDialog();
			break;
		case R.id.feedback:
			// Opens the feedback library's own screen; no result comes back.
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
			break;
		case R.id.exitUser:			
			showSignOutDialog();
			break;
		default:
			break;
		}
	}
    
	/**
	 * 验证基本信息
	 */
	private boolean verifyBasicInfo(){
		// Checks area, then hospital, then department, and only the first empty one shows its
		// toast before false is returned.
		boolean isOk = false;
		if (chooseProvniceName.isEmpty()) {

			Toast.makeText(this, "请完善地区信息", Toast.LENGTH_SHORT).show();

		} else if (chooseHospitalName.isEmpty()) {

			Toast.makeText(this, "请完善医院/学校信息", Toast.LENGTH_SHORT).show();

		} else if (chooseDepartmentName.isEmpty()) {

			Toast.makeText(this, "请完善科室/院系信息", Toast.LENGTH_SHORT).show();

		} else {
			isOk = true;
		}
		return isOk;
	}
	
	/**显示二维码
	*/
	private void showBarcodeDialog(){
		Bitmap qrCodeBitmap;
		try {
			// Encodes "userId:" plus the global user id into an 800-pixel QR bitmap; if encoding
			// throws WriterException, the error is only logged and no dialog appears.
			qrCodeBitmap = EncodingHandler.createQRCode("userId:"+GlobalConst.userId, 800);
			ImageView img = new ImageView(this);
			img.setImageBitmap(qrCodeBitmap);
			new AlertDialog.Builder(this)
				.setTitle("扫描二维码，添加为好友")
				.setView(img)
				.setMessage("使用通讯录->添加好友[扫一扫]")
				.setPositiveButton("关闭", null)
				.show();
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static and bound to the given activity, so results reach that activity's onActivityResult:
	 * 99 for the camera and 2 for the gallery; the third item does nothing.
	 */
	public static void showGetPhotoDialog(final Activity activity){
		final CharSequence[] items = { "拍照", "从相册选择","取消"};
		AlertDialog dlg = new AlertDialog.Builder(activity).setItems(items,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// 这里item是根据选择的方式,0拍照 1相册
					if(item==0){
		                   //启动拍照,并保存到临时文件
		                    String mTempPhotoPath;
		                    // The capture file lives in the external storage root, and
		                    // onActivityResult rebuilds this exact path for request 99, so the
		                    // file name must stay the same in both places.
		                    String saveDir = Environment.getExternalStorageDirectory() + "";
		                    File dir = new File(saveDir);
		                    if (!dir.exists()) {
		                        dir.mkdir(); // 目录不存在，则创建目录
		                    }
		                    File file = new File(saveDir, "capture_tmpimage.jpg");
		                    // The old capture is deleted and an empty file created so the camera
		                    // writes to a fresh file; if creation fails the camera is not
		                    // launched.
		                    file.delete();
		                    if (!file.exists()) {
		                        try {
		                            file.createNewFile();
		                        } catch (IOException e) {
		                            e.printStackTrace();
		                            return;
		                        }
		                    }
		                    mTempPhotoPath = file.getAbsolutePath();
		                 
		                    if(Build.VERSION.SDK_INT>=19){
		                    }
		                    // The "output" extra tells the camera app to write the full image to
		                    // the given file Uri instead of returning a thumbnail.
		                    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		                    getImageByCamera.putExtra("output", Uri.fromFile(new File(mTempPhotoPath)));
		                    activity.startActivityForResult(getImageByCamera, 99);
					}else if(item==1){
						// The single-image picker returns the chosen path as the "filePath" extra.
						Intent i=new Intent(activity,ImageSelectSingleActivity.class);			    	
				    	activity.startActivityForResult(i, 2);
					}
				}
			}).create();
			dlg.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("onActivityResult","resultCode"+resultCode+" requestCode"+requestCode );
		// Separate ifs rather than else-if, so each check below is tested against every result.
		// Department and hospital results match by result code alone, whatever the request code.
		if( 20 == resultCode)   //科室的resultcode 20
		{
			chooseDepartmentName = intent.getExtras().getString("DepartmentName");
			keshiName = (TextView)findViewById(R.id.keshiName);
			keshiName.setText(chooseDepartmentName);
		}
		if( 21 == resultCode)   //医院的resultcode 21
		{
			chooseHospitalName = intent.getExtras().getString("Name");
			hospitalName = (TextView)findViewById(R.id.hospitalName);
			hospitalName.setText(chooseHospitalName);
		}
		
		 // Student verification shows the returned hospital and department, then submits the
		 // hospital text as the area name with the user name and student number.
		 if( config.RESULT_CODE_STU_VERIFY == resultCode)   //学生
		{
			LG.w(SettingActivity.class, "resultCode------stu");
			identityType = 1;//标示是学生
			Log.i("cjl","intent");
			hospitalName.setText(intent.getExtras().getString("tvHospital"));
			keshiName.setText(intent.getExtras().getString("tvDepartment"));
			new MyAsyTaskAuth(hospitalName.getText().toString(), intent.getExtras().getString("userName"), intent.getExtras().getString("studentNo"), identityType).execute();
			LG.w(SettingActivity.class, "resultCode------end");
		}
		// Doctor verification sends only the identity type; the other fields are null.
		if( config.RESULT_CODE_DOT_VERIFY == resultCode)   //医生
		{
			LG.w(SettingActivity.class, "resultCode------stu");
			hospitalName.setText(intent.getExtras().getString("tvHospital"));
			keshiName.setText(intent.getExtras().getString("tvDepartment"));
			identityType = 3;//标示是医生
			new MyAsyTaskAuth(null, null, null, identityType).execute();	
		}
		
		// The area picker's choice is read back from preferences, so the province id is refreshed
		// for the next hospital search.
		if(requestCode == 11) {		
			SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
			UserModel userModel = new UserModel(settings); 
			chooseProvniceName = userModel.getProvinceName();
			chooseCityName = userModel.getCityName();
			chooseDistrictName = userModel.getDistrictName();
			province.setText(chooseProvniceName + "  "  + chooseCityName + "  " +	chooseDistrictName);
			chooseProvniceId = new StringBuilder().append(userModel.getProvinceId()).toString();
		}
		
		// A null intent means the picker was left without a choice; a non-empty path goes to the
		// crop screen under request code 40.
		if (requestCode == 2) {//选取完本地图片后跳入裁剪页面；		
		    if(intent==null){
		    	return;
		    }

		    String filePath=intent.getStringExtra("filePath");
	        if(!"".equals(filePath)){
			    intent=new Intent(this,HeadImageActivity.class);
			    intent.putExtra("filePath", filePath);
			    startActivityForResult(intent, 40);
	        }
		}
		
		// The camera result carries no path, so the file written by showGetPhotoDialog is passed
		// to the crop screen.
		if (requestCode == 99 && resultCode == Activity.RESULT_OK) {//从相机拍照后，跳入裁剪页面；
	            intent=new Intent(this,HeadImageActivity.class);
	            intent.putExtra("filePath",Environment.getExternalStorageDirectory() + File.separator
	            		+ "capture_tmpimage.jpg");
	            startActivityForResult(intent, 40);
		}
		// A crop result without a "url" extra returns early and changes nothing.
		if(requestCode == 40) {//头像裁剪结束，对返回的url进行图片更新；
			if(intent==null||intent.getExtras()==null||intent.getExtras().getString("url")==null){
				return;
			}
			// The new url is shown at once, kept for onBackPressed and written into preferences
			// through UserModel.
			faceUrl =intent.getExtras().getString("url");
			System.out.println("...头像上传返回"+faceUrl);
			ImageLoader imageLoader = new ImageLoader(this); 
		    imageLoader.DisplayImage(faceUrl,headImage);
			SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			UserModel userModel = new UserModel(settings);
			userModel.setHeadImageUrl(faceUrl);
			userModel.putToEditor(editor);
			editor.commit();
	    }

		    // RESULT_OK results are dispatched by request code: 0 phone, 1 email, 108 user name
		    // and 20 shortcuts, each reading its own extra.
		    if(resultCode == Activity.RESULT_OK){
			if(requestCode == 0){
				String newPhoneNum = intent.getStringExtra("value");
				phone.setText(newPhoneNum);
			}else if(requestCode == 1){
				String newemail= intent.getStringExtra("value");
				email.setText(newemail);
			}else if(requestCode == 108){
				String username= intent.getStringExtra("value");
				userName.setText(username);
			}else if(requestCode==20){
				editedShortcut = (ArrayList<Map<String, Object>>) intent.getSerializableExtra("selectedList");
				// The edited shortcut list is saved on the server in the background, and
				// onBackPressed still returns it to the caller.
				new SetMyShortcutTask(editedShortcut).execute();
			}
		}

	}
    /**
     * Signing out needs confirmation, and only the positive button does anything.
     */
    private void showSignOutDialog(){
    	Dialog signOutDialog = new AlertDialog.Builder(this)
    	   .setTitle("确定要退出当前用户吗?")
    	   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) {
    			// Clears preferences, the chat table, the global session fields, the HTTP client
    			// and the notice thread, then disconnects XMPP. Errors in the disconnect and
    			// service stop are only logged, so every activity is still finished and the login
    			// screen opens.
    			editor.clear().commit();
    			dbManager.clearHelpChatTable();
     			GlobalConst.code="";
     			GlobalConst.userId="";
     			GlobalConst.userPass="";
     			GlobalConst.clinicSessionId = "";
     			CloudHttpClient.resetHttpClient();
     			NoticeService.StopMonitorThread();   
					try {
						if (XmppTool.isConnected()) {
							Presence presence = new Presence(Presence.Type.available);
							XmppTool.getConnection().disconnect(presence);
							XmppTool.closeConnection();
						}
						Intent myIntent=new Intent(SettingActivity.this,NoticeService.class);       
						stopService(myIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				XXApp.getInstance().finishAllActivities();
		        Intent intent=new Intent(SettingActivity.this, LoginActivity.class);
				startActivity(intent);
    		}
    	 })
    	.setNegativeButton("取消", null)
    	.show();
   	   
      	signOutDialog.show();   	
    }
    
    /**
     * After confirmation, only the image loader cache is cleared; preferences and the database are
     * left alone.
     */
    private void showClearDialog(){
    	Dialog clearDialog = new AlertDialog.Builder(this)
    	   .setTitle("确定要清空缓存吗?")
    	   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
    		  @Override
    		  public void onClick(DialogInterface dialog, int which) {
    			  ImageLoader imageLoader = new ImageLoader(SettingActivity.this);
    			  imageLoader.clearCache();
    			  Toast.makeText(SettingActivity.this, "缓存已清空", Toast.LENGTH_LONG).show();
    		}
    	 })
    	.setNegativeButton("取消", null)
    	.show();
    	    clearDialog.show();  	
    }
    
    @Override
	public void onBackPressed() {//重写系统的onBackPressed方法
    	System.out.println("setting return back faceurl:"+faceUrl);
	    // The "url" and "selectedList" extras are added only when something changed, while the
	    // user name is always sent as the view's current text.
	    Intent intent = new Intent();
	    if(faceUrl!=null&&!"".equals(faceUrl)) {
	    	intent.putExtra("url",faceUrl);
	    }
	    if(editedShortcut!=null){
	    	intent.putExtra("selectedList", editedShortcut);
	    }
	    intent.putExtra("userName",userName.getText());
	    // The result has to be set before finishing, or the caller would not receive it.
	    setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();
	}

	@Override
	public void dialogdo(String first, String second) {
		Log.i("cjl","SettingActivity---认证");
	}
	
	//执行用户认证操作
		public class MyAsyTaskAuth extends AsyncTask<Void, Void, Boolean> {
			private String areaName;
			private String userName;
			private String studentNo;
			private int identityType;
			private JSONObject jsonObject;

			public MyAsyTaskAuth(String areaName,String userName,String studentNo,int identityType) {
				this.areaName = areaName;
				this.userName = userName;
				this.studentNo = studentNo;
				this.identityType = identityType;				
			}			
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}		
			@Override
			protected Boolean doInBackground(Void... params) {
				// For any other identity type no request is sent, and parsing the empty string
				// fails, so the task reports failure.
				String resultData = "";	
				if(identityType == 1){
					resultData = HttpUtils
							.executeHttpPost(
									"https://www.medcloud.example/rest/user/validate",
									new StringBuilder().append("areaName=").append(Uri.encode(areaName)).append("&userName=")
									.append(Uri.encode(userName)).append("&studentNo=").append(Uri.encode(studentNo))
									.append("&identityType=").append(identityType).toString());
										
				}else if(identityType ==3){
					resultData = HttpUtils
							   .executeHttpPost(
									"http://www.medcloud.example/rest/user/validate",
									new StringBuilder().append("&identityType=").append(identityType).toString());
				}			
				try {
					// Any response that is not valid JSON, including an empty one, makes the
					// result false.
					jsonObject = new JSONObject(resultData);
					LG.e(SettingActivity.class,jsonObject.toString());
				} catch (Exception e) {					
					e.printStackTrace();
					// the failure toast is shown in onPostExecute on the UI thread
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The model is reloaded from preferences so that only verifyType changes before
				// the write-back.
				SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
				UserModel userModel = new UserModel(settings); 
				
				if(result){
					try {
						// On "200" a student becomes verified ("1", verified icon) and a doctor
						// becomes pending ("2", pending icon). Any other result, a missing key or
						// a failed request sets "0", shows the unverified icon and a toast.
						if(jsonObject.getString("result").equals("200")){
							if(identityType ==1){
								userAuthView.setImageResource(R.drawable.auth);
								userModel.setVerifyType("1");
							}				
							else if(identityType==3){
								userAuthView.setImageResource(R.drawable.authing);
								userModel.setVerifyType("2");
							}
							updateUserModel(settings,userModel);												
						}else{
							userModel.setVerifyType("0");
							userAuthView.setImageResource(R.drawable.authno);
							updateUserModel(settings,userModel);
							Toast.makeText(SettingActivity.this, "认证失败~", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						userModel.setVerifyType("0");
						userAuthView.setImageResource(R.drawable.authno);
						updateUserModel(settings,userModel);
						Toast.makeText(SettingActivity.this, "认证失败~", Toast.LENGTH_SHORT).show();
						e.printStackTrace();					
					}
				}else{
					userModel.setVerifyType("0");
					userAuthView.setImageResource(R.drawable.authno);
					updateUserModel(settings,userModel);
					Toast.makeText(SettingActivity.this, "认证失败~", Toast.LENGTH_SHORT).show();
				}		
			}
		
			/**
			 * Writes every model field to the editor and commits synchronously, so later screens
			 * read the new verifyType.
			 */
			private void updateUserModel(SharedPreferences settings, UserModel userModel){
				LG.d(SettingActivity.class, "updateUserModel");
				SharedPreferences.Editor editor = settings.edit(); 
				userModel.putToEditor(editor);
				editor.commit(); 				
			}			
		}
		
		
		
		/**
		 * class MyAsyTaskGetTotal:请求当前用户的获得积分.
		 */
		@SuppressLint("NewApi")
		protected class MyAsyTaskGetTotal extends AsyncTask<Void, Void, Boolean> {
			private JSONObject jsonObject;

			public MyAsyTaskGetTotal() {

			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String resultData = HttpUtils.executeHttpGet(
						"http://www.medcloud.example/rest/credit/total", "");
				try {
					jsonObject = new JSONObject(resultData);

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result){
					try {
						// Only a "200" result changes totalCredit and userId; any JSON error
						// leaves the old values as they were.
						if(jsonObject.getString("result").equals("200")){
							JSONObject jsonObjectTemp = jsonObject.getJSONObject("data");
							totalCredit = jsonObjectTemp.getString("totalCredit");
							userId = jsonObjectTemp.getString("userId");
							if(score!=null){
								// An empty total is shown as "0".
								if(totalCredit.equals("")){
									totalCredit = "0";
								}
								score.setText(totalCredit);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Sends the chosen shortcut types to the server as one comma-separated "ids" parameter.
		 */
		private class SetMyShortcutTask extends AsyncTask<Void, Void, Boolean> {
			private JSONObject jsonObject;
			private List<Map<String,Object>> listDetail;

			public SetMyShortcutTask(List<Map<String, Object>> listDetail){
				this.listDetail = listDetail;
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A null or empty list sends no request and, since the result is false, shows
					// no toast.
					if(listDetail==null||listDetail.size()==0){
						return false;
					}
					
					String ids = "";					
					// Each map's "type" is followed by a comma, e.g. types 3 and 7 give "3,7,",
					// and the trailing comma is then cut off to make "ids=3,7".
					for (Map<String, Object> map : listDetail) {
						ids += map.get("type")+",";
					}
					if(!TextUtils.isEmpty(ids)) ids = ids.substring(0, ids.length()-1);
					String resultData = HttpUtils.executeHttpPost(
							"http://www.medcloud.example/rest/user/setmyshortcut", "ids="+ids);
					jsonObject = new JSONObject(resultData);

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					try {
						// A toast appears only when the request ran; duration 0 equals
						// Toast.LENGTH_SHORT.
						if(jsonObject != null && "200".equals(jsonObject.getString("result"))){
							Toast.makeText(SettingActivity.this, "保存常用功能成功.", 0).show();
						}else{
							Toast.makeText(SettingActivity.this, "保存常用功能失败!", 0).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
}
