/*
 * Holds one ping run's parsed statistics, error code and message, raw output and host.
 */
package com.tm.speedtest;

public class PingResult
{
    double avgPing;
    double minPing;
    double maxPing;
    double jitter;
    int errorCode;
    String errorMessage;
    String rawOutput;
    String host;
    
    public PingResult() {
        super();
    }
}
