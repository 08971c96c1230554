/*
 * Holds the received and sent bytes of one period, together with three flags: mobile or other
 * network, home or roaming, and limited or not. A single network-type number encodes these flags,
 * and getState maps them back to that number. scaleRx and scaleTx reduce the counts by a factor
 * and keep the pre-limit values, so the saved bytes can be derived. merge folds a following record
 * into this one. The compare methods serve TrafficRecordComparator, and the calendar helpers place
 * a record in a billing month that starts on a given day.
 */
package com.tm.tracing;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A TrafficRecord contains the rx and tx traffic of a period together
 * with the state of the connection (mobile, home, limited).
 * 
 */
public class TrafficRecord 
{


	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
    public CharSequence description = null;
    /**
     * The three state flags are encoded together in the constructor's network-type number and
     * decoded by getState.
     */
    boolean isMobile;
    boolean limited;
    boolean isHome;

    long timestamp;
    long endTime;
    long rxBytes;
    long txBytes;
    /**
     * Stay zero until scaleRx or scaleTx stores the unscaled count.
     */
    long rxBytesBeforeLimit;
    long txBytesBeforeLimit;
    boolean isLimitedFlag;
    boolean isActive;
    boolean initialized = false;
    /**
     * Taken from the later record when records are merged.
     */
    long maxRxBytes;
    long maxTxBytes;
    long durationMs;
    /**
     * Number of connections in the period; merge counts a connection that spans two adjacent
     * records only once.
     */
    int connectionCount;


	/* ------------------------------------------------------------------------
	 * creation 
	 */

    private TrafficRecord()
    {
        super();
    }


    /**
     * constructor for a record of a period with its traffic values.
     * 
     * @param start
     * @param end
     * @param rx
     * @param maxRx
     * @param tx
     * @param maxTx
     * @param networkType
     * @param duration
     * @param refcount
     * @param active
     */
    public TrafficRecord(long start, long end, long rx, long maxRx, long tx, long maxTx, int networkType, long duration, int refcount, boolean active)
    {
        super();

        timestamp = start;
        endTime = end;
        rxBytes = rx;
        maxRxBytes = maxRx;
        txBytes = tx;
        maxTxBytes = maxTx;
        rxBytesBeforeLimit = 0;
        txBytesBeforeLimit = 0;
        // This constructor sets the limited flag true; the zero-traffic constructor sets it false.
        isLimitedFlag = true;
        durationMs = duration;
        connectionCount = refcount;
        isActive = active;

		// The number works as three bits: 1 means roaming, 2 means mobile and 4 means limited. For
		// example, 5 = 4 + 1 decodes to a limited, roaming, non-mobile record.
		switch (networkType)
        {
			// HOME_OTHER
            case 0:
            {
                isMobile = false;
                isHome = true;
                limited = false;
                break;
            }

            // ROAMING_OTHER
            case 1:
            {
                isMobile = false;
                isHome = false;
                limited = false;
                break;
            }

            // HOME_MOBILE
            case 2:
            {
                isMobile = true;
                isHome = true;
                limited = false;
                break;
            }

            // ROAMING_MOBILE
            case 3:
            {
                isMobile = true;
                isHome = false;
                limited = false;
                break;
            }

            // HOME_OTHER_LIMITED
            case 4:
            {
                isMobile = false;
                isHome = true;
                limited = true;
                break;
            }

            // ROAMING_OTHER_LIMITED
            case 5:
            {
                isMobile = false;
                isHome = false;
                limited = true;
                break;
            }

            // HOME_MOBILE_LIMITED
            case 6:
            {
                isMobile = true;
                isHome = true;
                limited = true;
                break;
            }

            // ROAMING_MOBILE_LIMITED
            case 7:
            {
                isMobile = true;
                isHome = false;
                limited = true;
                break;
            }

            // any other value
            default:
            {
                // An unknown number is treated as mobile, home and limited, which getState then
                // reports as 6.
                isMobile = true;
                isHome = true;
                limited = true;
                break;
            }
        }

        description = "";
        // Only this constructor marks the record initialized and sets an empty description. The
        // zero-traffic constructor leaves initialized false and description null.
        initialized = true;
    }


