package com.lanberio.util;

/**
 * Time source, so collectors can be driven by another clock than the system's.
 */
public interface IClock
{
	/**
	 * @return wall-clock time in milliseconds since the epoch
	 */
	long currentTimeMillis();

	/**
	 * @return milliseconds since boot, including deep sleep
	 */
	long elapsedRealtime();
}
