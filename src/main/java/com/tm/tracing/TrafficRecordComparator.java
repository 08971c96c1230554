/*
 * Orders TrafficRecords in ascending order by total, rx or tx bytes, chosen once at construction.
 */
package com.tm.tracing;

import java.util.Comparator;

/**
 * A Comparator comparing traffic records by total, rx or tx bytes.
 * Default is SORT_BY_TOTAL.
 * 
 */
public class TrafficRecordComparator implements Comparator<TrafficRecord> 
{


	/* ------------------------------------------------------------------------
	 * definitions 
	 */
	
    public static int SORT_BY_TOTAL = 0;
    public static int SORT_BY_RX = 1;
    public static int SORT_BY_TX = 2;

    /**
     * Must match one of the three mode values; any other value makes every pair compare equal.
     */
    private int sortMode = SORT_BY_TOTAL;


	/* ------------------------------------------------------------------------
	 * creation 
	 */

    /**
     * default sorts by total
     * 
     */
    public TrafficRecordComparator()
    {
        sortMode = SORT_BY_TOTAL;
    }


    public TrafficRecordComparator(int sort)
    {
        sortMode = sort;
    }


	/* ------------------------------------------------------------------------
	 * processing 
	 */
    
    public int compareBy(TrafficRecord o1, TrafficRecord o2) 
    {
        // Delegates to the record's clamped three-way comparisons, so negative counts sort as
        // zero.
        if (sortMode == SORT_BY_TOTAL) 
        {
            return o1.compareTotal(o2);
        } 
        else if (sortMode == SORT_BY_RX) 
        {
            return o1.compareRx(o2);
        } 
        else if (sortMode == SORT_BY_TX) 
        {
            return o1.compareTx(o2);
        }

        // Reached for an unknown mode; returning 0 makes a stable sort keep the input order.
        return 0;
    }


    @Override
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
    public int compare(TrafficRecord o1, TrafficRecord o2) 
    {
        return compareBy(o1, o2);
    }

}
