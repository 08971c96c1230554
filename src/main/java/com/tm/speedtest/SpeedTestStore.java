package com.tm.speedtest;

import com.tm.monitoring.CoreMediator;

/**
 * The speed-test history, kept in DataHelper's Speedtest table.
 */
public final class SpeedTestStore {

	private SpeedTestStore() {
	}

	public static void save(SpeedTestHistoryEntry entry) {
		CoreMediator.getDataHelper().saveSpeedtest(entry);
	}

	/**
	 * Entries with an id above minId; 0 gives all of them.
	 */
	public static SpeedTestHistoryEntry[] getEntries(int minId) {
		return CoreMediator.getDataHelper().loadSpeedtests(minId);
	}

	/**
	 * Removes every row with the entry's time.
	 */
	public static void deleteEntry(SpeedTestHistoryEntry entry) {
		CoreMediator.getDataHelper().deleteSpeedtestEntry(entry);
	}

	public static void clearResults() {
		CoreMediator.getDataHelper().deleteSpeedtests();
	}
}
