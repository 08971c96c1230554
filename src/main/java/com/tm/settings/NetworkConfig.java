package com.tm.settings;

/**
 * The network settings the speed test and the server client pass their values through: the
 * server's feedback values (downlink, uplink, ping, video load and stall), speed and ping scaling, the network
 * codes, the reply label and the map coordinates. This build has no adjustment configured, so
 * each value passes through as it is.
 */
public class NetworkConfig {

    private static final NetworkConfig INSTANCE = new NetworkConfig();

    public static NetworkConfig getInstance() {
        return INSTANCE;
    }

    public int adjustDownlinkFeedback(int value) {
        return value;
    }

    public int adjustUplinkFeedback(int value) {
        return value;
    }

    public int adjustPingFeedback(int value) {
        return value;
    }

    public int adjustVideoLoadFeedback(int value) {
        return value;
    }

    public int adjustVideoStallFeedback(int value) {
        return value;
    }

    public int scalePing(int value) {
        return value;
    }

    public int scaleDownloadSpeed(int value) {
        return value;
    }

    public int scaleUploadSpeed(int value) {
        return value;
    }

    public int resolveMcc(int mcc) {
        return mcc;
    }

    public int resolveMnc(int mnc) {
        return mnc;
    }

    public String adjustLabel(String label) {
        return label;
    }

    public double adjustLatitude(double latitude) {
        return latitude;
    }

    public double adjustLongitude(double longitude) {
        return longitude;
    }
}
