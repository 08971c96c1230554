/*
 * Adapts a platform TelephonyManager to ITelephonyManager, passing calls straight through and
 * deriving mobile country codes from the operator strings.
 */
package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

public class TelephonyWrapper implements ITelephonyManager
{
    private final TelephonyManager telephonyManager;

    public TelephonyWrapper(TelephonyManager telephonyManager)
    {
        this.telephonyManager = telephonyManager;
    }

    @Override
    public String getNetworkOperator()
    {
        return telephonyManager.getNetworkOperator();
    }

    @Override
    public String getSimMcc()
    {
        // Takes the first three characters of the SIM operator code, so "12345" gives "123"; a
        // null string or one shorter than three characters gives null.
        String networkOperator = telephonyManager.getSimOperator();

        // MCC are 3 digits long, therefore min length of networkOperator is 3
        if (networkOperator != null && networkOperator.length() >= 3)
        {
            return networkOperator.substring(0, 3);
        }

        return null;
    }

    @Override
    public String getNetworkMcc()
    {
        // Same rule as getSimMcc, but applied to the operator of the network the device is
        // registered on rather than to the SIM.
        String networkOperator = telephonyManager.getNetworkOperator();

        // MCC are 3 digits long, therefore min length of networkOperator is 3
        if (networkOperator != null && networkOperator.length() >= 3)
        {
            return networkOperator.substring(0, 3);
        }

        return null;
    }

    @Override
    public CellLocation getCellLocation()
    {
        return telephonyManager.getCellLocation();
    }

    @Override
    public int getNetworkType()
    {
        return telephonyManager.getNetworkType();
    }
}
