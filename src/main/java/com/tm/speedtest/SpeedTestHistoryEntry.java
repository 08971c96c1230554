/*
 * Plain record of one speed test run that extends the base history entry with fields read and
 * written through accessors. Every number starts at 0 and every string at "", so a fresh entry
 * returns no null from its string getters. queryResult starts null and has only a setter. The one
 * derived value, the web download speed, is computed on each call from the stored web size and
 * time.
 */
package com.tm.speedtest;

import com.tm.stlib.ROSTHistoryEntry;

/**
 * Record of one speed test run, on top of the base history entry. It holds ping figures, byte
 * volumes, the web download's size and time, the feedback values, mode, network provider and subtype.
 */
public class SpeedTestHistoryEntry extends ROSTHistoryEntry
{
    private int networkType;
    private int errorCode;
    private String serverUrl;
    private int webSizeKb;
    private int webTimeMs;
    private int feedbackDownlink;
    private int feedbackUplink;
    private int feedbackPing;
    private String networkProvider;
    /**
     * The four ping figures are set separately, and nothing here keeps min, average and max in
     * order.
     */
    private double pingMin;
    private double pingMax;
    private double pingAvg;
    private double pingJitter;
    private double downloadVolume;
    private double uploadVolume;
    private QueryResult queryResult;
    private int mode;
    private int networkSubtype;
    
    /**
     * A default of 0 cannot be told apart from a stored 0, so an unset networkType, mode or error
     * code looks the same as a real 0.
     */
    public SpeedTestHistoryEntry() {
        super();
        this.networkType = 0;
        this.errorCode = 0;
        this.pingMin = 0.0;
        this.pingMax = 0.0;
        this.pingAvg = 0.0;
        this.pingJitter = 0.0;
        this.downloadVolume = 0.0;
        this.uploadVolume = 0.0;
        this.serverUrl = "";
        this.webSizeKb = 0;
        this.webTimeMs = 0;
        this.feedbackDownlink = 0;
        this.feedbackUplink = 0;
        this.feedbackPing = 0;
        this.networkProvider = "";
        this.queryResult = null;
        this.mode = 0;
        this.networkSubtype = 0;
    }
    
    public int getNetworkType() {
        return this.networkType;
    }
    
    /**
     * Setters store values as given, with no range checks.
     */
    public void setNetworkType(final int networkType) {
        this.networkType = networkType;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }
    
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }
    
    public String getServerUrl() {
        return this.serverUrl;
    }
    
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }
    
    public int getWebSizeKb() {
        return this.webSizeKb;
    }
    
    public void setWebSizeKb(final int webSizeKb) {
        this.webSizeKb = webSizeKb;
    }
    
    public int getWebTimeMs() {
        return this.webTimeMs;
    }
    
    /**
     * A time of 0 or below makes getWebDownloadSpeed return 0 instead of dividing.
     */
    public void setWebTimeMs(final int webTimeMs) {
        this.webTimeMs = webTimeMs;
    }

    /**
     * The web download's speed in kbit/s from its size in kB (webSizeKb) and time in ms (webTimeMs),
     * 0 without a time.
     */
    public int getWebDownloadSpeed() {
        // The multiplication uses long so that large sizes do not overflow int, since 300000 kB
        // times 8000 exceeds the int range. Example: 500 kB in 2000 ms gives 500 * 8000 / 2000 =
        // 2000 kbit/s, and the division truncates.
        return this.webTimeMs > 0 ? (int) (this.webSizeKb * 8000L / this.webTimeMs) : 0;
    }
    
    /**
     * The downlink, uplink and ping feedback values are kept as plain ints, with no range applied.
     */
    public void setFeedbackDownlink(final int feedbackDownlink) {
        this.feedbackDownlink = feedbackDownlink;
    }
    
    public int getFeedbackDownlink() {
        return this.feedbackDownlink;
    }
    
    public void setFeedbackUplink(final int feedbackUplink) {
        this.feedbackUplink = feedbackUplink;
    }
    
    public int getFeedbackUplink() {
        return this.feedbackUplink;
    }
    
    public void setFeedbackPing(final int feedbackPing) {
        this.feedbackPing = feedbackPing;
    }
    
    public int getFeedbackPing() {
        return this.feedbackPing;
    }
    
    public String getNetworkProvider() {
        return this.networkProvider;
    }
    
    public void setNetworkProvider(final String networkProvider) {
        this.networkProvider = networkProvider;
    }
    
    public double getPingMin() {
        return this.pingMin;
    }
    
    public void setPingMin(final double pingMin) {
        this.pingMin = pingMin;
    }
    
    public double getPingMax() {
        return this.pingMax;
    }
    
    public void setPingMax(final double pingMax) {
        this.pingMax = pingMax;
    }
    
    public double getPingAvg() {
        return this.pingAvg;
    }
    
    public void setPingAvg(final double pingAvg) {
        this.pingAvg = pingAvg;
    }
    
    public double getPingJitter() {
        return this.pingJitter;
    }
    
    public void setPingJitter(final double pingJitter) {
        this.pingJitter = pingJitter;
    }
    
    public void setDownloadVolume(final double downloadVolume) {
        this.downloadVolume = downloadVolume;
    }
    
    public double getDownloadVolume() {
        return this.downloadVolume;
    }
    
    public double getUploadVolume() {
        return this.uploadVolume;
    }
    
    public void setUploadVolume(final double uploadVolume) {
        this.uploadVolume = uploadVolume;
    }
    
    public void setQueryResult(final QueryResult queryResult) {
        this.queryResult = queryResult;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public int getNetworkSubtype() {
        return this.networkSubtype;
    }
    
    public void setNetworkSubtype(final int networkSubtype) {
        this.networkSubtype = networkSubtype;
    }
}
