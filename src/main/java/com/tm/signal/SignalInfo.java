package com.tm.signal;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * One signal sample: the strength in dBm, the level (0 to 4) and the network type it was measured
 * on. It is built from the telephony SignalStrength or, on a device without a phone, from the
 * Wi-Fi RSSI. A strength of 99 means no signal.
 */
public class SignalInfo {

    private static final int NO_SIGNAL = 99;

    private final int networkType;
    private final boolean wifi;
    private int signalStrength = NO_SIGNAL;
    private int signalLevel = 0;
    private Integer bitErrorRate = null;
    private int cellLocationCode = -1;

    /**
     * @param signal      the telephony signal, or null when there is no service
     * @param networkType TelephonyManager network type
     * @param cell        the serving cell, may be null
     */
    public SignalInfo(SignalStrength signal, int networkType, CellLocation cell) {
        this.networkType = networkType;
        this.wifi = false;

        if (signal != null) {
            readSignal(signal);
        }

        if (cell instanceof GsmCellLocation) {
            cellLocationCode = ((GsmCellLocation) cell).getLac();
        } else if (cell instanceof CdmaCellLocation) {
            cellLocationCode = ((CdmaCellLocation) cell).getNetworkId();
        }
    }

    /**
     * @param rssi        Wi-Fi RSSI in dBm
     * @param level       the RSSI's level (0 to 4)
     * @param networkType TelephonyManager network type
     */
    public SignalInfo(int rssi, int level, int networkType) {
        this.networkType = networkType;
        this.wifi = true;
        this.signalStrength = rssi;
        this.signalLevel = level;
    }

    private void readSignal(SignalStrength signal) {
        if (signal.isGsm()) {
            int ber = signal.getGsmBitErrorRate();
            if (ber >= 0 && ber != NO_SIGNAL) {
                bitErrorRate = ber;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<CellSignalStrength> strengths = signal.getCellSignalStrengths();
            if (strengths != null && !strengths.isEmpty()) {
                CellSignalStrength strength = strengths.get(0);
                int dbm = strength.getDbm();
                // CellInfo.UNAVAILABLE marks a missing value
                signalStrength = (dbm == Integer.MAX_VALUE) ? NO_SIGNAL : dbm;
                signalLevel = strength.getLevel();
            }
            return;
        }

        if (signal.isGsm()) {
            // asu 0 to 31 is -113 to -51 dBm, 99 is unknown
            int asu = signal.getGsmSignalStrength();
            signalStrength = (asu == NO_SIGNAL || asu < 0) ? NO_SIGNAL : -113 + 2 * asu;
        } else {
            int dbm = signal.getCdmaDbm();
            signalStrength = (dbm >= 0) ? NO_SIGNAL : dbm;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            signalLevel = signal.getLevel();
        }
    }

    /**
     * @return the TelephonyManager network type of the sample
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * @return the strength in dBm, 99 when there is no signal
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * @return the level, 0 (none or poor) to 4 (great)
     */
    public int getSignalLevel() {
        return signalLevel;
    }

    /**
     * @return the GSM bit error rate (0 to 7), null when unknown
     */
    public Integer getBitErrorRate() {
        return bitErrorRate;
    }

    /**
     * @return the location area code (GSM/UMTS/LTE) or network id (CDMA) of the serving cell, -1
     * when unknown
     */
    public int getCellLocationCode() {
        return cellLocationCode;
    }

    /**
     * Report block sig{source|networkType|dBm|level|ber}, source "m" for mobile or "w" for Wi-Fi.
     */
    public CharSequence toReportString() {
        StringBuilder builder = new StringBuilder();
        builder.append("sig{");
        builder.append(wifi ? "w" : "m");
        builder.append("|").append(networkType);
        builder.append("|").append(signalStrength);
        builder.append("|").append(signalLevel);
        builder.append("|").append(bitErrorRate == null ? "" : bitErrorRate.toString());
        builder.append("}");
        return builder;
    }

    @Override
    public String toString() {
        return toReportString().toString();
    }
}
