package com.tm.android;

import android.telephony.CellLocation;

/**
 * The telephony values the collectors read, so they can be given another source than the device.
 */
public interface ITelephonyManager
{
    String getNetworkOperator();

    String getSimMccMnc();

    String getNetworkMccMnc();

    CellLocation getCellLocation();

    int getNetworkType();
}
