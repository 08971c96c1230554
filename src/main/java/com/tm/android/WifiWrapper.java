/*
 * Adapts a platform WifiManager to IWifiManager; each method checks for a null manager and then
 * returns false, null or WIFI_STATE_UNKNOWN instead of calling through.
 */
package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiWrapper implements IWifiManager
{
    /**
     * Set from the constructor argument, which may be null when the Wi-Fi system service lookup
     * returns nothing.
     */
    WifiManager wifiManager;

    public WifiWrapper(WifiManager wifiManager)
    {
        this.wifiManager = wifiManager;
    }

    public boolean isWifiEnabled()
    {
        if(wifiManager == null) return false;
        return wifiManager.isWifiEnabled();
    }

    @Override
    public String getBssid()
    {
        // Null when there is no manager or no connection info; otherwise the BSSID of the current
        // connection info.
        if(wifiManager == null) return null;

        String bssid = null;
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        if(wInfo != null)
            bssid = wInfo.getBSSID();

        return bssid;
    }

    @Override
    public WifiInfo getConnectionInfo()
    {
        if(wifiManager == null) return null;

        return wifiManager.getConnectionInfo();
    }

    @Override
    public List<ScanResult> getScanResults()
    {
        return wifiManager == null ? null : wifiManager.getScanResults();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks()
    {
        return wifiManager == null ? null : wifiManager.getConfiguredNetworks();
    }

    @Override
    public int getWifiState()
    {
        // WIFI_STATE_UNKNOWN stands in for the state when there is no manager to ask.
        return wifiManager == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
    }
}
