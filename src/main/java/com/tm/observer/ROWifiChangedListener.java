package com.tm.observer;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Told by {@link Observer} about the Wi-Fi broadcasts.
 */
public interface ROWifiChangedListener
{
    /**
     * @param networkInfo the new state of the Wi-Fi connection
     */
    void onWifiNetworkChanged(NetworkInfo networkInfo);

    /**
     * @param scanResults the results of the last scan, may be null
     */
    void onScanResults(List<ScanResult> scanResults);

    /**
     * @param state one of the WifiManager.WIFI_STATE_* values
     */
    void onWifiStateChanged(int state);
}
