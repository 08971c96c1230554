/*
 * Base holder for a query's raw response, device version, upstream and downstream rates and the
 * WifiInfo given to the constructor. Subclasses fill the values by overriding parseResponse, which
 * does nothing here.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

public class QueryResult
{
    public QueryType queryType;
    public String deviceVersion;
    public String response;
    public long upstreamBps;
    public long downstreamBps;
    public WifiInfo wifiInfo;
    
    public QueryResult(final WifiInfo wifiInfo) {
        super();
        this.deviceVersion = "";
        this.response = "";
        this.upstreamBps = 0L;
        this.downstreamBps = 0L;
        this.wifiInfo = null;
        this.wifiInfo = wifiInfo;
    }
    
    public void parseResponse(final String s) {
    }
    
    public enum QueryType
    {
        UPNP_QUERY, 
        HTTP_QUERY;
    }
}
