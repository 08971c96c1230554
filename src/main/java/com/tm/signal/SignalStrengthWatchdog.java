package com.tm.signal;

import android.os.SystemClock;

import com.tm.prefs.PrefStore;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;

import java.util.HashMap;

/**
 * Per network system, this class accumulates a signal exposure distribution. After enough samples
 * it decides whether the source is usable and persists that flag under the source name.
 */
public class SignalStrengthWatchdog {

    private final int minSamples = 10;      // minimum number of samples
    private Integer lastSigLevel = null;    // dBm (wifi, mobile)
    private Long lastTime = null;           // ms

    /**
     * Seeded from the network type at construction. It is refreshed after each sample is credited.
     */
    private int lastNwSys = NetworkTools.getNetworkTypeGroup(NetworkTools
            .getNetworkType());      // current network system (RAT)

    private HashMap<Integer, SignalLevelExposure> signalExposures = null;   // Signal level exposure
    // distribution for each source
    private HashMap<Integer, Boolean> usableSources = null;                 // per RAT the valid flag
    private HashMap<Integer, Long> sampleCounters = null;                   // per RAT the counter
    private String source = "";

    public SignalStrengthWatchdog(boolean bInitialValue, String source) {

        Logger.verbose("RO.SIGNAL.WATCHDOG", " constructor SignalStrengthWatchdog called for source: " + source);

        this.source = source;

        // Only systems 0 to 3 are known. Any other system is reported unusable and is never
        // counted.
        usableSources = new HashMap<>(4);
        usableSources.put(1, bInitialValue);
        usableSources.put(2, bInitialValue);
        usableSources.put(3, bInitialValue);
        usableSources.put(0, bInitialValue);
        // Loaded after the defaults, so stored flags override bInitialValue. Keys absent from
        // storage keep the default.
        loadSourceStates();

        signalExposures = new HashMap<>(4);
        sampleCounters = new HashMap<>(4);
        sampleCounters.put(1, (long) 0);
        sampleCounters.put(2, (long) 0);
        sampleCounters.put(3, (long) 0);
        sampleCounters.put(0, (long) 0);
    }

