package com.tm.bgtraffic;

/**
 * Bytes received and sent in one hour on one cell.
 */
public class TrafficTotals
{
	public long bytesIn = 0;
	public long bytesOut = 0;

	/**
	 * Compares the sums of both directions.
	 */
	public boolean isLargerThan(TrafficTotals other)
	{
		return other == null || (bytesIn + bytesOut) > (other.bytesIn + other.bytesOut);
	}
}
