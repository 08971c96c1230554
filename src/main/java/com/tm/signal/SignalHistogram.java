/*
 * Builds per-cell histograms of how long the device spent at each signal level, driven by
 * signal-strength callbacks. Each call to onSignalStrengthEvaluatedChanged charges the seconds
 * since the previous call to the previous cell and signal level. The mobile, wifi or off map that
 * receives them is chosen by the current active network, and each accumulating call also feeds a
 * shared SignalStrengthTrace. Switches between cells on consecutive samples are counted per new
 * cell. appendHistogram writes all four maps into a brace-delimited text block and then clears
 * them, so each report covers only the span since the previous one.
 */
package com.tm.signal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tm.monitoring.CoreMediator;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.lanberio.util.CellSnapshot;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class SignalHistogram implements ROSignalStrengthEvaluatedChangedListener {
    /**
     * Static, so every instance shares one trace; each constructor reassigns it from
     * SignalStrengthTrace.getInstance().
     */
    private static SignalStrengthTrace trace;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyy HH:mm:ss.SSS");
    protected Integer lastSignal;
    protected boolean clearing = false;
    protected boolean processing = false;
    protected long lastTime = 0;
    protected SignalInfo lastSample = null;
    protected String lastCellId = null;
    protected Date clearedAt = new Date();
    protected ConnectivityManager connectivityManager;
    protected TelephonyManager telephonyManager;
    /**
     * Keyed by the string from CellSnapshot.describeNetwork(); each value accumulates seconds per
     * signal level for that cell.
     */
    protected HashMap<String, SignalLevelExposure> mobileCells = new HashMap<>(10);
    protected HashMap<String, SignalLevelExposure> wifiCells = new HashMap<>(10);
    protected HashMap<String, SignalLevelExposure> offCells = new HashMap<>(10);
    /**
     * Counts, per cell description, how often consecutive accumulating samples switched into that
     * cell.
     */
    protected HashMap<String, Integer> newCells = new HashMap<>(10);

    public SignalHistogram() {
        connectivityManager = CoreMediator.getConnectivityManager();
        telephonyManager = CoreMediator.getTelephonyManager();
        trace = SignalStrengthTrace.getInstance();
    }

    /**
     * Forgets the previous sample without touching the histograms, so the next callback only
     * stores a new baseline and adds no duration.
     */
    public void reset() {
        lastTime = 0;
        lastSample = null;
        lastCellId = null;
        lastSignal = null;
    }

    /**
     * Records a new signal sample and adds the time spent at the previous signal level
     * to the histogram of the previous cell.
     * @param signalInfo SignalInfo - Gsm or Wifi signal information
     */
    @Override
    public void onSignalStrengthEvaluatedChanged(SignalInfo signalInfo) {
        try {
            long ts = System.currentTimeMillis();

            // Drops a callback that arrives while one is still running; the finally block clears
            // the flag on every exit after this point, including the null return.
            if (processing) {
                return;
            }

            if (signalInfo == null) {
                return;
            }

            processing = true;

            int iSig = signalInfo.getSignalStrength();

            String sNwSubtype = "off";
            String sNetworkType = "";

            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

            // Without an active network, or for any other network type, sNetworkType stays empty
            // and sNwSubtype stays off, which routes the duration to offCells below.
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile Network Subtype
                sNetworkType = "mobile";
                sNwSubtype = sNetworkType + (ni.getSubtypeName().equals("LTE") ? " LTE" : " GSM");

            } else if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                // WIFI Network Subtype
                if (NetworkTools.isLte(signalInfo.getNetworkType())) {
                    sNetworkType = "wifi";
                    sNwSubtype = sNetworkType + " LTE";
                } else if (NetworkTools.getNetworkTypeName(signalInfo.getNetworkType()).equals("UNKNOWN")) {
                    sNwSubtype = "off";
                    sNetworkType = "wifi";
                } else {
                    sNetworkType = "wifi";
                    sNwSubtype = sNetworkType + " GSM";
                }
            }


            // Only the subtype passed to the trace changes; sNetworkType is untouched, so the
            // choice of histogram map below is unaffected.
            if (iSig == 99) {
                sNwSubtype = "off";
            }

            Logger.verbose("RO.SignalStrength", "Network subtype: " + sNwSubtype);
            Logger.verbose("RO.SignalStrength", "Network signal strength: " + iSig);

            String currentCellId = CellSnapshot.describeNetwork();

            // Accumulation needs a complete previous sample, so after reset() or clearHistogram()
            // the null fields make the first call only store state.
            if (lastSample != null && lastTime > 0 && lastSignal != null
                    && lastCellId != null && currentCellId != null && (!clearing)) {

                // The millisecond difference is cast to int before dividing and then truncated to
                // whole seconds: lastTime 10000 and ts 12500 give 2.
                Integer delta = (int) (ts - lastTime) / 1000;

                Logger.verbose("RO.SignalStrength.S6", "Sig: " + lastSignal + " dt: " + delta.intValue());

                //forced change of sign for dbm for negative values of wifi
                int traceSignal = iSig;
                // Example: an LTE reading of 95 is traced as -95; 99, zero and negative values
                // pass unchanged.
                if(iSig > 0 && iSig < 140 && iSig != 99 && NetworkTools.isLte(signalInfo.getNetworkType())){
                    traceSignal = iSig * (-1);
                    Logger.verbose("RO.SignalStrength", "Change Sign SignalStrength iSig2 = " + traceSignal);
                }

                // The trace gets the current subtype and signal, whereas the histograms below get
                // the previous cell and level.
                trace.addSample(sNwSubtype, delta.intValue(), traceSignal);

                // Gaps of an hour (3600 s) or more stay out of the per-cell histograms.
                if (delta.intValue() < 3600) {

                    // The map is picked by the current network type, but the key and level are
                    // those of the previous sample, so the interval is charged to the cell the
                    // device was in.
                    if (sNetworkType.equals("mobile")) {

                        SignalLevelExposure exposure = mobileCells.get(lastCellId);

                        if (exposure == null) {
                            exposure = new SignalLevelExposure();
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                            mobileCells.put(lastCellId, exposure);
                        } else {
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                        }

                    } else if (sNetworkType.equals("wifi")) {

                        SignalLevelExposure exposure = wifiCells.get(lastCellId);

                        if (exposure == null) {
                            exposure = new SignalLevelExposure();
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                            wifiCells.put(lastCellId, exposure);
                        } else {
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                        }

                    } else {

                        SignalLevelExposure exposure = offCells.get(lastCellId);

                        if (exposure == null) {
                            exposure = new SignalLevelExposure();
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                            offCells.put(lastCellId, exposure);
                        } else {
                            exposure.addSample(lastSignal, delta.intValue(), ts);
                        }

                    }

                }

                // Example: cells A, B, A, B over four calls yield B=2 and A=1; the first call
                // counts nothing because no previous cell exists.
                if (!currentCellId.equals(lastCellId)) {

                    // new cell reselected!
                    Integer cn = (newCells.containsKey(currentCellId)) ? newCells.get(currentCellId) + 1 : 1;

                    newCells.put(currentCellId, cn);
                }

            }

            // These run even while clearing, so the sample still becomes the baseline; after an
            // exception above they are skipped and the old baseline remains.
            lastCellId = currentCellId;
            lastSample = signalInfo;
            lastTime = ts;
            lastSignal = iSig;

        } catch (Exception e) {
            CoreMediator.countException(e);
        } finally {
            processing = false;
        }
    }

    public SignalStrengthTrace getTrace() {
        return trace;
    }

    /**
     * Removes all collected cell histograms.
     */
    protected void clearHistogram() {
        // While set, onSignalStrengthEvaluatedChanged skips accumulation.
        clearing = true;

        mobileCells.clear();
        wifiCells.clear();
        offCells.clear();
        newCells.clear();

        // Nulling the previous cell makes the next callback restart timing instead of charging the
        // interval to a cell from before the clear.
        lastCellId = null;
        clearedAt = new Date();

        Logger.verbose("RO.SignalStrength", "Cleared Signal Strength Histogram");

        clearing = false;
    }

    /**
     * @return true if no mobile, wifi or off histogram was collected
     */
    private boolean isHistogramEmpty() {
        return mobileCells.isEmpty() && wifiCells.isEmpty()
                && offCells.isEmpty();
    }


    /**
     * Appends the collected histograms to the buffer and clears them afterwards.
     * @param buffer target of the serialized histograms
     */
    public void appendHistogram(StringBuilder buffer) {
        // Output happens only when at least one of the three level maps has data; newCells alone
        // does not trigger it and is kept until a later report.
        if (!isHistogramEmpty()) {
            // Produces
            // SIGNALHISTO{version{1.1}CellsMobile{Size{n}{...}}CellsWifi{...}CellsOff{...}CellsNew{...}},
            // where each cell entry wraps its id and the exposure's own appendTo text, and a
            // new-cell entry wraps id and count, e.g. {{A}{2}}.
            buffer.append("SIGNALHISTO{version{1.1}");

            Set<String> cellIDs = mobileCells.keySet();

            buffer.append("CellsMobile{Size{" + cellIDs.size() + "}{");

            if(cellIDs != null) {
                for (String cellId : cellIDs) {
                    buffer.append("{");
                    buffer.append("{" + cellId + "}");
                    mobileCells.get(cellId).appendTo(buffer);
                    buffer.append("}");
                }
            }

            buffer.append("}}");

            cellIDs = wifiCells.keySet();

            buffer.append("CellsWifi{Size{" + cellIDs.size() + "}{");

            if (cellIDs != null) {
                for (String cellId : cellIDs) {
                    buffer.append("{");
                    buffer.append("{" + cellId + "}");
                    wifiCells.get(cellId).appendTo(buffer);
                    buffer.append("}");
                }
            }

            buffer.append("}}");

            cellIDs = offCells.keySet();

            buffer.append("CellsOff{Size{" + cellIDs.size() + "}{");

            if (cellIDs != null) {
                for (String cellId : cellIDs) {
                    buffer.append("{");
                    buffer.append("{" + cellId + "}");
                    offCells.get(cellId).appendTo(buffer);
                    buffer.append("}");
                }
            }

            buffer.append("}}");

            cellIDs = newCells.keySet();

            buffer.append("CellsNew{Size{" + cellIDs.size() + "}{");

            if (cellIDs != null) {
                for (String cellId : cellIDs) {
                    buffer.append("{");
                    buffer.append("{" + cellId + "}");
                    buffer.append("{" + newCells.get(cellId) + "}");
                    buffer.append("}");
                }
            }

            buffer.append("}}");

            buffer.append("}");

            // Clearing after writing means each report covers only data since the previous report;
            // it also empties newCells.
            clearHistogram();

        }
    }
}
