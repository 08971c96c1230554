/*
 * Holds the four transmission counters that PrefStore loads and saves under tx.* keys.
 */
package com.tm.prefs;

public class TxCounters {
	public int number = 0;
	public int failed = 0;
	public int success = 0;
	public int dropped = 0;
}
