package com.lanberio.util;

import android.os.SystemClock;

/**
 * IClock backed by the system clocks.
 */
public class SystemClockWrapper implements IClock
{
	@Override
	public long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	@Override
	public long elapsedRealtime()
	{
		return SystemClock.elapsedRealtime();
	}
}
