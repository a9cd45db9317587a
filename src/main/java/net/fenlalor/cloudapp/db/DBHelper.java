/*
 * Opens the local SQLite database fenlalor.db at a version chosen by the caller. On first open it
 * creates the full current schema, and on upgrade it brings an older schema forward. onCreate
 * builds every table with its latest columns. onUpgrade first runs the shared CREATE TABLE IF NOT
 * EXISTS statements so that tables added in later versions appear, then hands the old version to
 * upgradeVersion, which applies column changes from that version onward. The table definitions
 * used by both paths are the string constants at the end of the class.
 */
package net.fenlalor.cloudapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 使用SQLite本地数据库
 *
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Every instance opens this same file, whatever version it is given.
	 */
	private static final String DATABASE_NAME = "fenlalor.db";

	/**
	 * SQLiteOpenHelper calls onCreate when the database has no stored version and onUpgrade when
	 * the stored version is lower than this one; it rejects a version below 1. The null factory
	 * selects the default cursor factory.
	 */
	public DBHelper(Context context, int version) {
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key lets the same id appear once per type value.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_friends(id VARCHAR(10), name VARCHAR(50), hospitalName VARCHAR(50), headImg VARCHAR(100), "
						+ " type VARCHAR(1), PRIMARY KEY(id, type))");
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_moment(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), "
						+ " convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(100), isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5), originalId VARCHAR(10))");
		// Created here with reply and anonymous already present, so a fresh install needs none of
		// the table_square steps in upgradeVersion.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_square(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), "
						+ " convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(1000), imageUrls VARCHAR(1000),isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5), reply VARCHAR(1000),anonymous VARCHAR(1) )");
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_notelist(noteId VARCHAR(10) PRIMARY KEY, noteTitle VARCHAR(50), message VARCHAR(100), headImg VARCHAR(100), dateTime VARCHAR(50), fullContent VARCHAR(300), fullTitle VARCHAR(200))");
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_collectionlist(id VARCHAR(10) PRIMARY KEY, name VARCHAR(50), image VARCHAR(100), content VARCHAR(300), refId VARCHAR(5), refType VARCHAR(2), time VARCHAR(50))");
		// AUTOINCREMENT makes SQLite assign ids that keep increasing and are not reused after
		// deletes.
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_upload(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50), path VARCHAR(100), status VARCHAR(1), type VARCHAR(1), time VARCHAR(50), groupId VARCHAR(3))");
		db
				.execSQL("CREATE TABLE IF NOT EXISTS table_download(id VARCHAR(10) PRIMARY KEY, name VARCHAR(50), path VARCHAR(100), url VARCHAR(100), status VARCHAR(1), type VARCHAR(1), time VARCHAR(50), contentValue TEXT )");
		// These are the same shared statements as in onUpgrade, minus TABLE_HELP_SQUARE, since
		// table_square was created inline above.
		db.execSQL(TABLE_RECENT_MESSAGE);
		db.execSQL(TABLE_GROUP_LIST);
		db.execSQL(TABLE_HELP_LIST);
		db.execSQL(TABLE_CHAT_MESSAGE_LIST);
		db.execSQL(TABLE_HELP_CHAT_LIST);
		db.execSQL(TABLE_SHORTCUT_LIST);
		db.execSQL(TABLE_HELP_CHAT_OFFLINE_LIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// IF NOT EXISTS leaves existing tables and their data untouched and creates only the
		// missing ones, with current columns; this runs before upgradeVersion.
		db.execSQL(TABLE_RECENT_MESSAGE);
		db.execSQL(TABLE_GROUP_LIST);
		db.execSQL(TABLE_HELP_LIST);
		db.execSQL(TABLE_CHAT_MESSAGE_LIST);
		db.execSQL(TABLE_HELP_CHAT_LIST);
		db.execSQL(TABLE_SHORTCUT_LIST);
		db.execSQL(TABLE_HELP_SQUARE);
		db.execSQL(TABLE_HELP_CHAT_OFFLINE_LIST);
		// The starting case is chosen by oldVersion; newVersion is not consulted.
		upgradeVersion(db, oldVersion);
	}

	// 从旧版本起依次执行之后各版本的升级语句
	public void upgradeVersion(SQLiteDatabase db, int version) {
		// No case has a break until case 7, so entry falls through every later case. For example,
		// old version 2 adds contentValue, rebuilds table_square, adds originalId and then adds
		// anonymous. Versions 3 and 4, and any other value without a case, run nothing here.
		switch (version) {
		case 1:
			db
					.execSQL("ALTER TABLE table_moment ADD COLUMN userId VARCHAR(10)");

		case 2:
			db
					.execSQL("ALTER TABLE table_download ADD COLUMN contentValue TEXT");

		case 5:
			// Rebuilds table_square with the columns before version 8 (case 7 adds anonymous):
			// rename, create, copy, then drop the renamed copy.
			db
					.execSQL("ALTER TABLE table_square RENAME TO temp_tableSquare ");
			db
					.execSQL("CREATE TABLE IF NOT EXISTS table_square(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), "
							+ " convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(1000), imageUrls VARCHAR(1000),isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5), reply VARCHAR(1000) )");
			// Only these twelve columns are copied, so userId, name, delHtmlTagContent, imageUrls
			// and reply come out NULL in the rebuilt rows; the select needs all twelve to exist in
			// the renamed table.
			db
					.execSQL("INSERT INTO table_square(circleId,convertTime,convertContent,headImgSrc,imgSrc,isZan,isFavorite,zanCount,zanUsername,comments,typeName,commentUserId)"
							+ " SELECT circleId,convertTime,convertContent,headImgSrc,imgSrc,isZan,isFavorite,zanCount,zanUsername,comments,typeName,commentUserId FROM temp_tableSquare");
			// SQLiteOpenHelper runs onUpgrade inside a transaction, so if any statement here
			// throws, the rename and copy are rolled back with it.
			db.execSQL("DROP TABLE temp_tableSquare");

		case 6:
			db
					.execSQL("ALTER TABLE table_moment ADD COLUMN originalId VARCHAR(10)");
		case 7:
			// ADD COLUMN fails if the column already exists, so this step relies on table_square
			// lacking anonymous when case 7 is reached.
			db
					.execSQL("ALTER TABLE table_square ADD COLUMN anonymous VARCHAR(1)");
			break;
		default:
			break;
		}
	}

	/**
	 * 清空聊天表记录
	 */
	public void clearHelpChatTable(SQLiteDatabase db) {
		// Removes every row but keeps the table; the caller supplies an open, writable database.
		db.execSQL("DELETE FROM table_help_chat_message");
	}

	/**
	 * Shared by onCreate and onUpgrade; each statement can run again without error because of IF
	 * NOT EXISTS.
	 */
	private static final String TABLE_GROUP_LIST = "CREATE TABLE IF NOT EXISTS table_group_list(groupID VARCHAR(10) PRIMARY KEY, name VARCHAR(50), headImg VARCHAR(100), members VARCHAR(300), groupdesc TEXT)";

	private static final String TABLE_HELP_CHAT_OFFLINE_LIST = "CREATE TABLE IF NOT EXISTS table_help_chat_offline_message(uuid VARCHAR(50) PRIMARY KEY,helpCode VARCHAR(50), helpText TEXT, helpContentType VARCHAR(1), helpTime VARCHAR(25))";

	private static final String TABLE_SHORTCUT_LIST = "CREATE TABLE IF NOT EXISTS table_shortcut_list(type VARCHAR(2) PRIMARY KEY, shortcutName VARCHAR(10), url VARCHAR(100), action VARCHAR(20) )";

	/**
	 * Keyed on the (helpCode, type) pair, so one help code may have one row per type.
	 */
	private static final String TABLE_HELP_LIST = "CREATE TABLE IF NOT EXISTS table_help_list(helpId VARCHAR(10), helpCode VARCHAR(100), headImg VARCHAR(100), helpStatus VARCHAR(2), thumbnailUrls VARCHAR(100), originalUrls VARCHAR(100), "
			+ " helpTitle VARCHAR(50), helpContent VARCHAR(50), fromUserId VARCHAR(10), fromUserName VARCHAR(50), type VARCHAR(2), PRIMARY KEY(helpCode, type) )";

	/**
	 * SQLite assigns id; every other column, including chatId, is plain text with no uniqueness
	 * rule.
	 */
	private static final String TABLE_CHAT_MESSAGE_LIST = "CREATE TABLE IF NOT EXISTS table_chat_message(id INTEGER PRIMARY KEY AUTOINCREMENT, chatId VARCHAR(10), fromId VARCHAR(10), fromName VARCHAR(50), fromFaceUrl VARCHAR(50), toId VARCHAR(10), toName VARCHAR(50), toFaceUrl VARCHAR(50), "
			+ " time VARCHAR(50), sessionCode VARCHAR(50), content TEXT, contentType VARCHAR(2), "
			+ " thumbnails VARCHAR(50), urls VARCHAR(50), voiceLength VARCHAR(10), direction VARCHAR(5), "
			+ " dialogId VARCHAR(10), chatType VARCHAR(2), messageId VARCHAR(10) )";

	private static final String TABLE_HELP_CHAT_LIST = "CREATE TABLE IF NOT EXISTS table_help_chat_message(helpCode VARCHAR(50) PRIMARY KEY, content TEXT)";

	private static final String TABLE_RECENT_MESSAGE = "CREATE TABLE IF NOT EXISTS table_recent_message(id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(2), messageId VARCHAR(20), messageCode VARCHAR(50), isRead VARCHAR(2), message TEXT, fromUserId VARCHAR(10), fromUserName VARCHAR(50), fromFaceUrl VARCHAR(50), "
			+ " direction VARCHAR(2), helptitle VARCHAR(50), lastReplyUserName VARCHAR(50), lastReplyMessage TEXT, groupId VARCHAR(10), groupFaceUrl VARCHAR(50), groupName VARCHAR(50), fomatter VARCHAR(2), dateTime VARCHAR(50), approveUserName VARCHAR(50), joinUserId VARCHAR(10), joinUserName VARCHAR(50), joinUserFace VARCHAR(50), status VARCHAR(2), refId VARCHAR(10), refType VARCHAR(10), refText VARCHAR(50), refTypeName VARCHAR(50), toUserId VARCHAR(10), toUserName VARCHAR(50) )";
	
	/**
	 * Used only by onUpgrade, with the same columns as the table_square created in onCreate.
	 */
	private static final String TABLE_HELP_SQUARE = "CREATE TABLE IF NOT EXISTS table_square(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), "
			+ " convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(1000), imageUrls VARCHAR(1000),isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5), reply VARCHAR(1000),anonymous VARCHAR(1) )";
}
