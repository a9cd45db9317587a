/*
 * Checks CommonUtils helpers under Robolectric: image URL completion, date and title trimming, the
 * mapping from file type to tag type, and value extraction from maps. It also writes upload
 * records and reads them back through DBManager to check their stored columns.
 */
package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CommonUtils' address, text and type rules and its upload record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilsTest {

	@Test
	public void imageUrlCompletion() {
		// A full https URL is returned unchanged; a path starting with PHOTO_RELATIVE_URL is
		// rewritten to BASE_URL's image action with the rest as url; any other relative path gets
		// PHOTO_URL in front; null stays null.
		assertEquals("https://h.example/a.png", CommonUtils.getImageUrl("https://h.example/a.png"));
		assertEquals(config.BASE_URL + "clinic/Image.action?url=a.png",
				CommonUtils.getImageUrl(config.PHOTO_RELATIVE_URL + "a.png"));
		assertEquals(config.PHOTO_URL + "up/a.png", CommonUtils.getImageUrl("up/a.png"));
		assertNull(CommonUtils.getImageUrl(null));
	}

	@Test
	public void textAndTypeRules() {
		// toShortDate keeps the date part whether or not a time follows it.
		assertEquals("2015-03-02", CommonUtils.toShortDate("2015-03-02 08:05:09"));
		assertEquals("2015-03-02", CommonUtils.toShortDate("2015-03-02"));
		assertEquals("", CommonUtils.trunkTitle(null));
		// Titles of up to 20 characters are kept whole; at 21, the first 20 are kept and three
		// dots are added.
		assertEquals("12345678901234567890", CommonUtils.trunkTitle("12345678901234567890"));
		assertEquals("12345678901234567890...", CommonUtils.trunkTitle("123456789012345678901"));
		// File types 2 to 5 map to tag types 1, 10, 8 and 9.
		assertEquals(1, CommonUtils.getTagTypebyFileType(2));
		assertEquals(10, CommonUtils.getTagTypebyFileType(3));
		assertEquals(8, CommonUtils.getTagTypebyFileType(4));
		assertEquals(9, CommonUtils.getTagTypebyFileType(5));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(new HashMap<String, Object>());
		list.get(0).put("id", 7L);
		list.add(new HashMap<String, Object>());
		// Each map's value for the key becomes a string in list order, so a Long 7 gives "7" and a
		// missing key gives null.
		assertArrayEquals(new String[] { "7", null }, CommonUtils.getImageInfoList(list, "id"));
	}

	@Test
	public void uploadRecordStatusFollowsResult() {
		Context ctx = RuntimeEnvironment.getApplication();
		// A result of 200 is stored as status 1; a result of 500 and a null response are both
		// stored as status 2.
		CommonUtils.insertUploadInfo(ctx, "/sd/a.jpg", "2", "g1", "{\"result\":\"200\"}");
		CommonUtils.insertUploadInfo(ctx, "/sd/b.mp4", "4", null, "{\"result\":\"500\"}");
		CommonUtils.insertUploadInfo(ctx, "/sd/c.mp3", "5", "", null);
		List<Map<String, Object>> rows = new DBManager(ctx, config.DATABASE_VERSION).query(config.TABLE_UPLOAD, null);
		assertEquals(3, rows.size());
		// name is the last segment of the path; a null groupId and an empty one both read back as
		// empty.
		assertEquals("a.jpg|/sd/a.jpg|1|2|g1", row(rows.get(0)));
		assertEquals("b.mp4|/sd/b.mp4|2|4|", row(rows.get(1)));
		assertEquals("c.mp3|/sd/c.mp3|2|5|", row(rows.get(2)));
		// The time column holds 19 characters, the length of a stamp such as 2015-03-02 08:05:09.
		assertEquals(19, rows.get(0).get("time").toString().length());
	}

	/**
	 * Joins the checked columns with bars, so a null value would print as null.
	 */
	private static String row(Map<String, Object> r) {
		return r.get("name") + "|" + r.get("path") + "|" + r.get("status") + "|" + r.get("type") + "|" + r.get("groupId");
	}
}
