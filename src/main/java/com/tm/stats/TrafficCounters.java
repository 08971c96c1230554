package com.tm.stats;

public class TrafficCounters {

    public long wifiRxBytes;

    public long wifiTxBytes;

    public long mobileRxBytes;

    public long mobileTxBytes;

    public TrafficCounters() {
        reset();
    }



    public void reset() {
        wifiRxBytes = -1;
        wifiTxBytes = -1;
        mobileRxBytes = -1;
        mobileTxBytes = -1;
    }



    public void addWifi(long rx, long tx) {
        if(rx >= 0)
            if(wifiRxBytes >= 0)
                wifiRxBytes += rx;
            else
                wifiRxBytes = rx;

        if(tx >= 0)
            if(wifiTxBytes >= 0)
                wifiTxBytes+=tx;
            else
                wifiTxBytes = tx;
    }



    public void addMobile(long rx, long tx) {
        if(rx >= 0)
            if(mobileRxBytes >= 0)
                mobileRxBytes += rx;
            else
                mobileRxBytes = rx;

        if(tx >= 0)
            if(mobileTxBytes >= 0)
                mobileTxBytes+=tx;
            else
                mobileTxBytes = tx;
    }


    public long getWifiRxBytes() {
        return wifiRxBytes >= 0 ? wifiRxBytes : 0;
    }

    public long getWifiTxBytes() {
        return wifiTxBytes >= 0 ? wifiTxBytes : 0;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes >= 0 ? mobileRxBytes : 0;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes >= 0 ? mobileTxBytes : 0;
    }


    public long getTotalRxBytes() {
        return getWifiRxBytes() + getMobileRxBytes();
    }

    public long getTotalTxBytes() {
        return getWifiTxBytes() + getMobileTxBytes();
    }
}
