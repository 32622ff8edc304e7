/*
 * Static helpers around SimpleDateFormat with Locale.ENGLISH, so month and day names come out in
 * English whatever the device locale. Each call builds a new formatter and catches its own errors,
 * returning a fallback value instead of throwing.
 */
package com.ixririx.pruksa.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static String formatNow(String pattern) {
		SimpleDateFormat formatter = null;
		String formattedDate = "";
		try {
			formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
			Date date = DateUtils.now();
			formattedDate = formatter.format(date);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return formattedDate;
	}

	/**
	 * Parses with the source pattern and formats with the target pattern; if either step fails,
	 * the input string is returned unchanged.
	 */
	public static String convertDate(String sourcePattern, String targetPattern, String dateString) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(sourcePattern, Locale.ENGLISH);
			Date dateParsed = sdf.parse(dateString);

			sdf = new SimpleDateFormat(targetPattern, Locale.ENGLISH);
			return sdf.format(dateParsed);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * Returns an empty string when the pattern is invalid or the date cannot be formatted.
	 */
	public static String formatDate(String pattern, Date date) {
		SimpleDateFormat formatter = null;
		String formattedDate = "";
		try {
			formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
			formattedDate = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formattedDate;
	}

	public static Date now() {
		return Calendar.getInstance().getTime();
	}

	/**
	 * parsedDate starts as the current time, so a parse failure returns that time instead of null.
	 */
	public static Date parseDate(String pattern, String date) {
		SimpleDateFormat formatter = null;
		Date parsedDate = new Date();
		try {
			formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
			parsedDate = formatter.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parsedDate;
	}
}
