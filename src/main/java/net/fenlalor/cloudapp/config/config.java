/*
 * Holds the app's constants as fields of an interface, so every field is implicitly public, static
 * and final. The URLs are built from BASE_URL by concatenation when the interface is initialized.
 * RECORD_ROOT_PATH calls Environment at that same moment, so it keeps whatever external storage
 * path existed on first access. Many groups reuse the same small integers, so a value's meaning
 * depends on which group the caller compares it against.
 */
package net.fenlalor.cloudapp.config;

import android.os.Environment;

/**
 * Fields can be read qualified as config.NAME, as the article detail activity does, or unqualified
 * by any class that implements this interface.
 */
public interface config {
	// 基础地址
	public static final String BASE_URL = "http://www.medcloud.example/";

	// 网页基础URL
	public static final String REF_URL = BASE_URL + "clinic/PageView.action?";
	// url前缀
	public static final String PHOTO_RELATIVE_URL = "/clinic/Image.action?url=";
	// 图片基础URL
	public static final String PHOTO_URL = BASE_URL + "clinic/Image.action?url=";
	// 上传路径
	public static final String UPLOAD_URL = BASE_URL + "rest/fileUpload/upload";
	public static final int MAX_HOSPITAL = 20;

	// 本地数据库版本
	public static final int DATABASE_VERSION = 8;

	// 消息中心服务器
	public static final String MESSAGE_CENTER_IP = "openfire.medcloud.example";

	// 消息中心域名
	public static final String MESSAGE_CENTER_DOMAIN = "/Smack";

	// 消息中心端口
	public static final int MESSAGE_CENTER_PORT = 5222;

	// 录音文件所在地址
	public static final String RECORD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/chat/record";

	// local tables
	public static final String TABLE_MOMENT = "table_moment"; // cloud
	/**
	 * These table names for the local database are distinct strings. Code that creates and queries
	 * a table must use the same constant.
	 */
	public static final String TABLE_FRIENDS = "table_friends"; // friend
	public static final String TABLE_COLLECTION = "table_collectionlist"; // collection
	public static final String TABLE_NOTELIST = "table_notelist";
	public static final String TABLE_DOWNLOAD = "table_download";
	public static final String TABLE_UPLOAD = "table_upload";
	public static final String TABLE_GROUP_LIST = "table_group_list";
	public static final String TABLE_SHORTCUT_LIST = "table_shortcut_list";
	public static final String TABLE_RECENT_MESSAGE = "table_recent_message";
	public static final String TABLE_CHAT_MESSAGE = "table_chat_message";
	public static final String TABLE_HELP_LIST = "table_help_list";
	public static final String TABLE_HELP_CHAT_MESSAGE = "table_help_chat_message";
	public static final String TABLE_HELP_CHAT_OFFLINE_MESSAGE = "table_help_chat_offline_message";
	public static final String TABLE_SQUARE = "table_square";

	/**
	 * Code that stores or reads values under these keys depends on the string values, not on the
	 * constant names.
	 */
	public static final String FENLALOR_USER = "iclinicaluser";
	public static final String FENLALOR_PASSWORD = "iclinicalpass";
	public static final String FENLALOR_AUTOLOGIN = "iclinicalautologin";

	/**
	 * 6291456 equals 6 × 1024 × 1024.
	 */
	public static final int CWJ_HEAP_SIZE = 6291456;
	public static final float TARGET_HEAP_UTILIZATION = 0.75f;

	// template usage
	// 各种类型
	public static final int VIDEO_PAGE = 4;
	/**
	 * Page-type codes run 1 to 9 but are not declared in order. They differ from TagRefTypeEnum,
	 * where VIDEO is 8 rather than 4.
	 */
	public static final int AUDIO_PAGE = 5;
	public static final int ATTACHMENT_PAGE = 3;
	public static final int PHOTO_PAGE = 2;
	public static final int COLLECTION_PAGE = 6;
	public static final int NOTE_PAGE = 1;
	public static final int STUDYARTICLE_PAGE = 7;
	public static final int CIRCLE_PAGE = 8;
	public static final int HELP_PAGE=9;
	// 删除标记
	public static final int DELETE = 1;

	// integration type
	public static final String LEARN = "0";
	/**
	 * These are strings, so they must be compared with equals rather than ==.
	 */
	public static final String SCORE = "2";