    /**
     * constructor for a record without traffic, starting and ending at the
     * given point in time.
     * 
     * @param time
     * @param maxRx
     * @param maxTx 
     * @param mobile
     * @param home
     */
    public TrafficRecord(long time, long maxRx, long maxTx, boolean mobile, boolean home)
    {
        super();

        // Start and end are the same instant, so the period has zero length and zero traffic.
        endTime = time;
        timestamp = time;
        rxBytes = txBytes = 0;
        maxRxBytes = maxRx;
        maxTxBytes = maxTx;
        isMobile = mobile;
        limited = false;
        isHome = home;
        isLimitedFlag = false;
        durationMs = 0;
        connectionCount = 0;
        isActive = false;
    }


    /**
     * Creates a copy of the current TrafficRecord.
     * 
     * @return the copy
     */
    public TrafficRecord copy()
    {
        TrafficRecord copy;

        // Uses the private no-argument constructor and copies every field. The description
        // reference is shared with this record.
        copy = new TrafficRecord();

        copy.rxBytes = rxBytes;
        copy.txBytes = txBytes;
        copy.isHome = isHome;
        copy.description = description;
        copy.limited = limited;
        copy.isMobile = isMobile;
        copy.isLimitedFlag = isLimitedFlag;
        copy.isActive = isActive;
        copy.rxBytesBeforeLimit = rxBytesBeforeLimit;
        copy.txBytesBeforeLimit = txBytesBeforeLimit;
        copy.timestamp = timestamp;
        copy.endTime = endTime;
        copy.maxRxBytes = maxRxBytes;
        copy.maxTxBytes = maxTxBytes;
        copy.connectionCount = connectionCount;
        copy.durationMs = durationMs;
        copy.initialized = initialized;

        return copy;
    }


	/* ------------------------------------------------------------------------
	 * processing 
	 */

    public int getState()
    {
        // Mobile Home+Not Limited  = 2 
        if (isMobile && isHome && (!limited)) 
        {
            // Inverse of the constructor's mapping: each of the eight flag combinations returns
            // the number that produces it.
            return 2;
        }
        
        // Mobile Roaming+Not Limited  = 3
        if (isMobile && !isHome && !limited) 
        {
            return 3;
        }
        
        // Other Home + Not Limited = 0
        if (!isMobile && isHome && !limited) 
        {
            return 0;
        }

        // Other Roaming+ Not Limited = 1
        if (!isMobile && !isHome && !limited) 
        {
            return 1;
        }

        // Mobile Home + Limited = 6
        if (isMobile && isHome && limited) 
        {
            return 6;
        }

        // Mobile Roaming  + Limited = 7        
        if (isMobile && !isHome && limited) 
        {
            return 7;
        }

        // Other Home + Limited
        if (!isMobile && isHome && limited) 
        {
            return 4;
        }
        
        // Other Roaming + Limited
        if (!isMobile && !isHome && limited) 
        {
            return 5;
        }

        return 0;
    }


    int compareTotal(TrafficRecord other) 
    {
    	long first;
    	long second;


        // Uses the clamped getters, so negative counts compare as zero.
        first = getRxBytes() + getTxBytes();
        second = other.getRxBytes() + other.getTxBytes();

    	// Returns 1, 0 or -1 rather than a difference, which avoids overflow on large byte counts.
    	return first > second ? 1 : first == second ? 0 : -1;
    }


    int compareRx(TrafficRecord other) 
    {
    	long first;
    	long second;


        first = getRxBytes();
        second = other.getRxBytes();

    	return first > second ? 1 : first == second ? 0 : -1;
    }


    int compareTx(TrafficRecord other)
    {
    	long first;
    	long second;


        first = getTxBytes();
        second = other.getTxBytes();

    	return first > second ? 1 : first == second ? 0 : -1;
    }


    long getRxBytes() 
    {
        // A negative stored count is reported as 0.
        return rxBytes > 0 ? rxBytes : 0;
    }


    long getTxBytes()
    {
        return txBytes > 0 ? txBytes : 0;
    }


    long getRxSaved() 
    {
        // Saved bytes are the pre-limit count minus the current count, but only for limited
        // records that were actually scaled. For example, 1000 rx scaled by 4 leaves 250, so 750
        // are saved.
        return limited && rxBytesBeforeLimit > 0 ? (rxBytesBeforeLimit - rxBytes) : 0;
    }


