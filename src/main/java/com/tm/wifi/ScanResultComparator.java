package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * BSSID comparison by signal strength
 */
public class ScanResultComparator implements Comparator {

	/**
	 * Arguments that are not ScanResult throw ClassCastException.
	 */
	@Override
	public int compare(Object object1, Object object2) {
		return compareLevels((android.net.wifi.ScanResult) object1, (android.net.wifi.ScanResult) object2);
	}

	/**
	 * Compare BSSID entries by level
	 * 
	 * @param scanEntry1
	 *            Scan entry
	 * @param scanEntry2
	 *            Scan entry
	 * @return Comparison result
	 */
	public int compareLevels(ScanResult scanEntry1, ScanResult scanEntry2) {
		// A higher level sorts first. A null first argument counts as smaller, so nulls move to
		// the front.
		if (scanEntry1 == null) {
			return -1;
		} else if (scanEntry2 == null) {
			return 1;
		} else if (scanEntry2.level > scanEntry1.level) {
			return 1;
		} else if (scanEntry2.level < scanEntry1.level) {
			return -1;
		} else {
			return 0;
		}
	}

}
