/*
 * Converts between Calendar values and ISO 8601 text whose zone offset has a colon, with one
 * lazily created SimpleDateFormat per thread shared by both directions; formatting adds the colon
 * the Z pattern leaves out, and parsing cuts it back out.
 */
package com.cymetix.android_api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ISO8601 {
	// One formatter per thread, as SimpleDateFormat is not thread-safe
	public static final ThreadLocal<SimpleDateFormat> simpleDateThreadLocal = new ThreadLocal<SimpleDateFormat>();

	/**
	 * 
	 * Transform Calendar to ISO 8601 string.
	 */
	public static String fromCalendar(final Calendar calendar) {
		Date date = calendar.getTime();

		SimpleDateFormat mySimpleDateFormat = simpleDateThreadLocal.get();
		if (mySimpleDateFormat == null) {
			mySimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			simpleDateThreadLocal.set(mySimpleDateFormat);
		}
		String formatted = mySimpleDateFormat.format(date);
		// The pattern yields 19 characters of date and time followed by a five-character offset
		// such as +0100, so index 22 falls between the offset hours and minutes, giving +01:00.
		return formatted.substring(0, 22) + ":" + formatted.substring(22);
	}

	/**
	 * 
	 * Get current date and time formatted as ISO 8601 string.
	 */
	public static String now() {
		return fromCalendar(GregorianCalendar.getInstance());
	}

	/**
	 * 
	 * Transform ISO 8601 string to Calendar.
	 */
	public static Calendar toCalendar(final String iso8601string) throws ParseException {
		Calendar calendar = GregorianCalendar.getInstance();

		// A Z is first expanded to +00:00 so that it too has its colon at index 22; text shorter
		// than 23 characters then fails below with an Invalid length ParseException.
		String s = iso8601string.replace("Z", "+00:00");

		
		try {
			s = s.substring(0, 22) + s.substring(23); // to get rid of the ":"
		} catch (IndexOutOfBoundsException e) {
			throw new ParseException("Invalid length", 0);
		}

		SimpleDateFormat mySimpleDateFormat = simpleDateThreadLocal.get();
		if (mySimpleDateFormat == null) {
			mySimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			simpleDateThreadLocal.set(mySimpleDateFormat);
		}

		Date date = mySimpleDateFormat.parse(s);
		calendar.setTime(date);
		return calendar;
	}

}
