/*
 * Reduces a Wi-Fi SSID to what may be reported: surrounding quotes are stripped, an SSID missing
 * from the configured enabled list becomes empty, and a kept SSID is replaced by the configured
 * mask when one is set. Null or empty input returns an empty string without reading the config.
 */
package com.tm.wifi;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;

public class SsidFilter {

	public static String filterSsid(String ssid) {

		String result = "";
		if (ssid != null && ssid.length() >= 1) {

			// Removes the starting and ending quotes from the SSID
			ssid = stripQuotes(ssid);

			final CoreConfig config = CoreMediator.getConfig();
			String[] enabledSsids = config.getEnabledSsids();

			// With no enabled list every SSID is suppressed.
			if (enabledSsids == null || enabledSsids.length <= 0) {
				ssid = "";
			} else {
				boolean found = false;
				for (String enabledSsid : enabledSsids) {
					if (enabledSsid.equals(ssid)) {
						found = true;
						break;
					}
				}
				// If not found in the list
				if (found==false) {
					ssid = "";
				}
			}

			// content mask
			String mask = config.getSsidMask();

			// Only kept SSIDs are masked, so a suppressed one stays empty rather than showing the
			// mask.
			if (mask != null && mask.length() > 0 && ssid.length() > 0) {
				ssid = mask;
			}

			result = ssid;
		}
		return result;
	}

	/**
	 * Each end loses at most one quote; a lone quote becomes empty, because the first check strips
	 * it and the second sees nothing left.
	 */
	private static String stripQuotes(String ssid) {
		if (ssid.startsWith("\"")) {
			ssid = ssid.substring(1, ssid.length());
		}
		if (ssid.endsWith("\"")) {
			ssid = ssid.substring(0, ssid.length() - 1);
		}
		return ssid;
	}

}
