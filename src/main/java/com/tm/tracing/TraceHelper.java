package com.tm.tracing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.tm.limits.Limit.Scope;
import com.tm.limits.TrafficLimit.TrafficConnection;
import com.tm.limits.TrafficLimit.TrafficDirection;
import com.tm.loctraffic.LocationTrafficMediator;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.lanberio.util.RODataRequest;
import com.lanberio.util.TaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The TraceHelper provides support for the client applications of this SDK. The
 * client application can fetch the aggregated traffic history data for
 * specific time periods and can also get per application traffic history data
 * for specific time periods. The results are returned using the
 * AppDataRequestStateListener and TotalTrafficRequestStateListener interfaces.
 * The history information is gathered asynchronously. The onStart() method of
 * the listener classes is executed in the UI thread before processing, and
 * onResult() is executed in the UI thread after processing.
 * 
 */
public final class TraceHelper
{
    private final static String logTag = "RO." + TraceHelper.class.getSimpleName();


    /**
     * requests traffic history data for every application
     */
    public synchronized RODataRequest requestAppData(final AppDataRequestStateListener stateListener, long start, long end)
    {
        // Each call builds and starts its own task, so separate requests share no state;
        // synchronized only covers building and starting it. The listener may be null, in which
        // case the task runs without callbacks.
        final AsyncTask<Object, Void, List<AppTrafficEntry>> task = new AsyncTask<Object, Void, List<AppTrafficEntry>>()
        {
            AppDataRequestStateListener listener = stateListener;
            long from = start;
            long to = end;


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
			 */
            protected List<AppTrafficEntry> doInBackground(Object... params)
            {
            	// hint: return from this method will be passed as parameter to onPostExecute()
            	return collect(params);
            }


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
            protected void onPostExecute(List<AppTrafficEntry> result)
            {
            	deliver(result);
            }


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
            protected void onPreExecute()
            {
                super.onPreExecute();
                if (listener != null)
                {
                    listener.onStart();
                }
            }


        	/**
        	 * collects traffic data
        	 * 
        	 * @param params any input values
        	 */
            protected List<AppTrafficEntry> collect(Object... params)
            {
                // The result is never null: with no monitor or no application traces, an empty
                // list is delivered.
                List<AppTrafficEntry> data = new ArrayList<AppTrafficEntry>();
                Context ctx = CoreMediator.getContext();
                Monitor monitor = CoreMediator.getMonitor();
                TrafficCounts foregroundCounts;
				AppTrafficEntry entry;
                List<UidTrace> applicationTraces;
                AppTrafficEntry sysTraffic;

				// check for monitor
                if (monitor != null)
                {
                	// get the measured total traffic of the period
                    foregroundCounts = new TrafficCounts();
    				// If no total traffic is available, the counts stay at zero, so
    				// addWithSnapshot keeps the built entry for any non-negative total.
    				TotalTraffic totalTraffic = CoreMediator.getInstance().getTotalTraffic();
                    if (totalTraffic != null)
                    {
                    	// Daily traffic is updated before the period is read from it.
                    	totalTraffic.updateDailyTraffic();
                        foregroundCounts = totalTraffic.getTrafficBetween(from, to);
                    }

    				// now copy the application traffic information
                    applicationTraces = monitor.getTrace().getTraceList();
                    if (applicationTraces != null && !applicationTraces.isEmpty())
                    {
                    	for (UidTrace appTrace : applicationTraces)
                    	{
                    		entry = appTrace.buildPeriodTrace(from, to, ctx);
                    		// Uid 1 goes through addWithSnapshot, uid 2 is left out entirely, and
                    		// every other uid is added exactly as built.
                    		if (appTrace.getUid() == 1)
                    		{
                    			// replace foreground traffic by the values we have measured
                    			addWithSnapshot(data, foregroundCounts, entry);
                    		}
                    		else if (appTrace.getUid() != 2)
                    		{
                    			// add every other application than the 2 special cases
                    			data.add(entry);
                    		}
                    	}

                    	// now that all entries are added, calculate the remaining system traffic
						sysTraffic = buildSystemEntry(data);
						// This must run after the loop, because the system entry is derived from
						// everything already in the list. It is null when no entry of type 1 was
						// added.
						if (sysTraffic != null)
						{
							data.add(sysTraffic);
						}
                    }
                }

				return data;
            }


			// Derives a "System Traffic" entry (type 6, not visible) from the type-1 entry and the
			// sum of all other entries, per channel and direction. For example, type-1 mobile rx
			// of 100 with the others summing to 30 gives 70. Math.abs makes the result positive
			// either way, so others summing to 130 also give 30. If several type-1 entries exist,
			// the last one is used.
			private AppTrafficEntry buildSystemEntry(final List<AppTrafficEntry> data)
			{
                AppTrafficEntry foregroundEntry = null;
                long fgMobileRXSum, fgMobileTXSum;
                long fgOtherRXSum, fgOtherTXSum;
				AppTrafficEntry sysTraffic;

				// sum up all entries except the foreground entry (type 1),
				// which is remembered instead
                fgMobileRXSum = fgMobileTXSum = 0l;
                fgOtherRXSum = fgOtherTXSum = 0l;
                if (!data.isEmpty())
                {
					for (AppTrafficEntry entry : data)
					{
                		if (entry.getType() != 1)
                		{
	                		fgMobileRXSum += entry.getMobileRx();
	                		fgMobileTXSum += entry.getMobileTx();
	                		fgOtherRXSum += entry.getWifiRx();
	                		fgOtherTXSum += entry.getWifiTx();
                		}
                		else
                		{
	                		foregroundEntry = entry;
                		}
					}
                }

                // calculate the remaining "system traffic" as offset
                // to the sums summed up before.
                if (foregroundEntry != null)
                {
            		sysTraffic = new AppTrafficEntry(6, false, new TraceOwner("System Traffic"));
                    sysTraffic.addMobileRx(Math.abs(foregroundEntry.getMobileRx() - fgMobileRXSum));
                    sysTraffic.addMobileTx(Math.abs(foregroundEntry.getMobileTx() - fgMobileTXSum));
                    sysTraffic.addWifiRx(Math.abs(foregroundEntry.getWifiRx() - fgOtherRXSum));
                    sysTraffic.addWifiTx(Math.abs(foregroundEntry.getWifiTx() - fgOtherTXSum));
                }
                else
                {
                	sysTraffic = null;
                }

                return sysTraffic;
			}


			// Uses the measured counts instead of the entry when the sum of all four measured
			// values exceeds the entry's mobile plus wifi total. For example, measured 10+5+20+5 =
			// 40 against an entry total of 30 adds a new entry with mobile 10/5 and wifi 20/5. The
			// new entry keeps the type, visibility and owner, and the original entry is left
			// unchanged.
			private void addWithSnapshot(final List<AppTrafficEntry> data, final TrafficCounts counts, final AppTrafficEntry entry)
			{
				// create a snapshot
				long total = counts.mobileRx + counts.mobileTx + counts.otherRx + counts.otherTx;
				long hiddenTotal = entry.getMobileTotal() + entry.getWifiTotal();

				// in case the measured traffic is larger than the traffic of the
				// entry, the measured values replace the entry's values
				if (total > hiddenTotal)
				{
                    AppTrafficEntry newEntry = new AppTrafficEntry(entry.getType(), entry.isVisible(), entry.getOwner());

                    newEntry.addMobileRx(counts.mobileRx);
                    newEntry.addMobileTx(counts.mobileTx);
                    newEntry.addWifiRx(counts.otherRx);
                    newEntry.addWifiTx(counts.otherTx);
                    data.add(newEntry);
				}
				else
				{
					data.add(entry);
				}
			}


			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
            protected void deliver(List<AppTrafficEntry> result)
            {
                super.onPostExecute(result);
                if (listener != null)
                {
                    listener.onResult(result);
                }
            }

        };


		// serial execution on old platforms, thread pool otherwise
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) 
		{
			task.execute();
		} 
		else 
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Returns at once; the result arrives later through the listener.
		return new TaskRequest(task);
    }


    /**
     * interface TotalTrafficRequestStateListener<br>
     * <br>
     */
    public interface TotalTrafficRequestStateListener
    {
    	/**
         * is called when processing is started
         */
        void onStart();

        /**
         * is called when processing has finished.
         * @param totalTrafficList
         */
        void onResult(List<TrafficBucket> totalTrafficList);
    }


    /**
     * interface AppDataRequestStateListener<br>
     * <br>
     */
    public interface AppDataRequestStateListener
    {
    	/**
         * is called when processing is started
         */
        void onStart();

        /**
         * is called when processing has finished.
         * @param appTrafficList
         */
        void onResult(List<AppTrafficEntry> appTrafficList);
    }


    /**
     * requests total traffic (mobile or wifi) traffic data, aggregated for one day
     */
    public synchronized RODataRequest requestTotalTraffic(final TotalTrafficRequestStateListener stateListener, long startPeriod, long endPeriod)
    {
        // Same task pattern as requestAppData. It builds one bucket per day key of the daily total
        // traffic between startPeriod and endPeriod.
        final AsyncTask<Object, Void, List<TrafficBucket>> task = new AsyncTask<Object, Void, List<TrafficBucket>>()
        {
            TotalTrafficRequestStateListener listener = stateListener;
            long from = startPeriod;
            long to = endPeriod;


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
			 */
            protected List<TrafficBucket> doInBackground(Object... params)
            {
            	// hint: return from this method will be passed as parameter to onPostExecute()
            	return collect(params);
            }


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
            protected void onPostExecute(List<TrafficBucket> result)
            {
            	deliver(result);
            }


			@Override
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
            protected void onPreExecute()
            {
                super.onPreExecute();
                if (listener != null)
                {
                    listener.onStart();
                }
            }


        	/**
        	 * collects traffic data
        	 * 
        	 * @param params any input values
        	 */
            protected List<TrafficBucket> collect(Object... params)
            {
                TrafficBucket bucket;
                List<TrafficBucket> data = new ArrayList<TrafficBucket>();

				// check for monitor
                if (CoreMediator.getMonitor() != null)
                {
        			// Traffic is refreshed before the total traffic is fetched, and daily traffic
        			// is updated before it is queried.
        			CoreMediator.getInstance().refreshTraffic();

        			TotalTraffic totalTraffic = CoreMediator.getInstance().getTotalTraffic();
        			if (totalTraffic != null)
        			{
	        			totalTraffic.updateDailyTraffic();
	                    TreeMap<Long, TrafficCounts> trafficList = totalTraffic.getDailyTrafficBetween(from, to);
	                    TreeMap<Long, TrafficCounts> roamingTrafficList = null;
	                    TreeMap<Long, TrafficCounts> workTrafficList = null;
	                    TreeMap<Long, TrafficCounts> homeTrafficList = null;
	                    TreeMap<Long, TrafficCounts> spentOutTrafficList = null;

	        			LocationTrafficMediator locTraffic = CoreMediator.getInstance().getLocationMediator();
	                    // Without location traffic, the location fields of every bucket keep their
	                    // default empty counts.
	                    if (locTraffic != null)
	                    {
	                        roamingTrafficList = locTraffic.getTraffic(LocationTrafficMediator.Place.ROAMING, from, to);
	                        workTrafficList = locTraffic.getTraffic(LocationTrafficMediator.Place.WORK, from, to);
	                        homeTrafficList = locTraffic.getTraffic(LocationTrafficMediator.Place.HOME, from, to);
	                        spentOutTrafficList = locTraffic.getTraffic(LocationTrafficMediator.Place.SPENT_OUT, from, to);
	                    }

	                    // now copy the data
	                    for (Map.Entry<Long, TrafficCounts> item : trafficList.entrySet()) 
	                    {
	                    	// each data value is "wrapped" in a bucket
	                    	bucket = new TrafficBucket();
	                    	// The day key is also the lookup key into the location maps, so those
	                    	// maps must use the same keys.
	                    	bucket.firstTime = item.getKey();
	                    	bucket.total = item.getValue();

		                    if (roamingTrafficList != null && roamingTrafficList.get(bucket.firstTime) != null)
		                    {
		                    	// A day missing from a location map keeps the default empty counts.
		                    	bucket.roamingTotal = roamingTrafficList.get(bucket.firstTime);
		                    }
		                    if (workTrafficList != null && workTrafficList.get(bucket.firstTime) != null)
		                    {
		                    	bucket.workTotal = workTrafficList.get(bucket.firstTime);
		                    }
		                    if (homeTrafficList != null && homeTrafficList.get(bucket.firstTime) != null)
		                    {
		                    	bucket.homeTotal = homeTrafficList.get(bucket.firstTime);
		                    }
		                    if (spentOutTrafficList != null && spentOutTrafficList.get(bucket.firstTime) != null)
		                    {
		                    	bucket.spentOutTotal = spentOutTrafficList.get(bucket.firstTime);
		                    }

		                    // Non-roaming is the total minus roaming: a total of 100 with roaming
		                    // 30 gives 70. It is copied first and then reduced, because
		                    // nonRoamingTotal starts empty.
		                    bucket.nonRoamingTotal.copyFrom(bucket.total);
		                    bucket.nonRoamingTotal.subtract(bucket.roamingTotal);
		                    data.add(bucket);
	                    }
        			}
                }

				// The list is empty when there is no monitor or no total traffic.
				return data;
            }


			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
            protected void deliver(List<TrafficBucket> result)
            {
                super.onPostExecute(result);
                if (listener != null)
                {
                    listener.onResult(result);
                }
            }

        };


		// serial execution on old platforms, thread pool otherwise
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) 
		{
			task.execute();
		} 
		else 
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return new TaskRequest(task);
    }


    /**
     * extracts a given set of traffic (Total, Roaming, nonRoaming,
     * etc.) from the traffic bucket.
     *  
     * @param bucket
     * @param scope
     */
    public TrafficCounts selectTraffic(TrafficBucket bucket, Scope scope)
    {
    	TrafficCounts trafficCounts = new TrafficCounts();


        // extract the matching type of traffic counts first
    	switch (scope)
    	{
			case TOTAL:
			{
				trafficCounts = bucket.getTotal();
				break;
			}

	    	case ROAMING:
			{
				trafficCounts = bucket.getRoamingTotal();
				break;
			}

	    	case NON_ROAMING:
			{
				trafficCounts = bucket.getNonRoamingTotal();
				break;
			}

	    	case HOME:
			{
				trafficCounts = bucket.getHomeTotal();
				break;
			}

	    	case WORK:
			{
				trafficCounts = bucket.getWorkTotal();
				break;
			}

	    	default:
			{
				trafficCounts = bucket.getTotal();
				break;
			}

    	}


		return trafficCounts;
    }


	/**
	 * extracts a given set of traffic (rx, tx, sum, mobile, wifi, etc.)
	 * from the traffic data object.
	 *  
	 * @param counts      the traffic counts data bucket
	 * @param direction   input argument; extract TX or RX 
	 * @param connection  input argument; extract for mobile or wifi.
	 */
	public long getTrafficByDirection(TrafficCounts counts, TrafficDirection direction, TrafficConnection connection)
	{
		long bytes;


		// Any connection other than MOBILE reads the other (wifi) counts. Any direction other than
		// RX or TX, including null, returns rx plus tx. For example, mobileRx 300 and mobileTx 100
		// give 400 for MOBILE.
		if (direction == TrafficDirection.RX)
		{
	        if (connection == TrafficConnection.MOBILE) 
	        {
	        	bytes = counts.mobileRx;
	        }
	        else
	        {
		        bytes = counts.otherRx;
	        }
		}
		else if (direction == TrafficDirection.TX)
		{
	        if (connection == TrafficConnection.MOBILE) 
	        {
	        	bytes = counts.mobileTx;
	        }
	        else
	        {
		        bytes = counts.otherTx;
	        }
		}
		else
		{
	        if (connection == TrafficConnection.MOBILE) 
	        {
	        	bytes = counts.mobileRx + counts.mobileTx;
	        }
	        else
	        {
		        bytes = counts.otherRx + counts.otherTx;
	        }
		}

		return bytes;
	}


    /**
     * aggregates timed sets of total traffic between the given time window
     * (from <= time <= to).
     *  
     * @param list
     * @param from
     * @param to
     */
	public TrafficBucket aggregateBetween(List<TrafficBucket> list, long from, long to)
	{
		// Both bounds are inclusive and only each bucket's firstTime is tested, so a bucket
		// starting exactly at to is included in full. A null or empty list gives an empty bucket
		// with firstTime 0.
		TrafficBucket bucket = new TrafficBucket();


		if (list != null)
		{
			for (TrafficBucket current : list)
			{
				// in case the current bucket matches the time window, add it
				// (from <= current <= to)
				if ((current.firstTime >= from) && (current.firstTime <= to))
				{
					bucket.merge(current);
				}
			}
		}

		return bucket;
	}


    /**
     * Class TrafficBucket<br>
     * aggregates different traffic objects depending by their types
     */
    public class TrafficBucket 
    {
        /**
         * A firstTime of 0 means not yet set; merge fills it from the first merged bucket while it
         * is still 0.
         */
        long firstTime = 0;
        long lastTime = 0;
        /**
         * count starts at 1 and merge adds one per merged bucket, so a bucket that took three
         * merges reports 4.
         */
        long count = 1;

        /**
         * A fresh bucket holds non-null empty counts.
         */
        TrafficCounts total = new TrafficCounts();
        TrafficCounts roamingTotal = new TrafficCounts();
        TrafficCounts nonRoamingTotal = new TrafficCounts();
        TrafficCounts workTotal = new TrafficCounts();
        TrafficCounts homeTotal = new TrafficCounts();
        TrafficCounts spentOutTotal = new TrafficCounts();


        public TrafficCounts getTotal()
        {
            return total;
        }


        public TrafficCounts getRoamingTotal() 
        {
            return roamingTotal;
        }


        public TrafficCounts getNonRoamingTotal() 
        {
            return nonRoamingTotal;
        }


        public TrafficCounts getHomeTotal() 
        {
            return homeTotal;
        }


        public TrafficCounts getWorkTotal()
        {
            return workTotal;
        }


        /**
         * adds the traffic of the given bucket to this one
         * 
         * @param current
         */
        void merge(final TrafficBucket current)
        {
         	// Buckets are expected in time order: firstTime comes from the first merged bucket and
         	// lastTime from the last.
         	if (firstTime == 0)
            {
                firstTime = current.firstTime;
            }

            total.add(current.total);
            roamingTotal.add(current.roamingTotal);
            nonRoamingTotal.add(current.getNonRoamingTotal());
            workTotal.add(current.workTotal);
            homeTotal.add(current.homeTotal);
            spentOutTotal.add(current.spentOutTotal);
            lastTime = current.firstTime;
            count++;
        }

    }
}
