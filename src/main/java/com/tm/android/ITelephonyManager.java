package com.tm.android;

import android.telephony.CellLocation;

/**
 * The telephony values the collectors read, so they can be given another source than the device.
 */
public interface ITelephonyManager
{
    String getNetworkOperator();

    String getSimMcc();

    String getNetworkMcc();

    CellLocation getCellLocation();

    int getNetworkType();
}
