/*
 * Parallel fixed-size arrays of sample values and their timestamps, plus a count.
 */
package com.tm.speedtest;

public final class SampleBuffer
{
    long[] samples;
    long[] timestamps;
    int size;
    
    public SampleBuffer(final int n) {
        super();
        this.samples = new long[n];
        this.timestamps = new long[n];
    }
}
