/*
 * Formats the current time and dates relative to today as text in the device's default time zone,
 * and parses text back to epoch milliseconds. getNowDate, getNextDate and getNextNextDate all go
 * through getDate with an offset of 0, 1 or 2 days.
 */
package com.brivezo.meirongbang.untils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUntil {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** 当前时间，如刷新时间的标签 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(DATE_TIME).format(new Date());
	}

	/** 今天 */
	public static String getNowDate() {
		return getDate(0);
	}

	/** 明天 */
	public static String getNextDate() {
		return getDate(1);
	}

	/** 后天 */
	public static String getNextNextDate() {
		return getDate(2);
	}

	private static String getDate(int days) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so the last day of a month plus 1 gives the
		// first day of the next month.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(DATE).format(calendar.getTime());
	}

	public static long getSystemMillis() {
		return System.currentTimeMillis();
	}

	/** 按格式解析时间，解析失败返回 0 */
	public static long getSystemMillis(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Callers must treat 0 as a failed parse.
			return 0;
		}
	}
}
