/*
 * Wraps one writable SQLite connection that DBHelper opens in the constructor and that every
 * method shares until closeDB. The writers (insert, insert2, insertChatBean) add each list element
 * as a row inside a single transaction. The readers (query, query2, queryChatBean) share
 * getCursorData, which turns a column-to-value map into an AND-joined, parameterized WHERE clause,
 * and each closes its cursor before returning. The generic readers return every column as text,
 * while the chat-bean pair maps a fixed set of column names in both directions.
 * queryHelpChatLastTime digs a reply time out of JSON stored in a column.
 */
package net.fenlalor.cloudapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.xml.bean.ChatBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {
	
	private DBHelper helper;
	/**
	 * Opened once in the constructor and reused by every call, so any call made after closeDB
	 * fails on a closed database.
	 */
	private SQLiteDatabase db;

	public DBManager(Context context, int version) {
		helper = new DBHelper(context, version);
		// getWritableDatabase runs on the calling thread and opens the file before any other
		// method can use db.
		db = helper.getWritableDatabase();
	}
	
	/**
	 * 添加数据
	 * @param tableName 表名
	 * @param list List==Map<String,Object> Map<columnName == columnValue>
	 */
	public void insert(String tableName, List<Map<String, Object>> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		// All rows go in one transaction: if anything throws mid-loop, endTransaction runs without
		// setTransactionSuccessful and every row of this call is rolled back.
		db.beginTransaction();    //开始事务
        try {
			for (int i=0; i<list.size(); i++) {
				Map<String, Object> map = list.get(i);
				ContentValues values = new ContentValues();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					// Every value is stored as its toString text, so an Integer 5 is written as
					// "5"; a null value throws a NullPointerException, which rolls back the whole
					// batch.
					values.put(entry.getKey(), entry.getValue().toString());
				}
				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint error, so
				// such a row is skipped while the other rows still commit.
				db.insert(tableName, null, values);
			}
			
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        }
        finally {
            db.endTransaction();    //处理完成
        }
	}

	public void insertChatBean(String tableName, List<ChatBean> list, String chatId) {
		if (list == null || list.size() == 0) {
			return;
		}
		
        db.beginTransaction();    //开始事务
        try {
			for (int i=0; i<list.size(); i++) {
				ChatBean msgs = list.get(i);
				ContentValues values = new ContentValues();
				// Every row of the batch gets the same chatId, which queryChatBean does not read
				// back into the bean.
				values.put("chatId", chatId);
				values.put("fromId", msgs.getFrom());
				values.put("fromName", msgs.getFromName());
				values.put("fromFaceUrl", msgs.getFromFaceUrl());
				values.put("toId", msgs.getTo());
				values.put("toName", msgs.getToName());
				values.put("toFaceUrl", msgs.getToFaceUrl());
				values.put("time", msgs.getTime());
				values.put("sessionCode", msgs.getSessionCode());
				values.put("content", msgs.getContent());
				values.put("contentType", msgs.getContentType());
				values.put("thumbnails", msgs.getThumbnails());
				values.put("urls", msgs.getUrls());
				values.put("voiceLength", msgs.getVoiceLength());
				values.put("direction", msgs.getDirection());
				// Column names here must match the ones queryChatBean reads; dialogId and chatType
				// differ from the bean's getter names.
				values.put("dialogId", msgs.getDialogid());
				values.put("chatType", msgs.getType());
				db.insert(tableName, null, values);
			}
			
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        }
        finally {
            db.endTransaction();    //处理完成
        }
	}
	/**
	 * 添加数据
	 * @param tableName 表名
	 * @param list List==Map<String,String> Map<columnName == columnValue>
	 */
	public void insert2(String tableName, List<Map<String, String>> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		db.beginTransaction();    //开始事务
        try {
			for (int i=0; i<list.size(); i++) {
				Map<String, String> map = list.get(i);
				ContentValues values = new ContentValues();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					// Same as insert, but for String values; toString on a String returns it
					// unchanged, and a null value still throws.
					values.put(entry.getKey(), entry.getValue().toString());
				}
				db.insert(tableName, null, values);
			}
			
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
        }
        finally {
            db.endTransaction();    //处理完成
        }
	}
	public void update(String tableName, List<Map<String, Object>> list) {
	}

	/**
	 * 删除数据
	 * @param tableName 表名
	 * @param whereMap   Map 转 where语句 <column = value>
	 */
	public void delete(String tableName, Map<String, String> whereMap) {
		// Builds "a = ? and b = ?" while adding values to whereList in the same map iteration
		// order, so placeholders and arguments stay aligned.
		String whereString = "";
		ArrayList<String> whereList = new ArrayList<String>();
		if (whereMap != null) {
			for (Map.Entry<String, String> entry : whereMap.entrySet()) {
				if ("".equals(whereString)) {
					whereString = entry.getKey() + " = ?";
				} else {
					whereString += " and " + entry.getKey() + " = ?";
				}
				whereList.add(entry.getValue());
			}
		}
		// A null or empty map leaves the clause empty, which SQLiteDatabase.delete treats as no
		// filter, so every row of the table is removed.
		db.delete(tableName, whereString, whereList.toArray(new String[whereList.size()]));
	}

	/**
	 * 查询数据
	 * @param tableName 表名
	 * @param whereMap   Map 转 where语句 <column = value>
	 * @return List==Map<String,Object> Map<columnName == columnValue>
	 */
	public List<Map<String, Object>> query(String tableName, Map<String, String> whereMap) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = getCursorData(tableName, whereMap);
		// Every column is read with getString, so numbers come back as their text (3 becomes "3")
		// and NULL columns come back as null.
		String[] columnNames = cursor.getColumnNames();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(columnNames[i], cursor.getString(cursor.getColumnIndex(columnNames[i])));
			}
			list.add(map);
		}
		cursor.close();
		return list;
	}
	/**
	 * Same as query, with the maps typed as String to String.
	 */
	public List<Map<String, String>> query2(String tableName, Map<String, String> whereMap) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = getCursorData(tableName, whereMap);
		String[] columnNames = cursor.getColumnNames();
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(columnNames[i], cursor.getString(cursor.getColumnIndex(columnNames[i])));
			}
			list.add(map);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Builds one ChatBean per row; contentType, voiceLength, direction and chatType are read with
	 * getInt, so a NULL in those columns gives 0.
	 */
	public List<ChatBean> queryChatBean(String tableName, Map<String, String> whereMap) {
		List<ChatBean> list = new ArrayList<ChatBean>();
		Cursor cursor = getCursorData(tableName, whereMap);
		while (cursor.moveToNext()) {
			ChatBean msgs = new ChatBean();
			msgs.setFrom(cursor.getString(cursor.getColumnIndex("fromId")));
			msgs.setFromName(cursor.getString(cursor.getColumnIndex("fromName")));
			msgs.setFromFaceUrl(cursor.getString(cursor.getColumnIndex("fromFaceUrl")));
			msgs.setTo(cursor.getString(cursor.getColumnIndex("toId")));
			msgs.setToName(cursor.getString(cursor.getColumnIndex("toName")));
			msgs.setToFaceUrl(cursor.getString(cursor.getColumnIndex("toFaceUrl")));
			msgs.setTime(cursor.getString(cursor.getColumnIndex("time")));
			msgs.setSessionCode(cursor.getString(cursor.getColumnIndex("sessionCode")));
			msgs.setContent(cursor.getString(cursor.getColumnIndex("content")));
			msgs.setContentType(cursor.getInt(cursor.getColumnIndex("contentType")));
			msgs.setThumbnails(cursor.getString(cursor.getColumnIndex("thumbnails")));
			msgs.setUrls(cursor.getString(cursor.getColumnIndex("urls")));
			msgs.setVoiceLength(cursor.getInt(cursor.getColumnIndex("voiceLength")));
			msgs.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
			msgs.setDialogid(cursor.getString(cursor.getColumnIndex("dialogId")));
			msgs.setType(cursor.getInt(cursor.getColumnIndex("chatType")));
			list.add(msgs);
		}
		cursor.close();
		return list;
	}
	
	public void closeDB() {
		db.close();
	}
	
	/**
	 * 获得查询后的游标
	 */
	private Cursor getCursorData(String tableName, Map<String, String> whereMap) {
		// Callers must close the returned cursor. For example, whereMap {fromId: "7", toId: "9"}
		// gives "SELECT * FROM t where fromId = ? and toId = ?" with arguments ["7", "9"] in the
		// map's iteration order; a null map selects all rows.
		String sql = "SELECT * FROM " + tableName;
		String whereString = "";
		ArrayList<String> whereList = new ArrayList<String>();
		if (whereMap != null) {
			for (Map.Entry<String, String> entry : whereMap.entrySet()) {
				if ("".equals(whereString)) {
					whereString = " where " + entry.getKey() + " = ?";
				} else {
					whereString += " and " + entry.getKey() + " = ?";
				}
				whereList.add(entry.getValue());
			}
		}
		sql += whereString;
		Cursor cursor = db.rawQuery(sql, whereList.toArray(new String[whereList.size()]));
		return cursor;
	}
	
	public void clearHelpChatTable() {
		// Delegates to DBHelper, passing the shared open handle.
		helper.clearHelpChatTable(db);
	}
	
	/**
	 * Reads column colomnName from rows whose helpCode equals valueWhere and returns the first
	 * usable reply time it finds. Each non-null value must be JSON whose data.replyList holds a
	 * JSON array as a string. An empty array returns "NoReply" at once. Values that fail to parse
	 * are skipped, and null comes back if no row yields a time.
	 */
	public String queryHelpChatLastTime(String tableName, String valueWhere, String colomnName) {
		String replyTime = null;
		Log.i("cjl", "queryHelpChatLastTime");
		String []whereValues = {valueWhere};
		Cursor cursor = db.query(tableName, new String[]{colomnName}, "helpCode=?", whereValues, null, null, null);
		String[] getColumnNames = cursor.getColumnNames();
		while(cursor.moveToNext()){
			for (int i = 0; i < cursor.getColumnCount(); i++){
				String replyList = cursor.getString(cursor.getColumnIndex(getColumnNames[i]));
				if(replyList != null){
					try {
						JSONObject jObj = new JSONObject(replyList);
						JSONObject dataObj = jObj.getJSONObject("data");
						JSONArray jArray = new JSONArray(dataObj.getString("replyList"));
						int length = jArray.length();
						if(length == 0){
							replyTime = "NoReply";
							cursor.close();
							 return replyTime;
						}
						JSONObject j;
						// Scans from the newest end. For
						// [{isOffline:"false",replyTime:"t1"},{isOffline:"true"}], h=1 is skipped
						// and h=0 returns "t1"; if every entry is offline, the loop moves on to
						// the next column or row.
						for (int h = length - 1; h >= 0; h--){
							j = jArray.getJSONObject(h);
							// Boolean.valueOf is true only for "true" in any letter case, so any
							// other text counts as not offline.
							if(!Boolean.valueOf(j.getString("isOffline"))){
								replyTime = j.getString("replyTime");
								cursor.close();
								 return replyTime;
							}
						}
					} catch (JSONException e) {
						// A malformed value only aborts the parse of this column; the loop goes on
						// to the next one.
						e.printStackTrace();
					}
				}
			}
		}
		cursor.close();
		return replyTime;
	}
}
