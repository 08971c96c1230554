package com.lanberio.util;

import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tm.monitoring.CoreMediator;
import com.tm.signal.SignalInfo;

import java.util.Date;

/**
 * Writes the blocks that describe the device and its surroundings into messages and reports:
 * the message header (time, device, app), the environment of a test phase and a timed signal.
 */
public class SystemInfoWriter
{
	/**
	 * @param withDevice true adds the device block (manufacturer, model, Android version)
	 * @return "dt{time#zone}" and, with the device, "dev{...}"
	 */
	public static String buildHeaderMessage(boolean withDevice, Date timestamp)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("dt{").append(DateUtil.formatDate(timestamp)).append("}");
		if (withDevice)
		{
			sb.append("dev{").append(Build.MANUFACTURER).append("|").append(Build.MODEL).append("|")
					.append(Build.VERSION.SDK_INT).append("}");
		}
		return sb.toString();
	}

	/**
	 * The header followed by the app block (package, version name, version code).
	 */
	public static String buildFullMessage(boolean withDevice, Date timestamp)
	{
		StringBuilder sb = new StringBuilder(buildHeaderMessage(withDevice, timestamp));
		try
		{
			sb.append("app{").append(CoreMediator.getPackageName()).append("|").append(CoreMediator.getVersionName())
					.append("|").append(CoreMediator.getVersionCode()).append("}");
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		return sb.toString();
	}

	/**
	 * "tag{dt{...}cell{code}" then the timed signal, the location and the Wi-Fi connection, "}".
	 */
	public static void appendEnvironment(StringBuilder sb, String tag, SignalInfo signal, long signalTime,
			int cellLocationCode, Location location, WifiManager wifiManager)
	{
		sb.append(tag).append("{dt{").append(DateUtil.formatTimestamp(System.currentTimeMillis())).append("}");
		sb.append("cell{").append(cellLocationCode).append("}");
		if (signal != null)
		{
			appendSignalWithTime(sb, "sig", signal, signalTime, signal.getSignalLevel());
		}
		if (location != null)
		{
			sb.append("loc{").append(location.getLatitude()).append("|").append(location.getLongitude()).append("|")
					.append(location.getAccuracy()).append("|").append(location.getProvider()).append("}");
		}
		try
		{
			WifiInfo wifi = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
			if (wifi != null && wifi.getNetworkId() != -1)
			{
				sb.append("wifi{").append(wifi.getBSSID()).append("|").append(wifi.getRssi()).append("|")
						.append(wifi.getLinkSpeed()).append("}");
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
		sb.append("}");
	}

	/**
	 * "type{time|level}" followed by the signal's report.
	 */
	public static void appendSignalWithTime(StringBuilder sb, String type, SignalInfo signal, long timestamp, int level)
	{
		sb.append(type).append("{").append(ByteCipher.formatTime(timestamp, false)).append("|").append(level).append("}");
		sb.append(signal.toReportString());
	}
}
