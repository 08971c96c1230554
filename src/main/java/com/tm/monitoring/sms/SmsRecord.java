package com.tm.monitoring.sms;

/**
 * SMS counters of one direction, per place, summed across days with add.
 */
public class SmsRecord {
	long count = 0;
	long homeCount = 0;
	long workCount = 0;
	long roamingCount = 0;

	/**
	 * All messages, wherever they were sent or received.
	 */
	public long getTotal() {
		return count;
	}

	public long getRoaming() {
		return roamingCount;
	}

	/**
	 * All messages less the roaming ones. For example, 10 messages with 3 in roaming gives 7.
	 */
	public long getNonRoaming() {
		return count - roamingCount;
	}

	public long getHome() {
		return homeCount;
	}

	public long getWork() {
		return workCount;
	}

	/**
	 * Adds each counter field by field. other must not be null.
	 */
	public void add(SmsRecord other) {
		count += other.count;
		homeCount += other.homeCount;
		workCount += other.workCount;
		roamingCount += other.roamingCount;
	}
}
