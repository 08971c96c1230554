package com.tm.limits;

import com.tm.limits.CallLimit.CallDirection;
import com.tm.limits.Limit.Period;
import com.tm.limits.Limit.Scope;
import com.tm.limits.SmsLimit.SmsDirection;
import com.tm.limits.TrafficLimit.TrafficConnection;
import com.tm.limits.TrafficLimit.TrafficDirection;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.calls.CallStats;
import com.tm.monitoring.calls.CallHelper;
import com.tm.monitoring.calls.CallHelper.CallStatsBucket;
import com.tm.monitoring.sms.SMSHelper;
import com.tm.monitoring.sms.SMSHelper.SmsStats;
import com.tm.monitoring.sms.SmsRecord;
import com.tm.tracing.TraceHelper;
import com.tm.tracing.TraceHelper.TrafficBucket;
import com.tm.tracing.TrafficCounts;
import com.lanberio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the stored traffic, call and sms limits against the current usage.
 */
public class LimitMonitor
{
    /**
     * List with current traffic limits.
     */
    private List<TrafficLimit> trafficLimits;

    /**
     * List with current sms limits.
     */
    private List<SmsLimit> smsLimits;

    /**
     * List with current call limits.
     */
    private List<CallLimit> callLimits;

    /**
     * Timestamp when the sms limits were checked last.
     */
    private long lastSmsCheck = 0;

    /**
     * Timestamp when the call limits were checked last.
     */
    private long lastCallCheck = 0;

    /**
     * Timestamp when the traffic limits were checked last.
     */
    private long lastTrafficCheck = 0;

    /**
     * helper class used to load/save limits
     */
    private LimitStorage storage;

    /**
     * Constructor
     */
    public LimitMonitor()
    {
        // The lists start empty, so a check before loadLimits makes no stats request instead of
        // failing on null.
        trafficLimits = new ArrayList<TrafficLimit>();
        smsLimits = new ArrayList<SmsLimit>();
        callLimits = new ArrayList<CallLimit>();
        storage = new LimitStorage();
    }

    /**
     * loads the stored limits
     */
    public void loadLimits()
    {
        // Replaces the lists with new instances, so lists returned earlier by the getters are no
        // longer watched. The storage never returns null.
        trafficLimits = storage.loadTrafficLimits();
        callLimits = storage.loadCallLimits();
        smsLimits = storage.loadSmsLimits();
    }

    /**
     * checks all limits whose check is due
     */
    public void checkAllLimits()
    {
        // Each kind of limit has its own 30 second throttle, so one call may check none, some or
        // all of them.
        checkTrafficLimitsIfDue();
        checkCallLimitsIfDue();
        checkSmsLimitsIfDue();
    }

    /**
     * Updates sms usage and checks warn/limit states for all enabled sms limits.
     * The limits are only checked if they were not checked for more than 30 seconds.
     */
    public void checkSmsLimitsIfDue()
    {
        long now = System.currentTimeMillis();

        // The timestamp starts at 0, so the first call always queries. Math.abs also lets a clock
        // moved back by more than 30 seconds trigger a check, instead of blocking until the clock
        // catches up.
        if (Math.abs(now - lastSmsCheck) > 30000L)
        {
            querySmsLimits();

            // Set once the request has been issued, whether or not onFinished has run yet.
            lastSmsCheck = now;
        }
    }

    /**
     * checks all sms limits
     */
    public void querySmsLimits()
    {
        // With no sms limits, no request is made, but the caller still advances the timestamp.
        if (!smsLimits.isEmpty()) //check if there are any sms limits
        {
            final SMSHelper smsHelper = new SMSHelper();

            SMSHelper.SMSCounterRequestStateListener listener = new SMSHelper.SMSCounterRequestStateListener()
            {
                @Override
            	public void onStarted()
                {
            	
                }

                @Override
				public void onFinished(final List<SmsStats> list)
                {
                    // Set if any period rolled over or any flag changed. Only then is the whole
                    // list written back.
                    boolean store = false;

                    for (SmsLimit limit : smsLimits)
                    {
                        if (limit != null && limit.getPeriod() != Period.DISABLED)
                        {
                            // Renew first so that start and end time below already describe the
                            // current period.
                            store |= renewPeriod(limit);

                            SmsDirection dir = limit.getDirection();
                            Scope scope = limit.getScope();
                            
                            // Only the stats inside this limit's own period count, even though 40
                            // days were fetched.
                            final SmsStats result = smsHelper.aggregateStats(list, limit.getStartTime(), limit.getEndTime());

                            SmsRecord countRec = smsHelper.selectCounters(result, dir);
                            long l = smsHelper.selectCounterValue(countRec, scope);

                            // The warning is updated before the limit. Both can change in one pass
                            // and send both callbacks.
                            store |= updateWarningReached(limit, l, limit.getLimit());
                            store |= updateLimitReached(limit, l, limit.getLimit());
                        }
                    }

                    if (store)
                    {
                        storage.saveSmsLimits(smsLimits);
                    }
                }
            };

            // The window ends at the end of today and spans 40 days, which covers a current MONTH
            // or WEEK period.
            long endTime = DateUtil.endOfDay(System.currentTimeMillis());

            // Fetching sms statistics for the last 40 days.
            smsHelper.requestSmsStats(listener, endTime - (40 * DateUtil.MILLIS_PER_DAY), endTime);
        }
    }
    
