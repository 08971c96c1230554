/*
 * Forwards the platform's static mobile received and transmitted byte counters through the
 * ITrafficStats interface.
 */
package com.tm.android;

import android.net.TrafficStats;

public class TrafficStatsWrapper implements ITrafficStats
{
    @Override
    public long getMobileRxBytes()
    {
        return TrafficStats.getMobileRxBytes();
    }

    @Override
    public long getMobileTxBytes()
    {
        return TrafficStats.getMobileTxBytes();
    }
}
