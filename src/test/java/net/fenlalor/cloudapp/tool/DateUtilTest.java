/*
 * Checks DateUtil's parsing at three precisions, its pattern-based formatting, the current day and
 * time strings, the Chinese relative-age texts and the chat time labels, comparing against the
 * live clock wherever the answer depends on today.
 */
package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** DateUtil's parsing, formatting and relative texts. */
public class DateUtilTest {

	private static Date ago(long ms) {
		return new Date(System.currentTimeMillis() - ms);
	}

	@Test
	public void parseAndFormatRoundTrip() {
		// Fields missing from the shorter forms parse as zero, hence 08:05:00 and 00:00:00 below.
		Date d = DateUtil.convertDateFrm("2015-03-02 08:05:09");
		assertEquals("2015-03-02 08:05:09", DateUtil.formatDateYMDHMS(d));
		assertEquals("2015-03-02 08:05:00", DateUtil.formatDateYMDHMS(DateUtil.convertDateFrm("2015-03-02 08:05")));
		assertEquals("2015-03-02 00:00:00", DateUtil.formatDateYMDHMS(DateUtil.convertDateFrm("2015-03-02")));
		assertNull(DateUtil.convertDateFrm("yesterday"));
		assertNull(DateUtil.convertDateFrm(null));
		// Parsing with one pattern and formatting with another only swaps the separators; text
		// that does not match the pattern gives null.
		assertEquals("2014/03/31", DateUtil.convertDate("yyyy/MM/dd", DateUtil.convertDateAll("yyyy-MM-dd", "2014-03-31")));
		assertNull(DateUtil.convertDateAll("yyyy-MM-dd", "31.03.2014"));
	}

	@Test
	public void currentDayAndTimeFormats() {
		assertEquals(DateUtil.convertDate("yyyy-MM-dd", new Date()), DateUtil.getCurrentDay());
		// getCurrentTime is yyyy-MM-dd HH:mm:ss, so it has 19 characters and starts with the
		// current day.
		assertEquals(19, DateUtil.getCurrentTime().length());
		assertEquals(DateUtil.getCurrentDay(), DateUtil.getCurrentTime().substring(0, 10));
	}

	@Test
	public void relativeText() {
		long min = 60 * 1000L;
		// Each age is one second past a whole unit: 刚刚 (just now), then minutes, hours and days
		// ago.
		assertEquals("刚刚", DateUtil.format(ago(30 * 1000L)));
		assertEquals("5分钟前", DateUtil.format(ago(5 * min + 1000)));
		assertEquals("3小时前", DateUtil.format(ago(3 * 60 * min + 1000)));
		assertEquals("2天前", DateUtil.format(ago(2 * 24 * 60 * min + 1000)));
		// At forty days old the text falls back to the plain date.
		Date old = ago(40 * 24 * 60 * min);
		assertEquals(DateUtil.convertDate("yyyy-MM-dd", old), DateUtil.format(old));
		assertEquals("", DateUtil.format(null));
	}

	@Test
	public void chatTimeByDay() {
		Date now = new Date();
		assertEquals(DateUtil.convertDate("HH:mm", now), DateUtil.getChatTime(DateUtil.formatDateYMDHMS(now)));
		assertEquals("2014-03-01 08:05", DateUtil.getChatTime("2014-03-01 08:05:00"));
		Calendar c = Calendar.getInstance();
		// Runs only after January 2, so both earlier days stay in this year: yesterday reads 昨天
		// (yesterday) with HH:mm, and the day before reads MM-dd HH:mm (characters 5 to 16).
		if (c.get(Calendar.DAY_OF_YEAR) > 2) {
			c.add(Calendar.DAY_OF_YEAR, -1);
			String t = DateUtil.formatDateYMDHMS(c.getTime());
			assertEquals("昨天 " + t.substring(11, 16), DateUtil.getChatTime(t));
			c.add(Calendar.DAY_OF_YEAR, -1);
			t = DateUtil.formatDateYMDHMS(c.getTime());
			assertEquals(t.substring(5, 16), DateUtil.getChatTime(t));
		}
		assertEquals("not a time", DateUtil.getChatTime("not a time"));
		assertEquals("", DateUtil.getChatTime(null));
	}
}
