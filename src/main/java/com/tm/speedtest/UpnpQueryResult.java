/*
 * Parses a UPnP reply into the server header, device version, WAN access type, physical link
 * status, upstream and downstream maximum bit rates, and any error code and description. Each
 * value is cut out between an opening marker and the first closing marker after it. A missing pair
 * leaves that field at its default.
 */
package com.tm.speedtest;

import android.net.wifi.WifiInfo;

import com.tm.monitoring.CoreMediator;

public class UpnpQueryResult extends QueryResult
{
    public String accessType;
    public String linkStatus;
    public String serverHeader;
    public int errorCode;
    public String errorDescription;
    public boolean hasErrorCode;
    
    public UpnpQueryResult(final WifiInfo wifiInfo) {
        super(wifiInfo);
        this.accessType = "";
        this.linkStatus = "";
        this.serverHeader = "";
        this.errorCode = -1;
        this.errorDescription = "";
        // errorCode starts at -1, so hasErrorCode starts false.
        this.hasErrorCode = (this.errorCode != -1);
        this.queryType = QueryType.UPNP_QUERY;
    }
    
    @Override
    public void parseResponse(final String response) {
        this.response = response;
        try {
            if (response != null && response.length() > 0) {
                // Both the server header and the device version end at the next "CONNECTION". For
                // "SERVER: OS/1 UPnP/1.0 Dev/2.1" followed by "CONNECTION", serverHeader is "OS/1
                // UPnP/1.0 Dev/2.1" and deviceVersion is "Dev/2.1".
                final int index = response.indexOf("SERVER:");
                final int index2 = response.indexOf("CONNECTION", index);
                // indexOf with a start of -1 searches from 0, so the index >= 0 test is what
                // rejects a missing opening marker.
                if (index2 > index && index >= 0) {
                    this.serverHeader = response.substring(index + "SERVER:".length(), index2).trim();
                }
                final int index3 = response.indexOf("UPnP/1.0");
                final int index4 = response.indexOf("CONNECTION", index3);
                if (index4 > index3 && index3 >= 0) {
                    this.deviceVersion = response.substring(index3 + "UPnP/1.0".length(), index4).trim();
                }
                final int index5 = response.indexOf("<errorCode>");
                final int index6 = response.indexOf("</errorCode>", index5);
                if (index6 > index5 && index5 >= 0) {
                    // hasErrorCode becomes true only for a parsed code of 0 or more; a negative
                    // code sets it false.
                    this.errorCode = Integer.parseInt(response.substring(index5 + "<errorCode>".length(), index6).trim());
                    this.hasErrorCode = (this.errorCode >= 0);
                }
                final int index7 = response.indexOf("<errorDescription>");
                final int index8 = response.indexOf("</errorDescription>", index7);
                if (index8 > index7 && index7 >= 0) {
                    this.errorDescription = response.substring(index7 + "<errorDescription>".length(), index8).trim();
                }
                final int index9 = response.indexOf("<NewWANAccessType>");
                final int index10 = response.indexOf("</NewWANAccessType>", index9);
                if (index10 > index9 && index9 >= 0) {
                    this.accessType = response.substring(index9 + "<NewWANAccessType>".length(), index10).trim();
                }
                final int index11 = response.indexOf("<NewLayer1UpstreamMaxBitRate>");
                final int index12 = response.indexOf("</NewLayer1UpstreamMaxBitRate>", index11);
                if (index12 > index11 && index11 >= 0) {
                    // The bit rates are stored as read, without the factor of 1000 that
                    // HttpQueryResult applies.
                    this.upstreamBps = Long.parseLong(response.substring(index11 + "<NewLayer1UpstreamMaxBitRate>".length(), index12).trim());
                }
                final int index13 = response.indexOf("<NewLayer1DownstreamMaxBitRate>");
                final int index14 = response.indexOf("</NewLayer1DownstreamMaxBitRate>", index13);
                if (index14 > index13 && index13 >= 0) {
                    this.downstreamBps = Long.parseLong(response.substring(index13 + "<NewLayer1DownstreamMaxBitRate>".length(), index14).trim());
                }
                final int index15 = response.indexOf("<NewPhysicalLinkStatus>");
                final int index16 = response.indexOf("</NewPhysicalLinkStatus>", index15);
                if (index16 > index15 && index15 >= 0) {
                    this.linkStatus = response.substring(index15 + "<NewPhysicalLinkStatus>".length(), index16).trim();
                }
            }
        }
        catch (Exception e) {
            // A non-numeric error code or bit rate lands here and leaves every later field
            // unparsed, while fields already set keep their values.
            CoreMediator.countException(e);
        }
    }
}
