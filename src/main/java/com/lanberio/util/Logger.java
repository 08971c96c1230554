/*
 * Logging facade in which every method does nothing. The level methods always return 0, and the
 * shorter overloads chain down to empty bodies.
 */
package com.lanberio.util;

import java.util.List;

public final class Logger
{
	public static int verbose(String tag, String msg)
	{
		return 0;
	}

	public static int debug(String tag, String msg)
	{
		return 0;
	}

	public static int info(String tag, String msg)
	{
		return 0;
	}

	public static int warning(String tag, String msg)
	{
		return 0;
	}

	public static int error(String tag, String msg)
	{
		return 0;
	}

	public static void logException(String tag, Exception e)
	{
		logException(tag, e, null);
	}

	public static void logException(String tag, Exception e, String message)
	{
		logException(tag, e, message, false);
	}

	public static void logException(String tag, Exception e, String message, boolean isInfo)
	{
	}

	/**
	 * Supplies a fixed log directory, then delegates to the four-argument overload, which is
	 * empty.
	 */
	public static void logToFile(String filename, String msg, List<String[]> lines)
	{
		logToFile("/radioopt_log/", filename, msg, lines);
	}

	public static void logToFile(String logDir, String filename, String msg, List<String[]> lines)
	{
	}

}
