package com.tm.android;

/**
 * The device-wide byte counters the collectors read.
 */
public interface ITrafficStats
{
    long getMobileRxBytes();

    long getMobileTxBytes();
}
