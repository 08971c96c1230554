package com.tm.loctraffic;

import com.tm.android.DeviceServices;
import com.tm.monitoring.CoreMediator;
import com.tm.tracing.TrafficCounts;
import com.lanberio.util.DataHelper;
import com.lanberio.util.IClock;
import com.lanberio.util.IDBSerialization;
import com.lanberio.util.Logger;

import java.util.EnumMap;
import java.util.TreeMap;

/**
 * Daily traffic per place, one DailyTraceStore each. Traffic is booked on ROAMING while the phone
 * roams and on SPENT_OUT otherwise. The stores are saved through DatabaseSerializer and restored
 * from the TotalTraffic table.
 */
public class LocationTrafficMediator implements IDBSerialization
{
	public enum Place
	{
		SPENT_OUT, HOME, WORK, ROAMING
	}

	private final EnumMap<Place, DailyTraceStore> stores = new EnumMap<Place, DailyTraceStore>(Place.class);
	private final IClock clock = DeviceServices.getClock();

	public LocationTrafficMediator()
	{
		for (Place place : Place.values())
		{
			stores.put(place, new DailyTraceStore());
		}
	}

	/**
	 * Books traffic on today's entry of the current place.
	 */
	public synchronized void addTraffic(TrafficCounts counts)
	{
		Place place = CoreMediator.isRoaming() ? Place.ROAMING : Place.SPENT_OUT;
		stores.get(place).addTrace(clock.currentTimeMillis(), counts);
	}

	/**
	 * @return the daily traffic of the place between both times, keyed by the start of each day
	 */
	public synchronized TreeMap<Long, TrafficCounts> getTraffic(Place place, long startTime, long endTime)
	{
		return stores.get(place).getRecords(startTime, endTime);
	}

	/**
	 * Load failures are logged, not thrown.
	 */
	public synchronized void restoreFromDatabase(DataHelper dataHelper)
	{
		try
		{
			for (Place place : Place.values())
			{
				dataHelper.loadPlaceTraffic(stores.get(place).dailyRecords, place);
			}
		}
		catch (Exception e)
		{
			Logger.logException("RO.LocationTraffic", e, "restore from database: LocationTrafficMediator");
		}
	}

	@Override
	public synchronized boolean isReady()
	{
		for (DailyTraceStore store : stores.values())
		{
			store.takeSnapshot(clock);
		}
		return true;
	}

	@Override
	public synchronized void serialize(DataHelper dataHelper)
	{
		for (Place place : Place.values())
		{
			stores.get(place).flushSnapshot(dataHelper, place);
		}
	}

	@Override
	public synchronized void cancel()
	{
		for (DailyTraceStore store : stores.values())
		{
			store.clearSnapshot();
		}
	}
}
