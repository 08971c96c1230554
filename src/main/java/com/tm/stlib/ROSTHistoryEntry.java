package com.tm.stlib;

/**
 * Base of a speed-test history entry: when and on which network the test ran, the measured
 * speeds in kbit/s, where it ran, and the ping minima in ms.
 */
public class ROSTHistoryEntry
{
    private long time;
    private String network;
    private String networkDetail;
    private int speedDownlink;
    private int speedUplink;
    private double latitude;
    private double longitude;
    private double httpPingMin;
    private double icmpPingMin;
    private double httpPingAvg;
    private double httpPingMax;
    private double httpPingStdDev;
    private boolean expanded;

    public ROSTHistoryEntry() {
        super();
        this.network = "";
        this.networkDetail = "";
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    /**
     * "wlan" or "mobile".
     */
    public String getNetwork() {
        return this.network;
    }

    public void setNetwork(final String network) {
        this.network = network;
    }

    /**
     * The Wi-Fi name or the mobile network subtype.
     */
    public String getNetworkDetail() {
        return this.networkDetail;
    }

    public void setNetworkDetail(final String networkDetail) {
        this.networkDetail = networkDetail;
    }

    public int getSpeedDownlink() {
        return this.speedDownlink;
    }

    public void setSpeedDownlink(final int speedDownlink) {
        this.speedDownlink = speedDownlink;
    }

    public int getSpeedUplink() {
        return this.speedUplink;
    }

    public void setSpeedUplink(final int speedUplink) {
        this.speedUplink = speedUplink;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public double getHttpPingMin() {
        return this.httpPingMin;
    }

    public void setHttpPingMin(final double httpPingMin) {
        this.httpPingMin = httpPingMin;
    }

    public double getICMPPingMin() {
        return this.icmpPingMin;
    }

    public void setICMPPingMin(final double icmpPingMin) {
        this.icmpPingMin = icmpPingMin;
    }

    public void setHttpPingAvg(final double httpPingAvg) {
        this.httpPingAvg = httpPingAvg;
    }

    public void setHttpPingMax(final double httpPingMax) {
        this.httpPingMax = httpPingMax;
    }

    public void setHttpPingStdDev(final double httpPingStdDev) {
        this.httpPingStdDev = httpPingStdDev;
    }

    /**
     * Flips whether the entry is shown opened in the history list.
     */
    public void toggle() {
        this.expanded = !this.expanded;
    }
}
