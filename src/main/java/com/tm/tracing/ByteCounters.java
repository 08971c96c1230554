package com.tm.tracing;

/**
 * Holds four byte counter values.
 * 
 */
public class ByteCounters
{

	
	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
	public long rxBytes;
	/**
	 * All four fields are public and stay at 0 until assigned.
	 */
	public long txBytes;
	public long rxTotal;
	public long txTotal;

}
