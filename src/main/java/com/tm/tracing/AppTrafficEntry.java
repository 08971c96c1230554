/*
 * Keeps per-owner byte totals split four ways: mobile and Wi-Fi, each received and sent. An entry
 * starts at zero and is built up from TrafficRecord periods, from other entries or from
 * TrafficCounterBase counters. It can also be reduced by subtraction and then floored at zero. The
 * type, visibility and owner are fixed at construction, and the arithmetic methods never change
 * them.
 */
package com.tm.tracing;

public class AppTrafficEntry 
{


	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
	private long mobileRx = 0; 
	private long mobileTx = 0;
	private long wifiRx = 0;
	private long wifiTx = 0;
	/**
	 * Type number chosen by the caller; the arithmetic below never reads or changes it.
	 */
	private final int type;
	private final boolean isVisible;
	private final TraceOwner owner;


	/* ------------------------------------------------------------------------
	 * creation 
	 */

    public AppTrafficEntry(int theType, boolean visibility, TraceOwner theOwner)
    {
        super();

        type = theType;
        isVisible = visibility;
        owner = theOwner;
    }


	/* ------------------------------------------------------------------------
	 * processing 
	 */
	
    public int getType()
    {
        return type;
    }


    public boolean isVisible()
    {
        return isVisible;
    }


    public TraceOwner getOwner() 
    {
        return owner;
    }


    public String getOwnerLabel() 
    {
        String label;


        // With no owner there is no label, so callers get null rather than an exception.
        if (owner != null)
        {
        	label = owner.getLabel();
        }
        else
        {
        	label = null;
        }

        return label;
    }


    public void addRecord(TrafficRecord current)
    {
        // The record's isMobile flag alone picks the bucket, so a record from any non-mobile
        // network is counted as Wi-Fi. Rx and tx go to the same side.
        if (current.isMobile) 
        {
            mobileRx += current.getRxBytes();
            mobileTx += current.getTxBytes();
        } 
        else 
        {
            wifiRx += current.getRxBytes();
            wifiTx += current.getTxBytes();
        }
    }


    /**
     * Copies only the four counters; this entry keeps its own type, visibility and owner.
     */
    public void copyFrom(AppTrafficEntry other)
    {
    	mobileRx = other.mobileRx; 
    	mobileTx = other.mobileTx;
    	wifiRx = other.wifiRx;
    	wifiTx = other.wifiTx;
    }


    public void add(AppTrafficEntry other)
    {
    	mobileRx += other.mobileRx; 
    	mobileTx += other.mobileTx;
    	wifiRx += other.wifiRx;
    	wifiTx += other.wifiTx;
    }


    /**
     * No floor is applied here, so a counter can drop below zero; clampNonNegative floors it
     * afterwards. For example, mobileRx 100 minus 150 gives -50, which clamping turns into 0.
     */
    public void subtract(AppTrafficEntry other)
    {
    	mobileRx -= other.mobileRx; 
    	mobileTx -= other.mobileTx;
    	wifiRx -= other.wifiRx;
    	wifiTx -= other.wifiTx;
    }


    public void addCounters(TrafficCounterBase counters)
    {
    	mobileRx += counters.mobileRx; 
    	mobileTx += counters.mobileTx;
    	wifiRx += counters.wifiRx;
    	wifiTx += counters.wifiTx;
    }


    /**
     * Each counter is checked separately, so one negative field is zeroed without touching the
     * other three.
     */
    public void clampNonNegative()
    {
        if (mobileRx < 0) 
        {
        	mobileRx = 0;
        }
        if (mobileTx < 0)
        {
        	mobileTx = 0;
        }
        if (wifiRx < 0)
        {
        	wifiRx = 0;
        }
        if (wifiTx < 0)
        {
        	wifiTx = 0;
        }
    }


    public long getMobileRx()
    {
        return mobileRx;
    }


    public void addMobileRx(long theValue)
    {
    	mobileRx += theValue;
    }


    public long getMobileTx()
    {
        return mobileTx;
    }


    public void addMobileTx(long theValue)
    {
    	mobileTx += theValue;
    }


    public long getWifiRx()
    {
        return wifiRx;
    }


    public void addWifiRx(long theValue)
    {
    	wifiRx += theValue;
    }


    public long getWifiTx()
    {
        return wifiTx;
    }


    public void addWifiTx(long theValue)
    {
    	wifiTx += theValue;
    }


    public long getWifiTotal()
    {
        return wifiRx + wifiTx;
    }


    public long getMobileTotal()
    {
        return mobileRx + mobileTx;
    }
	
}
