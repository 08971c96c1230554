/*
 * Runs queued database writes on a background thread. Callers add ready IDBSerialization units,
 * then call start, which launches run on a thread held in a static field shared by all instances.
 * run writes each unit through the DataHelper, then reports the duration and success to the trace
 * manager and the activity log.
 */
package com.lanberio.util;

import java.util.ArrayList;
import java.util.List;

import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.PhoneActivityLog;
import com.tm.tracing.TrafficTraceManager;

public class DatabaseSerializer implements Runnable
{
	private final static String LOG_TAG = "RO.DBSerializer";

	private final DataHelper helper;

	private final TrafficTraceManager tracer;

	private final List<IDBSerialization> serializations;

	/**
	 * Static, so a serializer cannot start while one from any instance is still running.
	 */
	private static Thread workerThread = null;

	public DatabaseSerializer(DataHelper helper, TrafficTraceManager tracer)
	{
		this.helper = helper;
		this.tracer = tracer;
		this.serializations = new ArrayList<IDBSerialization>();
	}

	/**
	 * Units that are null or report not ready are refused and return false.
	 */
	public boolean add(IDBSerialization serializable)
	{
		boolean result = false;

		if (serializable != null && serializable.isReady())
		{
			serializations.add(serializable);
			result = true;
		}

		return result;
	}

	public boolean start()
	{
		boolean result = true;

		if (workerThread != null)
		{
			if (workerThread.isAlive())
			{
				Logger.error(LOG_TAG, "could not start serialization, Thread still active");

				// When refusing to start, every queued unit is cancelled and removed from the end
				// backwards, so none is left pending.
				for (int index = serializations.size() - 1; index >= 0; index--)
				{
					serializations.get(index).cancel();
					serializations.remove(index);
				}

				result = false;
			}
			else
			{
				workerThread = new Thread(this);
				workerThread.start();
				result = true;
			}
		}
		else
		{
			workerThread = new Thread(this);
			workerThread.start();
			result = true;
		}

		return result;
	}

	@Override
	public void run()
	{
		long startMillis = System.currentTimeMillis();
		long nanoTime = System.nanoTime();

		boolean success = true;

		if (this.helper == null || this.helper.isWritable() == false)
		{
			success = false;
			Logger.logException(LOG_TAG,
				new Exception("DataHelper null or not ready!"),
				"Cannot serialize to database.");
		}
		else
		{
			try
			{
				// One exception leaves the loop, so later units in the list are not written.
				for (IDBSerialization serialization : serializations)
				{
					serialization.serialize(this.helper);
				}
			}
			catch (Exception e)
			{
				success = false;
				CoreMediator.countException(e);
				Logger.logException(LOG_TAG, e);
			}
		}

		// Nanoseconds divided by 1E06 and truncated, so 2,500,000 ns records 2 ms.
		int duration_ms = (int) ((System.nanoTime() - nanoTime) / 1E06);
		this.tracer.recordStore(duration_ms, success);

		// A second, wall-clock duration is taken for the activity log's state code.
		long duration_ms2 = System.currentTimeMillis() - startMillis;
		PhoneActivityLog roal = CoreMediator.getActivityLog();
		roal.recordTimestamp(startMillis);
		roal.setStateCode((int) duration_ms2);
		if (!success)
		{
			roal.countFailure();
		}
	}
}
