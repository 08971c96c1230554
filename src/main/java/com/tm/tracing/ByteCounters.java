package com.tm.tracing;

/**
 * Holds an app's mobile and Wi-Fi byte counters.
 * 
 */
public class ByteCounters
{

	
	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
	public long wifiRx;
	/**
	 * All four fields are public and stay at 0 until assigned.
	 */
	public long wifiTx;
	public long mobileRx;
	public long mobileTx;

}
