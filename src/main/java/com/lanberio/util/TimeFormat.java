package com.lanberio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Readable timestamps for logs and CSV files.
 */
public final class TimeFormat
{
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * @param timestamp milliseconds since the epoch
	 * @return the local date and time, e.g. "2016-03-18 14:05:09.120"
	 */
	public static String format(long timestamp)
	{
		// SimpleDateFormat is not thread safe, so each call gets its own.
		return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(timestamp));
	}
}
