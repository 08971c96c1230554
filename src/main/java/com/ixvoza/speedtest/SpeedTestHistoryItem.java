/*
 * Wraps one stored speed test result together with the selection flag that the history adapter
 * reads and writes in edit mode. The result itself is only exposed for reading.
 */
package com.ixvoza.speedtest;

import com.tm.speedtest.SpeedTestHistoryEntry;

public class SpeedTestHistoryItem {
	private SpeedTestHistoryEntry speedTestResult;
	private boolean selected = false;
	private boolean flagged = false;

	public SpeedTestHistoryItem(SpeedTestHistoryEntry speedTestResult) {
		this.speedTestResult = speedTestResult;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public SpeedTestHistoryEntry getSpeedTestResult() {
		return speedTestResult;
	}

}