    /**
     * Updates call usage and checks warn/limit states for all enabled call limits.
     * The limits are only checked if they were not checked for more than 30 seconds.
     */
    public void checkCallLimitsIfDue()
    {
        long now = System.currentTimeMillis();

        if (Math.abs(now - lastCallCheck) > 30000L)
        {
            queryCallLimits();

            lastCallCheck = now;
        }
    }
    
    /**
     * Checks all call limits
     */
    public void queryCallLimits()
    {
    	if (!callLimits.isEmpty()) //check if there are any call limits
    	{
	    	final CallHelper callHelper = new CallHelper();
	    	
	        CallHelper.CallCounterRequestStateListener listener = new CallHelper.CallCounterRequestStateListener()
	        {
	            @Override
	            public void onStarted()
	            {
	
	            }
	
	            @Override
				public void onFinished(List<CallStatsBucket> list)
	            {
	                boolean store = false;
	
	                for (CallLimit limit : callLimits)
	                {
	                    if (limit != null && limit.getPeriod() != Period.DISABLED)
	                    {
	                        store |= renewPeriod(limit);
	
	                        CallDirection dir = limit.getDirection();
	                        Scope scope = limit.getScope();
	
	                        CallStatsBucket result = callHelper.aggregateStats(list, limit.getStartTime(), limit.getEndTime());
	                        CallStats countRec = callHelper.selectCounters(result, dir);
	                        long l = callHelper.selectCounterValue(countRec, scope);
	
	                         // convert seconds to minutes
	                        store |= updateWarningReached(limit, (l / 60), limit.getLimit());
	                        store |= updateLimitReached(limit, (l / 60), limit.getLimit());
	                    }
	                }
	
	                if (store)
	                {
	                    storage.saveCallLimits(callLimits);
	                }	
	            }
	        };

	        long endTime = DateUtil.endOfDay(System.currentTimeMillis());

	        // Fetching call statistics for the last 40 days.
	        callHelper.requestCallStats(listener, endTime - (40 * DateUtil.MILLIS_PER_DAY), endTime, callLimits.get(0).getDurationRounding());
    	} 
    }

     /**
     * Updates traffic usage and checks warn/limit states for all enabled traffic limits.
     * The limits are only checked if they were not checked for more than 30 seconds.
     */
    public void checkTrafficLimitsIfDue()
    {
        long now = System.currentTimeMillis();

        if (Math.abs(now - lastTrafficCheck) > 30000L)
        {
            queryTrafficLimits();

            lastTrafficCheck = now;
        }
    }

    /**
     * checks all traffic limites
     */
    public void queryTrafficLimits()
    {
    	if (!trafficLimits.isEmpty()) //check if there are any traffic limits
    	{
	        final TraceHelper traceHelper = new TraceHelper();

	        TraceHelper.TotalTrafficRequestStateListener listener = new TraceHelper.TotalTrafficRequestStateListener()
	        {
	            @Override
	            public void onStart()
	            {
	
	            }
	
	            @Override
				public void onResult(List<TrafficBucket> buckets)
	            {
	
	                boolean store = false;
	
	                for (TrafficLimit limit : trafficLimits)
	                {
	                    if (limit != null && limit.getPeriod() != Period.DISABLED)
	                    {
	                        store |= renewPeriod(limit);
	
	                        TrafficDirection dir = limit.getDirection();
	                        TrafficConnection con = limit.getConnection();
	                        Scope scope = limit.getScope();
	
	                        // Aggregate over the limit's period first, then narrow by scope, then
	                        // by direction and connection.
	                        TrafficBucket result = traceHelper.aggregateBetween(buckets, limit.getStartTime(), limit.getEndTime());
	                        TrafficCounts countRec = traceHelper.selectTraffic(result, scope);
	                        long l = traceHelper.getTrafficByDirection(countRec, dir, con);
	
	                        store |= updateWarningReached(limit, l, limit.getLimit());
	                        store |= updateLimitReached(limit, l, limit.getLimit());
	                    }
	                }
	
	              	if (store)
	                {
	                    storage.saveTrafficLimits(trafficLimits);
	                }
	            }
	        };
	
	        long endTime = DateUtil.endOfDay(System.currentTimeMillis());
	
	        // Fetching traffic statistics for the last 40 days.
	        traceHelper.requestTotalTraffic(listener, endTime - (40 * DateUtil.MILLIS_PER_DAY), endTime);
    	}
    }

