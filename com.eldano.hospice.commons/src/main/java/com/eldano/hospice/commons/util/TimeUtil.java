package com.eldano.hospice.commons.util;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * This is utility for time operations
 * 
 */
public class TimeUtil {

	/**
	 * This accept seconds and format inot mm:ss format
	 * 
	 * @param time
	 *            in seconds
	 * @return A formated string mm:ss
	 */
	public static String formatTime(int time){

		// Seconds stay within 0-59 for non-negative input, but minutes are not capped: 3725 gives
		// 62:05.
		int seconds = time % 60;
		int minutes = time / 60;

		// Format the time
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		// Pads each part to two digits, so 65 formats as 01:05.
		formatter.setMinimumIntegerDigits(2);
		formatter.setMaximumIntegerDigits(18);

		String timeString = MessageFormat.format("{0}:{1}", //$NON-NLS-1$
				formatter.format(minutes), formatter.format(seconds));
		return timeString;

	}

	/**
	 * This parse time string and convert seconds
	 * 
	 * Format is : mm:ss
	 * 
	 * @param timeString
	 *            in mm:ss format
	 * @return int of seconds
	 */
	public static int parseTime(String timeString) throws ParseException{

		int minutes = 0;
		int seconds = 0;

		// Pull the minutes
		int idx = timeString.indexOf(':');
		// Without a colon idx is -1 and becomes 0 below, so the whole string is read as seconds.
		// Non-numeric parts throw NumberFormatException.
		if(idx > 0){
			minutes = Integer.valueOf(timeString.substring(0, idx));
		}

		idx++;
		seconds = Integer.valueOf(timeString.substring(idx, timeString
				.length()));

		return (60 * minutes) + seconds;
	}

}