    /**
     * Restores the usable flags from the stored "key,flag#" list.
     */
    private void loadSourceStates() {
        String result = PrefStore.getSignalLevelSourceRatValidity(source);

        if (result != null) {
            String[] signalLevelSources = result.split("#");

            if (signalLevelSources != null) {
                for (String t : signalLevelSources) {
                    if (t != null) {
                        String[] keyValue = t.split(",");

                        if (keyValue != null && keyValue.length == 2) {
                            // A non-numeric key throws NumberFormatException. For example,
                            // "2,1#3,0#" marks 2 usable and 3 not. Any value other than "1" means
                            // false.
                            int key = Integer.valueOf(keyValue[0]);

                            if (usableSources.containsKey(key)) {
                                usableSources.put(key, keyValue[1].equals("1") ? true : false);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Stores the usable flags as "key,flag#" list.
     */
    private void saveSourceStates() {

        if (usableSources != null) {
            StringBuilder strArray = new StringBuilder();

            for (int key : usableSources.keySet()) {
                // Produces for example "0,1#1,0#2,1#3,1#". The trailing '#' yields no extra entry
                // when split on load.
                strArray.append(key + "," + (usableSources.get(key) == true ? "1" : "0") + "#");
            }

            PrefStore.setSignalLevelSourceRatValidity(source, strArray.toString());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // get/set functions
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param sourceNwType network system to check
     * @return whether the source is flagged as usable; false for unknown network systems
     */
    public boolean isSourceUsable(int sourceNwType) {
        // Unknown systems return false before the map lookup.
        boolean result = true;
        Logger.verbose("RO.SIGNAL.WATCHDOG", ".sourceIsUsable() for NwSys: " + sourceNwType);

        if (!usableSources.containsKey(sourceNwType))
            return false;

        result = usableSources.get(sourceNwType);
        Logger.verbose("RO.SIGNAL.WATCHDOG", ".sourceIsUsable() - " + result);
        return result;
    }

    public void updateSignalLevelDistribution(int newSigLevel) {

        if ((lastSigLevel != null) && (lastTime != null)) {
            // elapsedRealtime keeps wall-clock changes out of the gap. The gap is rounded to
            // seconds, so 1499 ms gives 1 and 400 ms gives 0, which is rejected. Only 1 to 300 s
            // is credited.
            int deltaTime = (int) Math.round((SystemClock.elapsedRealtime() - lastTime) / 1000.0);

            if ((deltaTime >= 1) && (deltaTime <= 5 * 60)) {
                SignalLevelExposure sigExp = null;

                // The time is credited to the previous signal level under the system that was
                // active then.
                if (signalExposures.containsKey(lastNwSys)) {
                    Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateSignalLevelDistribution() for NwSys " + lastNwSys);
                    sigExp = signalExposures.get(lastNwSys);
                    sigExp.dump("RO.SIGNAL.WATCHDOG");
                } else {
                    // A system without history gets a new distribution, which is stored below.
                    sigExp = new SignalLevelExposure();
                    Logger.verbose("RO.SIGNAL.WATCHDOG",
                            ".updateSignalLevelDistribution() lastNwSys is unknown => new signal " +
                                    "exposure map");
                }

                if (sigExp != null) {

                    sigExp.addSample(lastSigLevel, deltaTime, System.currentTimeMillis());
                    Logger.verbose("RO.SIGNAL.WATCHDOG",
                            ".updateSignalLevelDistribution() update signal exposure map NwSys: " +
                                    lastNwSys + " Sig: " + lastSigLevel + " Dur: " + deltaTime);

                    Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateSignalLevelDistribution() new " +
                            "signal exposure map");

                    sigExp.dump("RO.SIGNAL.WATCHDOG");

                    signalExposures.put(lastNwSys, sigExp);
                } else {
                    Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateSignalLevelDistribution() " +
                            "sigExp is null");
                }

                // update the counter
                updateCounters();
                // update last values for signal, time, nwType
                updateLastValues(newSigLevel);
            } else {
                Logger.verbose("RO.SIGNAL.WATCHDOG",
                        ".updateSignalLevelDistribution() - delta not in valid range! value: " +
                                deltaTime + " s");
                // A rejected gap still moves the reference point, so the next delta measures from
                // now.
                updateLastValues(newSigLevel);
            }
        } else {
            Logger.verbose("RO.SIGNAL.WATCHDOG",
                    ".updateSignalLevelDistribution() - initial condition satisfied");
            updateLastValues(newSigLevel);
        }
    }

    /**
     * @param newSigLevel signal level to remember as the last one
     */
    private void updateLastValues(int newSigLevel) {
        lastSigLevel = newSigLevel;
        lastTime = SystemClock.elapsedRealtime();
        lastNwSys = NetworkTools.getNetworkTypeGroup(NetworkTools.getNetworkType());

        Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateInternalValues() lastSigLevel: " +
                lastSigLevel + " lastTime: " + lastTime / 1000L + " s lastNwSys: " + lastNwSys);
    }

    /**
     * Counts samples of the current network system and verifies the source once the
     * minimum number of samples is reached.
     */
    private void updateCounters() {
        Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateCounters()");
        Long counter = getSampleCounter();

        if (counter != null) {
            Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateCounters() counter: " +
                    counter + " (min number of samples " + minSamples + ")");
            // Counting stops at minSamples. Verification runs when the counter goes from 9 to 10.
            // A failed check stores 1, so nine more samples follow before the next check. A passed
            // check stores 10, which ends checking.
            if (counter < minSamples) {
                if (counter + 1 >= minSamples) {
                    // verify the signal exposure for the dedicated
                    // network type (or source)
                    if (!verifySource()) {
                        counter = (long) 0;
                    }

                    Logger.verbose("RO.SIGNAL.WATCHDOG", ".updateCounters() min number of " +
                            "samples (" + minSamples + ") was exceeded, temp = " + counter);
                }

                setSampleCounter(counter + 1);
            }
        }
    }

    /**
     * @return whether the signal exposure state of the current network system is 1 or 5
     */
    private boolean verifySource() {
        // State 1 marks the system usable. Any state below 2 other than 1 marks it unusable. State
        // 5 marks it unusable but still returns true, which stops re-checking. States 2 to 4 leave
        // the flag and return false, so verification repeats.
        boolean result = false;
        Logger.verbose("RO.SIGNAL.WATCHDOG", ".verifySource() " + source);
        // check whether the history is ok or not (depending actual nw Type)
        if (signalExposures.containsKey(lastNwSys)) {

            SignalLevelExposure sigLevelExposure = signalExposures.get(lastNwSys);
            int signalLevelState = sigLevelExposure.getState();
            result = (signalLevelState == 1) || (signalLevelState == 5);

            if ((signalLevelState < 2) || (signalLevelState == 5)) {
                usableSources.put(lastNwSys,
                        (signalLevelState == 1)); // update the usable flag for NwSys
                saveSourceStates();
            }
        }

        return result;
    }

    /**
     * @return the sample counter of the current network system, or null if it has none
     */
    private Long getSampleCounter() {
        Long counter = null;

        if (sampleCounters.containsKey(lastNwSys)) {
            counter = sampleCounters.get(lastNwSys);
        }

        return counter;
    }

    /**
     * @param newValue new sample counter of the current network system
     */
    private void setSampleCounter(long newValue) {
        // Counters exist only for the four known systems. Other systems are ignored.
        if (sampleCounters.containsKey(lastNwSys)) {
            sampleCounters.put(lastNwSys, newValue);
        }
    }
}
