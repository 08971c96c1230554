/*
 * Parses an HTTP status page into the hardware version and the upstream and downstream rates
 * inherited from QueryResult. Each value is cut from between its key and the first "</p>" after
 * that key. A value whose key or closing tag is absent keeps its default.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.CoreMediator;

public class HttpQueryResult extends QueryResult
{
    public HttpQueryResult(final WifiInfo wifiInfo) {
        super(wifiInfo);
        this.queryType = QueryType.HTTP_QUERY;
    }

    @Override
    public void parseResponse(final String response) {
        this.response = response;
        try {
            // An exception from any step, such as a non-numeric rate, is counted and skips every
            // value after it, so a bad upstream number also leaves downstreamBps at 0.
            if (response != null && response.length() > 0) {
                final int index = response.indexOf("IAD.1.EasyBox.1.HardwareVersion:");
                final int index2 = response.indexOf("</p>", index);
                if (index2 > index && index >= 0) {
                    this.deviceVersion = response.substring(index + "IAD.1.EasyBox.1.HardwareVersion:".length(), index2).trim();
                }
                final int index3 = response.indexOf("IAD.1.DSLBandwidth.1.UpStream:");
                final int index4 = response.indexOf("</p>", index3);
                if (index4 > index3 && index3 >= 0) {
                    // The number is scaled by 1000: the upstream key followed by " 1024 </p>"
                    // stores 1024000.
                    this.upstreamBps = 1000L * Long.parseLong(response.substring(index3 + "IAD.1.DSLBandwidth.1.UpStream:".length(), index4).trim());
                }
                final int index5 = response.indexOf("IAD.1.DSLBandwidth.1.DownStream:");
                final int index6 = response.indexOf("</p>", index5);
                if (index6 > index5 && index5 >= 0) {
                    this.downstreamBps = 1000L * Long.parseLong(response.substring(index5 + "IAD.1.DSLBandwidth.1.DownStream:".length(), index6).trim());
                }
            }
        }
        catch (Exception e) {
            CoreMediator.countException(e);
        }
    }
}
