/*
 * Builds the URL of a device status page from a host name, and checks whether a MAC address string
 * falls inside one of a fixed set of numeric ranges.
 */
package com.tm.speedtest;

public class IadStatusChecker {
	/**
	 * Each index pairs a lower bound with the upper bound at the same index, and both ends are
	 * inclusive, so the two arrays must keep the same length and order.
	 */
	private static final long[] lowerBounds = new long[] { 150458073088L, 151892256620544L, 163045749817344L,
			88503656382464L, 164500602880L };
	private static final long[] upperBounds = new long[] { 150474850303L, 151892273397759L, 163045766594559L,
			88503673159679L, 164517380095L };

	public static String buildStatusUrl(String agentHost) {
		return "http://" + agentHost + "/iad_status.stm";
	}

	public static boolean isMatchingMac(String mac) {
		return matchesRange(mac);
	}

	private static boolean matchesRange(String mac) {
		boolean rangeMatch = false;
		if (mac != null) {
			mac = mac.trim();
			mac = mac.replace(":", "");
			// Only 12 hex digits are accepted once the colons are removed, so "00:1A:2B:3C:4D:5E"
			// becomes "001A2B3C4D5E"; dashes or a non-hex digit fail the length check or the
			// parse, and the result is false.
			if (mac.length() == 12) {
				long macNo;
				try {
					macNo = Long.parseLong(mac, 16);
				} catch (Exception e) {
					return rangeMatch;
				}
				for (int i = 0; i < lowerBounds.length; i++) {
					if ((macNo >= lowerBounds[i]) && (upperBounds[i] >= macNo)) {
						rangeMatch = true;
						break;
					}
				}
			}
		}
		return rangeMatch;
	}
}