    /**
     * resets the warning/limit state depending on the period
     *
     * @param limit
     * @return true if the period was renewed
     */
    private boolean renewPeriod(Limit limit)
    {
        boolean del = false;

        long now = System.currentTimeMillis();
        long endTime = limit.getEndTime();

        // Runs at most once per limit per result. If several periods have passed, the start
        // advances one period per check and catches up over successive checks.
        if (now >= limit.getEndTime())
        {
            // The new start is the day after the old end. A week ending at the end of day 7
            // restarts at the start of day 8, because setStartTime truncates to the start of the
            // day.
            limit.setStartTime(endTime + DateUtil.MILLIS_PER_DAY);
            // Flags are cleared so that the callbacks can fire again in the new period.
            limit.limitReached = false;
            limit.warnReached = false;
            del = true;
        }

        return del;
    }

    /**
     * Checks if the limit is reached and triggers the reported callback if necessary.
     *
     * @param limit
     * @param used
     * @param l
     * @return true if the limit state changed
     */
    private boolean updateLimitReached(Limit limit, long used, long l)
    {
        // Returns true on any flag change, which tells the caller to persist.
        boolean check = true;

        // The callback fires only on the change to reached, never on later checks. A limit of 0 or
        // below, such as the default -1, never triggers.
        if (!limit.limitReached && l > 0 && used >= l)
        {
            notifyLimitReached(limit);
            limit.limitReached = true;
        }
        else
        {
            // The flag drops without a callback when usage falls below the limit again. For
            // example, the limit was raised or old usage left the period.
            if (limit.limitReached && l > 0 && used < l)
            {
                limit.limitReached = false;
            }
            else
            {
                check = false;
            }
        }
        return check;
    }

    /**
     * Checks if the warning level is reached and triggers the reported callback if necessary.
     *
     * @param limit
     * @param used
     * @param l
     * @return true if the warning state changed
     */
    private boolean updateWarningReached(Limit limit, long used, long l)
    {
        boolean check = true;

        // The threshold uses integer math: 80 % of 1000 is 800, and 80 % of 7 is 560/100 = 5. A
        // warnPercent of 0 or below disables warnings.
        if (!limit.warnReached && limit.getWarnPercent() > 0 && l > 0 && used >= (limit.getWarnPercent() * l / 100))
        {
            notifyWarningReached(limit);
            limit.warnReached = true;
        }
        else
        {
            // Clearing the flag sends no callback. It lets the warning fire again if usage rises
            // once more.
            if (limit.warnReached && limit.getWarnPercent() > 0 && l > 0 && used < (limit.getWarnPercent() * l / 100))
            {
                limit.warnReached = false;
            }
            else
            {
                check = false;
            }
        }

        return check;
    }

    /**
     * @return the sms limits
     */
    public List<SmsLimit> getSmsLimits()
    {
        // Returns the live list that is checked and saved, not a copy.
        return smsLimits;
    }

    /**
     * @return the call limits
     */
    public List<CallLimit> getCallLimits()
    {
        return callLimits;
    }

    /**
     * @return the traffic limits
     */
    public List<TrafficLimit> getTrafficLimits()
    {
        return trafficLimits;
    }

    /**
     * Invokes the warning callback on the listeners.
     *
     * @param limit
     */
    private void notifyWarningReached(Limit limit)
    {
        // Callbacks run inside the stats result handler, on whatever thread delivers it.
        CoreMediator.getLimitNotifier().onWarningReached(limit);
    }

    /**
     * Invokes the limit callback on the listeners.
     *
     * @param limit
     */
    private void notifyLimitReached(Limit limit)
    {
        CoreMediator.getLimitNotifier().onLimitReached(limit);
    }
}