    long getTxSaved() 
    {
        return limited && txBytesBeforeLimit > 0 ? (txBytesBeforeLimit - txBytes) : 0;
    }


    boolean hasTraffic() 
    {
        // Reads the raw fields, so any negative value counts as no traffic.
        return (txBytes > 0 || rxBytes > 0);
    }


    GregorianCalendar toCalendar(GregorianCalendar out)
    {
        // Fills and returns the caller's calendar instead of allocating a new one.
        out.setTimeInMillis(timestamp);
        return out;
    }


    GregorianCalendar toCalendarForDay(int day, GregorianCalendar out)
    {
        out.setTimeInMillis(timestamp);
        // A date before the billing day belongs to the cycle that began in the previous month.
        // With day 15, a record on 10 March is shifted back to February.
        if (out.get(Calendar.DATE) < day) 
        {
            out.add(Calendar.MONTH, -1);
        }
        return out;
    }


    boolean isSameBillingCycle(int day, Calendar now, Calendar cal)
    {
        boolean result;


        // Both calendars passed in are overwritten: one with the current time and one with the
        // record's start.
        now.setTimeInMillis(System.currentTimeMillis());
        cal.setTimeInMillis(timestamp);

        if (now.get(Calendar.DATE) < day) 
        {
            now.add(Calendar.MONTH, -1);
        }
        if (cal.get(Calendar.DATE) < day) 
        {
            cal.add(Calendar.MONTH, -1);
        }

        // Both dates are first shifted to the month in which their cycle began. With day 15, today
        // 10 March becomes February and a record from 20 February stays February, so they match.
        result = cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
               && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);

        return result;
    }


    public long getRxBeforeLimit()
    {
        return rxBytesBeforeLimit;
    }


    public long getTxBeforeLimit()
    {
        return txBytesBeforeLimit;
    }


    public boolean isLimited()
    {
        return limited;
    }


    public void setLimited(boolean limit) 
    {
        limited = limit;
    }


    public void scaleRx(double factor)
    {
        // Only factors above 1 reduce the count. The long division result is truncated: 1000 / 3.0
        // leaves 333, and the before-limit value becomes 1000.
        if (factor > 1) 
        {
            rxBytesBeforeLimit = rxBytes;
            rxBytes /= factor;
        }
    }
    

    public void scaleTx(double factor)
    { 
        // The infinite case is checked first; it keeps the original count and sets tx to zero.
        if (factor == Double.POSITIVE_INFINITY) 
        {
            // an infinite factor drops all tx bytes
            txBytesBeforeLimit = txBytes;
            txBytes = 0;
        } 
        else if (factor > 1) 
        {
            txBytesBeforeLimit = txBytes;
            txBytes /= factor;
        }
    }


    public boolean isHomeFlag()
    {
        return isHome;
    }


    /**
     * The limited flag is ignored, so a limited and an unlimited record with the same network and
     * location match.
     */
    public boolean sameStateAs(TrafficRecord other)
    {
        return (isHome == other.isHome
             && isMobile == other.isMobile);
    }


    public void merge(TrafficRecord other) 
    {
        // The old end is kept so it can be compared with the start of the merged record. The byte
        // counts, durations and before-limit values are summed, while the end time, limits and
        // active flag come from the later record.
        final long oldEnd = endTime;
        endTime = other.endTime;
        rxBytes += other.rxBytes;
        txBytes += other.txBytes;
        rxBytesBeforeLimit += other.rxBytesBeforeLimit;
        txBytesBeforeLimit += other.txBytesBeforeLimit;
        maxRxBytes = other.maxRxBytes;
        maxTxBytes = other.maxTxBytes;
        durationMs += other.durationMs;
        isActive = other.isActive;

        // a connection spanning the boundary of both records is counted once
        if (oldEnd == other.timestamp && other.connectionCount > 0) 
        {
            // Example: this record has 3 connections and ends at T, and the next one starts at T
            // with 2; the result is 3 + 2 - 1 = 4.
            connectionCount += other.connectionCount - 1;
        } 
        else if (oldEnd != other.timestamp) 
        {
            // When the times touch but the other count is 0, neither branch runs and nothing is
            // added.
            connectionCount += other.connectionCount;
        }
    }

}
