package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The Wi-Fi values the collectors read, so they can be given another source than the device.
 */
public interface IWifiManager
{
    String getBssid();

    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    List<WifiConfiguration> getConfiguredNetworks();

    int getWifiState();
}
