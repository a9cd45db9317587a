/*
 * Checks DBManager against a fenlalor.db file in the app's database directory. freshDatabase lets
 * DBManager create the file at version 8 and then does insert, query and delete round-trips on the
 * friends, chat and help-chat tables. Each upgradeFromN test calls upgrade(N), which builds the
 * tables a version-N file had, seeds rows and stamps the version. DBManager then opens the file,
 * and the test checks that the missing columns were added and the seeded rows survived. columns
 * reads the schema back through its own read-only connection and also asserts that the stored
 * version is 8.
 */
package net.fenlalor.cloudapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.xml.bean.ChatBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DBManager on a fresh database and on one left by each older version DBHelper upgrades. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBManagerTest {
	/**
	 * Robolectric's application context, whose getDatabasePath locates the file that DBManager and
	 * the raw SQLiteDatabase handles in upgrade and columns all use.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void freshDatabase() {
		// The 8 matches the version that columns() expects to find stored after DBManager has
		// opened a file.
		DBManager db = new DBManager(ctx, 8);
		Map<String, Object> friend = new HashMap<String, Object>();
		friend.put("id", "3");
		friend.put("name", "张三");
		// type goes in as the integer 0, while the query below filters with the string "0", so the
		// match has to hold across that difference in Java type.
		friend.put("type", 0);
		db.insert("table_friends", Collections.singletonList(friend));
		List<Map<String, Object>> rows = db.query("table_friends", Collections.singletonMap("type", "0"));
		assertEquals(1, rows.size());
		assertEquals("张三", rows.get(0).get("name"));

		ChatBean chat = new ChatBean();
		chat.setFrom("3");
		chat.setContent("你好");
		chat.setContentType(1);
		chat.setType(1);
		// The row can only be found by the chatId "g1" filter below if this third argument is what
		// gets stored as chatId.
		db.insertChatBean("table_chat_message", Collections.singletonList(chat), "g1");
		Map<String, String> where = new HashMap<String, String>();
		where.put("chatId", "g1");
		where.put("chatType", "1");
		List<ChatBean> chats = db.queryChatBean("table_chat_message", where);
		assertEquals(1, chats.size());
		assertEquals("你好", chats.get(0).getContent());
		assertEquals(1, chats.get(0).getContentType());
		// Deletes with the same filter map, then requeries to prove the row is gone rather than
		// only hidden.
		db.delete("table_chat_message", where);
		assertEquals(0, db.queryChatBean("table_chat_message", where).size());

		Map<String, String> help = new HashMap<String, String>();
		help.put("helpCode", "h1");
		// Two replies: the first has isOffline "false" and time t1, the second has isOffline
		// "true" and time t2.
		help.put("content", "{\"data\":{\"replyList\":[{\"isOffline\":\"false\",\"replyTime\":\"t1\"},"
				+ "{\"isOffline\":\"true\",\"replyTime\":\"t2\"}]}}");
		db.insert2("table_help_chat_message", Collections.singletonList(help));
		// t1 is expected, not the later entry t2, because t1 belongs to the only reply whose
		// isOffline is "false".
		assertEquals("t1", db.queryHelpChatLastTime("table_help_chat_message", "h1", "content"));
		db.clearHelpChatTable();
		// query2 with a null filter reads the whole table, so zero rows proves the clear emptied
		// it.
		assertEquals(0, db.query2("table_help_chat_message", null).size());
		db.closeDB();
	}

	/**
	 * Each upgradeFromN test starts from the schema of version N; upgrade adds columns to the
	 * CREATE statements by the version in which they appeared.
	 */
	@Test
	public void upgradeFrom1() {
		upgrade(1);
	}

	@Test
	public void upgradeFrom2() {
		upgrade(2);
	}

	@Test
	public void upgradeFrom5() {
		upgrade(5);
	}

	@Test
	public void upgradeFrom6() {
		upgrade(6);
	}

	@Test
	public void upgradeFrom7() {
		upgrade(7);
	}

	/** Builds the schema an older version left (by what each upgrade step adds), then opens it. */
	private void upgrade(int version) {
		// openOrCreateDatabase creates the file but not its directory, so the parent directory is
		// made first.
		ctx.getDatabasePath("fenlalor.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("fenlalor.db"), null);
		old.execSQL("CREATE TABLE table_friends(id VARCHAR(10), name VARCHAR(50), hospitalName VARCHAR(50), headImg VARCHAR(100), type VARCHAR(1), PRIMARY KEY(id, type))");
		old.execSQL("CREATE TABLE table_notelist(noteId VARCHAR(10) PRIMARY KEY, noteTitle VARCHAR(50), message VARCHAR(100), headImg VARCHAR(100), dateTime VARCHAR(50), fullContent VARCHAR(300), fullTitle VARCHAR(200))");
		old.execSQL("CREATE TABLE table_collectionlist(id VARCHAR(10) PRIMARY KEY, name VARCHAR(50), image VARCHAR(100), content VARCHAR(300), refId VARCHAR(5), refType VARCHAR(2), time VARCHAR(50))");
		old.execSQL("CREATE TABLE table_upload(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50), path VARCHAR(100), status VARCHAR(1), type VARCHAR(1), time VARCHAR(50), groupId VARCHAR(3))");
		// userId is present from version 2 and originalId from version 7; for example, version 5
		// gets userId but no originalId.
		old.execSQL("CREATE TABLE table_moment(circleId VARCHAR(10) PRIMARY KEY, " + (version >= 2 ? "userId VARCHAR(10), " : "")
				+ "name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(100), isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5)"
				+ (version >= 7 ? ", originalId VARCHAR(10))" : ")"));
		// contentValue exists from version 3 onward, so versions 1 and 2 lack it.
		old.execSQL("CREATE TABLE table_download(id VARCHAR(10) PRIMARY KEY, name VARCHAR(50), path VARCHAR(100), url VARCHAR(100), status VARCHAR(1), type VARCHAR(1), time VARCHAR(50)"
				+ (version >= 3 ? ", contentValue TEXT)" : ")"));
		if (version == 5) {
			old.execSQL("CREATE TABLE table_square(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), convertTime VARCHAR(50), convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(100), isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5))");
		} else if (version > 5) {
			old.execSQL("CREATE TABLE table_square(circleId VARCHAR(10) PRIMARY KEY, userId VARCHAR(10), name VARCHAR(50), delHtmlTagContent VARCHAR(100), convertTime VARCHAR(50), convertContent VARCHAR(300), headImgSrc VARCHAR(100), imgSrc VARCHAR(1000), imageUrls VARCHAR(1000), isZan VARCHAR(1), isFavorite VARCHAR(1), zanCount VARCHAR(5), zanUsername VARCHAR(50), comments VARCHAR(3000), typeName VARCHAR(100), commentUserId VARCHAR(5), reply VARCHAR(1000))");
		}
		if (version >= 5) {
			old.execSQL("INSERT INTO table_square(circleId, convertTime, zanCount) VALUES (?, ?, ?)", new Object[] { "c1", "昨天", "4" });
		}
		old.execSQL("INSERT INTO table_friends(id, name, type) VALUES (?, ?, ?)", new Object[] { "9", "老友", "0" });
		// Stamping the version is what makes DBManager treat the file as version N rather than as
		// new.
		old.setVersion(version);
		// Closed so that DBManager's open below does not share the file with this handle.
		old.close();

		DBManager db = new DBManager(ctx, 8);
		assertTrue(columns("table_moment").containsAll(Arrays.asList("userId", "originalId")));
		assertTrue(columns("table_download").contains("contentValue"));
		assertTrue(columns("table_square").containsAll(Arrays.asList("imageUrls", "reply", "anonymous")));
		// The friend row written before the upgrade must still be readable through DBManager.
		assertEquals("老友", db.query("table_friends", null).get(0).get("name"));
		if (version >= 5) {
			Map<String, String> row = db.query2("table_square", Collections.singletonMap("circleId", "c1")).get(0);
			assertEquals("昨天", row.get("convertTime"));
			assertEquals("4", row.get("zanCount"));
		}
		Map<String, String> moment = new HashMap<String, String>();
		moment.put("circleId", "m1");
		moment.put("userId", "2");
		moment.put("originalId", "m0");
		// Writing originalId and userId proves the added columns accept data, not just appear in
		// the schema.
		db.insert2("table_moment", Collections.singletonList(moment));
		assertEquals("m0", db.query2("table_moment", Collections.singletonMap("circleId", "m1")).get(0).get("originalId"));
		Map<String, String> square = new HashMap<String, String>();
		square.put("circleId", "s2");
		square.put("anonymous", "1");
		// anonymous appears in no older schema, so this insert only works once the upgrade has
		// added the column.
		db.insert2("table_square", Collections.singletonList(square));
		assertEquals("1", db.query2("table_square", Collections.singletonMap("circleId", "s2")).get(0).get("anonymous"));
		db.closeDB();
	}

	private List<String> columns(String table) {
		// A separate read-only connection, so the schema is checked as it is stored on disk,
		// independent of DBManager's handle.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("fenlalor.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(8, db.getVersion());
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(1));
		}
		c.close();
		db.close();
		return names;
	}
}