	// ++++++++++++++++++++++session type++++++++++++++++++++++++
	public static final int GROUP = 0;
	/**
	 * GROUP and TAG reuse the values 0 and 1, which other groups here also use.
	 */
	public static final int TAG = 1;
	
	// ++++++++++++++++++++++xiaomi pusher+++++++++++
	public static final int NOTICE_NORMAL = 0;	//正常消息
	public static final int NOTICE_GROUP = 1;	//群组消息
	public static final int NOTICE_HELP = 2;	//求助消息

	// ++++++++++++++++++++++collection type++++++++++++++++++++++++
	public static final int MOBILE = 0;

	// up/download type
	public static final int UPLOAD = 0;
	/**
	 * UPLOAD is 0 and DOWNLOAD is 1.
	 */
	public static final int DOWNLOAD = 1;

	// friend status
	public static final int FRIEND_PEOPLE = 0;
	public static final int FOCUS_PEOPLE = 1;
	public static final int FAN_PEOPLE = 2;
	public static final int PROFESSOR_PEOPLE = 3;

	// picture type
	public static final int PIC_TYPE_MORPHOLOGY = 0;
	public static final int PIC_TYPE_REPORT = 1;
	/**
	 * EMAIL shares the value 1 with PIC_TYPE_REPORT, so the two cannot be told apart by value
	 * alone.
	 */
	public static final int EMAIL = 1;

	// recommend list
	// 系统推荐（ 固定推荐的页面 ） ，同事推荐（与我交互最多的同事） ，同城推荐（同城的注册用户，随机显示）
	public static final int XITONG_TUIJIAN = 2;
	/**
	 * By value, 1 is the colleague recommendation, 2 is the system one and 3 is the same-city one,
	 * which is not the order the comment above lists them in.
	 */
	public static final int TONGCHENG_TUIJIAN = 3;
	public static final int TONGSHI_TUIJIAN = 1;

	// return code

	public static final int RESULT_CODE_JOB = 27;
	/**
	 * The result codes 27, 28 and 29 are consecutive and distinct from each other.
	 */
	public static final int RESULT_CODE_STU_VERIFY = 28;
	public static final int RESULT_CODE_DOT_VERIFY = 29;

	// update address type
	// 0表示省级，1表示市级，2表示区/县级，3表示医院，0+1/2+4医院所在的多级的记录
	public static final int PROVINCE = 0;
	/**
	 * DEPARTMENT, with value 3, is the level the comment above calls hospital.
	 */
	public static final int CITY = 1;
	public static final int DISTRICT = 2;
	public static final int DEPARTMENT = 3;

	// 0表示服务端正常更新，1表示服务端删除
	public static final int MOVE = 0;

	// credit
	public static final int CREDIT_OBTAIN = 0;
	public static final int CREDIT_EXPENSE = 1;
	public static final int CREDIT_RULE = 2;

	// square default status

	// 最新求助（0），最新回复（1），无人回复（2）,我的求助（3）
	public static final int SQUARE_NEWEST = 0;
	/**
	 * Values 0 to 3 follow the order in the comment above.
	 */
	public static final int SQUARE_REPLIED = 1;
	public static final int SQUARE_NOREPLID = 2;
	public static final int SQUARE_MYHELP = 3;

	// learn type
	public static final String UNFINISHED = "0";
	public static final String FINISHED = "1";
	/**
	 * TEST and FINISHED are both "1", so a string comparison cannot tell them apart.
	 */
	public static final String TEST = "1";
	public static final int KEBAO_ZHUANJIA = 0;
	
	// drag choice
	public static final int JUMP_FROM_REGISTER = 0;
	public static final int JUMP_FROM_SETTING = 1;
	
	// send broadcast
	public static final String BROADCAST_MESSAGE = "net.fenlalor.chat";
	/**
	 * A sender and a receiver match only if both use exactly the same action string.
	 */
	public static final String BROADCAST_ALERT = "net.fenlalor.alert";
	public static final String BROADCAST_XMPP_ABNORMAL="net.fenlalor.abnormal";
	public static final String BROADCAST_XMPP_READY="net.fenlalor.xmppready";
	
	//Toast
	public static final String FEATURE_DEVELOPING="此功能正在开发中,敬请期待!";
}
