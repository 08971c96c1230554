package com.ixvoza.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.NetworkTools;
import com.ixvoza.netperform.full.R;
import com.ixvoza.speedtest.SpeedTestActivity;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Static helpers shared by the screens: which screen is the main one, how the next screen is
 * opened, and how speeds, call times, data volumes and the app's name are shown.
 */
public class ActivityNavigator
{
	/** The placeholder the texts carry where the app's name belongs */
	private static final String APP_NAME_PLACEHOLDER = "AppName";

	/** Data volume units, each 1024 times the one before */
	private static final String[] VOLUME_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Returns the main screen, the speed test (tab 0).
	 * 
	 * @return the main activity's class
	 */
	public static Class<? extends Activity> getMainActivity()
	{
		return SpeedTestActivity.class;
	}

	/**
	 * Opens a screen that replaces the current task, as the permission screens do, so that they
	 * neither pile up nor lead back into each other.
	 * 
	 * @param from the screen being left
	 * @param to the intent of the next screen
	 */
	public static void navigate(Activity from, Intent to)
	{
		to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		from.startActivity(to);
		from.finish();
	}

	/**
	 * Opens a screen on top of the current one; Back returns to it.
	 * 
	 * @param from the screen opening the next one
	 * @param to the intent of the next screen
	 */
	public static void start(Activity from, Intent to)
	{
		from.startActivity(to);
	}

	/**
	 * Converts kbps to Mbps, e.g. 23460 gives 23.46.
	 */
	public static double convertSpeed(int kbps)
	{
		return kbps / 1000.0;
	}

	/**
	 * The unit of {@link #convertSpeed(int)}.
	 */
	public static String getSpeedUnit()
	{
		return CoreMediator.getContext().getString(R.string.vodafone_speedo_unit_mbps);
	}

	/**
	 * Puts the app's name in place of the "AppName" placeholder. Runs while layouts inflate, so it
	 * reads the name from the given context and not from the core.
	 * 
	 * @param text the text to show, not {@code null}
	 * @param ctx any context of the app
	 * @return the text with the app's name
	 */
	public static String localize(String text, Context ctx)
	{
		if (!text.contains(APP_NAME_PLACEHOLDER))
		{
			return text;
		}
		String appName = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
		return text.replace(APP_NAME_PLACEHOLDER, appName);
	}

	/**
	 * A screen title or label with the app's name in place of the placeholder.
	 */
	public static String resolveTitle(String title, Context ctx)
	{
		return localize(title, ctx);
	}

	/**
	 * A text block (the about text) with the app's name in place of the placeholder.
	 */
	public static CharSequence formatText(String text, Context ctx)
	{
		return localize(text, ctx);
	}

	/**
	 * Formats a call duration, e.g. 125 seconds gives "2:05 min".
	 * 
	 * @param seconds the duration in seconds
	 */
	public static String format(long seconds)
	{
		return String.format(Locale.getDefault(), "%d:%02d min", seconds / 60, seconds % 60);
	}

	/**
	 * Formats a data volume with one decimal in the largest unit that keeps it at 1 or more, e.g.
	 * 1536 bytes gives "1.5 KB".
	 * 
	 * @param bytes the volume in bytes
	 */
	public static String format(double bytes)
	{
		int unit = 0;
		while (bytes >= 1024 && unit < VOLUME_UNITS.length - 1)
		{
			bytes /= 1024;
			unit++;
		}
		return new DecimalFormat("##0.0").format(bytes) + " " + VOLUME_UNITS[unit];
	}

	/**
	 * A chart's data volume label, as {@link #format(double)}.
	 */
	public static String formatValue(double bytes)
	{
		return format(bytes);
	}

	/**
	 * A chart's call duration label, as {@link #format(long)}.
	 */
	public static String formatValue(long seconds)
	{
		return format(seconds);
	}

	/**
	 * Returns the screen size in pixels as {width, height}.
	 */
	public static int[] getScreenSize(Context ctx)
	{
		// The resolution reads "width#height", e.g. "1080#1920".
		String[] resolution = NetworkTools.getScreenResolution().split("#");
		return new int[] { Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1]) };
	}

	/**
	 * Returns the version name of the installed app.
	 */
	public static String getVersionInfo(Context ctx)
	{
		return CoreMediator.getVersionName();
	}

	/**
	 * The full build (package com.ixvoza.netperform.full) has the extended features, such as the
	 * apps' usage.
	 */
	public static boolean hasExtendedFeatures()
	{
		return CoreMediator.getContext().getPackageName().endsWith(".full");
	}
}
