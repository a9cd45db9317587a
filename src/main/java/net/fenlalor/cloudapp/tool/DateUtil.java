/*
 * Formats and parses dates with fixed patterns in the Chinese locale. It also builds two display
 * forms: a relative age such as minutes or days ago, and a chat timestamp chosen by calendar day.
 * Parsing goes through convertDateAll, which turns any parse failure into null. convertDateFrm
 * tries three patterns, from the most precise to the least.
 */
package net.fenlalor.cloudapp.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";

	public static String convertDate(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** 按pattern解析，失败返回null */
	public static Date convertDateAll(String pattern, String s) {
		if (s == null) {
			return null;
		}
		try {
			// Each call builds its own formatter, so no parse state is shared between callers.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** 解析"yyyy-MM-dd HH:mm:ss"（也接受只到分钟或只有日期的），失败返回null */
	public static Date convertDateFrm(String s) {
		Date d = convertDateAll(YMDHMS, s);
		if (d == null) {
			d = convertDateAll("yyyy-MM-dd HH:mm", s);
		}
		// A string with seconds matches the first pattern. One that ends at minutes fails the
		// first and matches the second. A bare date reaches the third.
		return d != null ? d : convertDateAll("yyyy-MM-dd", s);
	}

	/** 相对现在的时间：刚刚、N分钟前、N小时前、N天前，30天以上为日期 */
	public static String format(Date date) {
		if (date == null) {
			return "";
		}
		// A date in the future gives a negative diff, which is below one minute and so shows as
		// just now.
		long diff = System.currentTimeMillis() - date.getTime();
		long minute = 60 * 1000L, hour = 60 * minute, day = 24 * hour;
		if (diff < minute) {
			return "刚刚";
		} else if (diff < hour) {
			// Integer division truncates, so 119 seconds shows as 1 minute ago.
			return diff / minute + "分钟前";
		} else if (diff < day) {
			// Example: 90 minutes gives diff / hour = 1, shown as 1 hour ago.
			return diff / hour + "小时前";
		} else if (diff < 30 * day) {
			return diff / day + "天前";
		}
		return convertDate("yyyy-MM-dd", date);
	}

	public static String formatDateYMDHMS(Date date) {
		return convertDate(YMDHMS, date);
	}

	/** 聊天时间：今天"HH:mm"，昨天"昨天 HH:mm"，今年"MM-dd HH:mm"，否则"yyyy-MM-dd HH:mm" */
	public static String getChatTime(String time) {
		Date d = convertDateFrm(time);
		if (d == null) {
			return time == null ? "" : time;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar today = Calendar.getInstance();
		// A day-of-year difference only makes sense within one year, which is why the year check
		// comes first.
		int days = today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
		// A different year always uses the full date, even for the previous day across a year
		// boundary.
		if (today.get(Calendar.YEAR) != c.get(Calendar.YEAR)) {
			return convertDate("yyyy-MM-dd HH:mm", d);
		} else if (days == 0) {
			return convertDate("HH:mm", d);
		} else if (days == 1) {
			return "昨天 " + convertDate("HH:mm", d);
		}
		// Any other day of the current year uses month and day, including future days, whose
		// difference is negative.
		return convertDate("MM-dd HH:mm", d);
	}

	public static String getCurrentDay() {
		return convertDate("yyyy-MM-dd", new Date());
	}

	public static String getCurrentTime() {
		return formatDateYMDHMS(new Date());
	}
}
