package com.tm.speedtest;

import com.tm.stlib.ROSTHistoryEntry;

/**
 * Record of one speed test run, on top of the base history entry. It holds ping figures, speeds,
 * byte counts, retry settings, mode and duration.
 */
public class SpeedTestHistoryEntry extends ROSTHistoryEntry
{
    private int networkType;
    private int errorCode;
    private String serverUrl;
    /**
     * Byte counts are int, so totals above Integer.MAX_VALUE (about 2.1 GB) cannot be held.
     */
    private int rxBytes;
    private int txBytes;
    private int samples;
    private int retries;
    private int timeoutMs;
    private String clientIp;
    private double pingMin;
    private double pingMax;
    private double pingAvg;
    private double pingJitter;
    private double downloadSpeed;
    private double uploadSpeed;
    private QueryResult queryResult;
    private int mode;
    private int testDuration;
    
    /**
     * Numbers start at zero and strings start empty, so unset fields read as 0 or "" rather than
     * null. Only queryResult starts as null.
     */
    public SpeedTestHistoryEntry() {
        super();
        this.networkType = 0;
        this.errorCode = 0;
        this.pingMin = 0.0;
        this.pingMax = 0.0;
        this.pingAvg = 0.0;
        this.pingJitter = 0.0;
        this.downloadSpeed = 0.0;
        this.uploadSpeed = 0.0;
        this.serverUrl = "";
        this.rxBytes = 0;
        this.txBytes = 0;
        this.samples = 0;
        this.retries = 0;
        this.timeoutMs = 0;
        this.clientIp = "";
        this.queryResult = null;
        this.mode = 0;
        this.testDuration = 0;
    }
    
    public int getNetworkType() {
        return this.networkType;
    }
    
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
    
    /**
     * Setters store values as given, with no range or null checks. Passing null here makes
     * getServerUrl return null.
     */
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }
    
    public int getRxBytes() {
        return this.rxBytes;
    }
    
    public void setRxBytes(final int rxBytes) {
        this.rxBytes = rxBytes;
    }
    
    public int getTxBytes() {
        return this.txBytes;
    }
    
    public void setTxBytes(final int txBytes) {
        this.txBytes = txBytes;
    }

    /**
     * The web download's speed in kbit/s from its size in kB (rxBytes) and time in ms (txBytes),
     * 0 without a time.
     */
    public int getWebDownloadSpeed() {
        return this.txBytes > 0 ? (int) (this.rxBytes * 8000L / this.txBytes) : 0;
    }
    
    public void setSamples(final int samples) {
        this.samples = samples;
    }
    
    public int getSamples() {
        return this.samples;
    }
    
    public void setRetries(final int retries) {
        this.retries = retries;
    }
    
    public int getRetries() {
        return this.retries;
    }
    
    public void setTimeoutMs(final int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
    
    public int getTimeoutMs() {
        return this.timeoutMs;
    }
    
    public String getClientIp() {
        return this.clientIp;
    }
    
    public void setClientIp(final String clientIp) {
        this.clientIp = clientIp;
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
    
    public void setDownloadSpeed(final double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }
    
    public double getDownloadSpeed() {
        return this.downloadSpeed;
    }
    
    public double getUploadSpeed() {
        return this.uploadSpeed;
    }
    
    public void setUploadSpeed(final double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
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
    
    public int getTestDuration() {
        return this.testDuration;
    }
    
    public void setTestDuration(final int testDuration) {
        this.testDuration = testDuration;
    }
}
