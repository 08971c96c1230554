/*
 * Keeps one traffic trace per uid in a hashtable guarded by a ReentrantLock. The hashtable holds
 * the total trace, four tethering traces, a debug trace and some fixed server uids, and app traces
 * are added as new uids report traffic. Each update reads the device byte counters and turns them
 * into deltas against the previous reading. It books those deltas on the total trace as mobile or
 * Wi-Fi, reads per-app counters into app traces and gives each tethering trace a record. It then
 * checks limits, flushes monitoring and saves the running totals to preferences at most once a
 * minute. Before reporting, summarising or copying, distributeTraffic splits each closed total
 * record across the app and tethering records inside it and merges settled neighbours. For
 * persistence, isReady makes a copy and resets the running totals, serialize writes the copy, and
 * loadFromStorage rebuilds everything from the database and the preference backups.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.tm.config.FeatureFlags;
import com.tm.loctraffic.LocationTrafficMediator;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.PhoneActivityLog;
import com.tm.monitoring.UidTrafficStats;
import com.tm.stats.NetworkStats;
import com.tm.stats.TrafficCounters;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;
import com.lanberio.util.DataHelper;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IDBSerialization;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.Periods.Period;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The IDBSerialization calls work as a pair: isReady prepares a copy of the traces in savedTraces,
 * then serialize writes it or cancel drops it; serialize does nothing if no copy is pending.
 */
public class TrafficTraceManager implements IDBSerialization {

    /**
     * Fixed ids shared with the rest of the class: 1 keys the total trace, 6 labels the computed
     * system summary, 3 the app-sum entry, 8 the debug trace, and 2 is the uid whose records
     * distributeTraffic only marks as limited.
     */
    public static int getSystemType() {
        return 6;
    }
    public static int getTotalType() {
        return 1;
    }
    public static int getOtherType() {
        return 2;
    }
    public static int getAppSumType() {
        return 3;
    }
    public static int getFourthType() {
        return 4;
    }
    public static int getDebugType() {
        return 8;
    }
    /**
     * Keys of the four tethering traces that createDefaultTraces adds and updateTraffic feeds on
     * every call.
     */
    public static int getUsbTetheringType() {return 7;}
    public static int getWifiTetheringType() {return 5;}
    public static int getBluetoothTetheringType() {return 10;}
    public static int getUnknownTetheringType() {return 11;}

    // traces by uid
    private final Hashtable<Integer,UidTrace> traces;
    /**
     * Read once from FeatureFlags in the constructor. The app flags gate updateAppTraces for the
     * current network kind, the total flags gate booking on the total trace, and updateTraffic
     * returns at once if all four are false.
     */
    boolean appsMobileEnabled, appsWifiEnabled;
    boolean totalMobileEnabled, totalWifiEnabled;
    /**
     * Passed into every updateEntry call; it starts from PowerManager in the constructor and later
     * changes only through setScreenOn.
     */
    private boolean screenOn;
    /**
     * Copy made by isReady and handed to the database by serialize; null means nothing is pending,
     * and serialize and cancel both set it back to null.
     */
    private Hashtable<Integer,UidTrace> savedTraces = null;

    /**
     * backupDate is set by recordStore and resetDate at the start of loadFromStorage, where it
     * also timestamps the restored backup records; appendReport writes both.
     */
    private Date backupDate;
    private Date resetDate;

    /**
     * Store and load outcomes counted since the last report; appendReport writes them as
     * success#fail pairs and then zeroes them.
     */
    private int storeFailCount;
    private int storeSuccessCount;
    private int loadFailCount;
    private int loadSuccessCount;
    /**
     * -1 means no store was recorded since the last report.
     */
    private int backupDuration = -1;
    private int backupDurationTotal = -1;
    /**
     * Milliseconds taken by the last loadFromStorage, set back to -1 once reported.
     */
    private long dbLoadTime;

    /**
     * Rebuilt by buildSummaries as parallel lists: each add to visibleSummaries is followed by the
     * matching add to visibleNames, so index i of one belongs to index i of the other.
     */
    private List<String> visibleNames;
    private List<AppTrafficEntry> visibleSummaries;

    /**
     * Guards the traces and the running counters; every public entry point that changes traces
     * takes it, and the private helpers expect the caller to hold it.
     */
    private final ReentrantLock traceLock = new ReentrantLock();
    /**
     * periodType is passed to buildTrace and toServerDataString; period only picks the Day branch
     * in buildSummaries and starts as the first enum constant.
     */
    private int periodType = 1;
    private Period period = Period.values()[0];

    /**
     * Reused buffer for one counter reading; readSnapshot zeroes it before each fill.
     */
    private TrafficSnapshot trafficSnapshot;

    /**
     * Set in the constructor for the device models it matches; such devices read counters through
     * NetworkStats into legacyTrafficSource instead of TrafficStats.
     */
    private boolean legacyDevice = false;
    private TrafficCounters legacyTrafficSource = null;

    /**
     * Size of the last non-null uid list given to update, reported as UIDsReg.
     */
    private int registeredUidCount;

    /**
     * Counter readings used as the baseline for the next delta. -1 means no baseline yet, so the
     * first reading books a zero delta and only seeds the baseline.
     */
    private long lastTotalRx = -1;
    private long lastMobileRx = -1;
    private long lastTotalTx = -1;
    private long lastMobileTx = -1;
    /**
     * Bytes booked on the total trace since the last isReady or reset; saved as the bck.d*
     * preferences and read back by restoreBackup.
     */
    private long mobileRxTotal = 0;
    private long mobileTxTotal = 0;
    private long wifiRxTotal = 0;
    private long wifiTxTotal = 0;
    /**
     * Wi-Fi bytes counted since the trace was created. Unlike the totals above they are never
     * reset, so WifiMonitor can take per-connection deltas from them.
     */
    private long wifiRxCount = 0;
    private long wifiTxCount = 0;
    /**
     * elapsedRealtime of the last saveTraffic. It starts at 0, so the first update saves once the
     * device has been up for more than a minute.
     */
    private long lastSaveTime = 0;

    /**
     * Per-app totals from the last app update, keyed by uid; only uids above 12 with some positive
     * counter are kept, and saveTraffic serializes them.
     */
    private final SparseArray<ByteCounters> appTraffic;

    /**
     * The traces table must exist before createDefaultTraces fills it, and CoreMediator must
     * already provide feature flags and a context, because both are read here.
     */
    public TrafficTraceManager() {

        // The listed model prefixes switch counter reading to the legacy source; every other
        // model, or a null model, uses TrafficStats.
        if(Build.MODEL != null && (Build.MODEL.startsWith("GT-S5570") || Build.MODEL.startsWith("GT-S5660")
                || Build.MODEL.startsWith("GT-S5670") || Build.MODEL.startsWith("GT-S5830"))) {
                legacyDevice = true;
                legacyTrafficSource = new TrafficCounters();
        }else {
            legacyDevice = false;
        }

        trafficSnapshot = new TrafficSnapshot();

        traces = new Hashtable<Integer, UidTrace>(30);

        // The flags are copied once, so flag changes made after construction do not reach this
        // instance.
        FeatureFlags ff = CoreMediator.getFeatureFlags();
        appsMobileEnabled = ff.isAppsMobileData();
        appsWifiEnabled = ff.isAppsWifiData();
        totalMobileEnabled = ff.isTotalMobileData();
        totalWifiEnabled = ff.isTotalWifiData();

        createDefaultTraces();

        final PowerManager power = (PowerManager) CoreMediator.getContext().getSystemService(Context.POWER_SERVICE);
        // Seeds the screen state so that records made before the first setScreenOn call carry the
        // current state.
        screenOn = power.isScreenOn();

        appTraffic = new SparseArray<ByteCounters>(10);
        // The tetheringTracker field is declared further down with a null initializer. Field
        // initializers run before the constructor body wherever they appear, so this assignment is
        // the value that stays.
        tetheringTracker = new TetheringTraffic();
    }

    /**
     * Both duration fields get the same value and backupDate becomes the current time; the counts
     * feed the DBstats part of the next report.
     */
    public void recordStore(int durationInMs, boolean success) {
        backupDuration = durationInMs;
        backupDurationTotal = durationInMs;
        backupDate = new Date();
        if (success)
            storeSuccessCount++;
        else
           storeFailCount++;
    }

    /**
     * Drops all booked history. The running totals go to zero and the mobile baselines to -1, so
     * the next update seeds new baselines, while the total baselines are kept. The same values are
     * written to preferences so a later restoreBackup does not bring back the old totals. Finally
     * the trace table is rebuilt with only the fixed traces.
     */
    public void reset() {
        traceLock.lock();
        // keep this inside the try-finally block
        try {
            wifiRxTotal = 0;
            wifiTxTotal = 0;
            mobileRxTotal = 0;
            mobileTxTotal = 0;

            lastMobileRx = -1;
            lastMobileTx = -1;

            // A failure to write preferences is counted but does not stop the in-memory reset.
            try {
                PrefsEditor editor = new PrefsEditor();
                editor.putLong("bck.mr", -1);
                editor.putLong("bck.mt", -1);
                editor.putLong("bck.dmr", 0);
                editor.putLong("bck.dmt", 0);
                editor.putLong("bck.dwr", 0);
                editor.putLong("bck.dwt", 0);
                editor.commit();
            } catch (Exception ex) {
                CoreMediator.countException(ex);
            }
            // Recreating the defaults removes every app trace along with its records.
            createDefaultTraces();
            flushMonitoring();
        }
        finally {
            traceLock.unlock();
        }
    }

    /**
     * Empties the table and puts in the eight fixed traces. Only the debug trace is marked
     * isSystem, which is what keeps it out of buildSummaries; app uids are added later as they
     * show traffic.
     */
    private void createDefaultTraces() {
        traces.clear();

        // create a trace to track total traffic
        final UidTrace totalTrace = new UidTrace(1, "Total Traffic");
        totalTrace.isSystem = false;
        traces.put(totalTrace.getUid(), totalTrace);

        // create a trace to track WiFi hotspot tethering traffic
        final UidTrace wifiTethering = new UidTrace(5, "Tethering Traffic (WiFi Hotspot)");
        wifiTethering.isSystem = false;
        traces.put(wifiTethering.getUid(), wifiTethering);

        // create a trace to track USB tethering traffic
        final UidTrace usbTethering = new UidTrace(7, "Tethering Traffic (USB)");
        usbTethering.isSystem = false;
        traces.put(usbTethering.getUid(), usbTethering);

        // create a trace to track Bluetooth tethering traffic
        final UidTrace bluetoothTethering = new UidTrace(10, "Tethering Traffic (BlueTooth)");
        bluetoothTethering.isSystem = false;
        traces.put(bluetoothTethering.getUid(), bluetoothTethering);

        // create a trace to track tethering traffic of unknown interfaces
        final UidTrace unknownTethering = new UidTrace(11, "Tethering Traffic (Unknown)");
        unknownTethering.isSystem = false;
        traces.put(unknownTethering.getUid(), unknownTethering);

        // create a debug trace
        final UidTrace debugTrace = new UidTrace(8, "DEBUG ONLY: SET_TRAFFIC");
        debugTrace.isSystem = true;
        traces.put(debugTrace.getUid(), debugTrace);

		// create a trace to track media server traffic
        final UidTrace mediaServer = new UidTrace(1013, "Android Media Server");
        mediaServer.isSystem = false;
        traces.put(mediaServer.getUid(), mediaServer);

        // create a trace to track DRM server traffic
        final UidTrace drmServer = new UidTrace(1019, "Android DRM Server");
        drmServer.isSystem = false;
        traces.put(drmServer.getUid(), drmServer);

    }

    /**
     * Returns 0 if traces is null; otherwise it is the current table size, fixed traces included.
     */
    public int getTraceCount() {
        return (traces == null) ? 0 : traces.size();
    }

    /**
     * Writes the AppData block for the server. Under the lock it first prunes uninstalled uids and
     * distributes total traffic so the figures are settled. Each trace then writes its own part
     * into a side buffer. A null builder is ignored.
     */
    public void appendReport(StringBuilder out) {
        if(out != null) {

            // keep this inside the try-finally block
            traceLock.lock();
            try {

                // Start of the dl{} figure, which therefore includes the pruning and distribution
                // time.
                final long startTime = SystemClock.elapsedRealtime();

                // before we report out make certain that we have
                // removed uids that have been
                // uninstalled and make certain all traces are updated.
                removeStaleUids();
                distributeTraffic();


                PackageManager pm = CoreMediator.getContext().getPackageManager();
                StringBuilder sb = new StringBuilder();


                for (UidTrace trace : traces.values()){


                    trace.toServerDataString(sb, periodType, pm);
                }

                // If no trace wrote anything, nothing is appended and the load and store
                // statistics are kept for the next report.
                if (sb.length() > 0){
                    out.append("AppData{");
                    out.append("v{3}");
                    if (traces != null){
                        out.append("UIDs{" + traces.size() + "}");
                    }
                    if (visibleSummaries != null){
                        out.append("UIDsVis{" + visibleSummaries.size() + "}");
                    }
                    out.append("UIDsReg{" + registeredUidCount + "}");
                    out.append("dtDBbck{" + DateUtil.formatDate(backupDate) + "}");
                    out.append("dtDBrst{" + DateUtil.formatDate(resetDate) + "}");
                    out.append("dlDBbck{" + backupDuration + "}");
                    out.append("dlDBbckT{" + backupDurationTotal + "}");
                    out.append("dlDBrst{" + dbLoadTime + "}");
                    out.append("DBstats{"+storeSuccessCount+"#"+storeFailCount+"#"+loadSuccessCount+"#"+loadFailCount+"}");
                    // Zeroed only after being written, so each report covers the period since the
                    // previous written report.
                    storeFailCount = storeSuccessCount = loadFailCount = loadSuccessCount = 0;
                    backupDuration = backupDurationTotal = -1;
                    dbLoadTime = -1;
                    out.append(sb.toString());
                    out.append("dl{" + (SystemClock.elapsedRealtime() - startTime) + "}");

                    // tif{} carries the tethering interface names known to the tracker.
                    if (tetheringTracker != null){
                        out.append("tif{" + tetheringTracker.getInterfaceNames() + "}");
                    }
                    out.append("}");
                }
            }
            catch (Exception e) {
                // On an exception the block is closed with "}exception{message}"; any text already
                // appended stays in the builder.
                CoreMediator.countException(e);
                out.append("}exception{" + e.getMessage() + "}");
                Logger.logException("RO.DataTrace", e);
            }
            finally {
                traceLock.unlock();
            }
        }
    }

    /**
     * Passes a null uid list with a non-zero source, which makes updateTraffic read every uid
     * already in the table.
     */
    private void updateAll(long timestamp, boolean isMobile, int source){
        updateTraffic(null, timestamp, isMobile, source);
    }

    /**
     * Updates the total, app and tethering traces with the current traffic
     * of the given uids.
     */
    public void update(ArrayList<Integer> uids, long timestamp, boolean isMobile) {
        traceLock.lock();
        // keep this inside the try-finally block
        try {
            // A null list leaves registeredUidCount unchanged. With source 0 and a null list,
            // updateTraffic returns without reading anything.
            if (uids != null){
                registeredUidCount = uids.size();
            }

            // Source 0 means only the listed uids are read; fixed traces not in the list get no
            // app update, although the total and tethering traces are still booked.
            updateTraffic(uids, timestamp, isMobile, 0);
        }
        finally {
            traceLock.unlock();
        }
    }

    /**
     * Fills the snapshot from TrafficStats, or on legacy devices from counters collected by
     * NetworkStats; mobile and total are read in one pass so the sanity check in updateTraffic
     * compares matching readings.
     */
    private void readSnapshot(TrafficSnapshot shot) {
        shot.reset();

        if (!legacyDevice) {
            shot.totalRx = TrafficStats.getTotalRxBytes();
            shot.mobileRx = TrafficStats.getMobileRxBytes();
            shot.totalTx = TrafficStats.getTotalTxBytes();
            shot.mobileTx = TrafficStats.getMobileTxBytes();
        } else {
            NetworkStats.collectTrafficCounters(legacyTrafficSource);
            shot.totalRx = legacyTrafficSource.getTotalRxBytes();
            shot.mobileRx = legacyTrafficSource.getMobileRxBytes();
            shot.totalTx = legacyTrafficSource.getTotalTxBytes();
            shot.mobileTx = legacyTrafficSource.getMobileTxBytes();
        }
    }

    private TetheringTraffic tetheringTracker = null;

    /**
     * Requires the caller to hold traceLock. It computes counter deltas, books them on the total
     * trace, updates app and tethering traces, checks limits and flushes, and saves totals when
     * more than a minute has passed. Any exception is counted and swallowed, so one failed step
     * skips the rest of the call.
     */
    private void updateTraffic(ArrayList<Integer> uids,
                               long timestamp,
                               boolean isMobile,
                               int source) {

        // Nothing is read or booked when every trace kind is disabled, or when neither a uid list
        // nor a source was given.
        if ((!appsMobileEnabled &&
                !appsWifiEnabled &&
                !totalMobileEnabled &&
                !totalWifiEnabled)   ||
                (uids==null && source==0)){
            return; // no traces active if all are disabled
        }

        try {
            // -1 marks a delta that could not be computed.
            long deltaTotalRx = -1, deltaMobileRx = -1, deltaTotalTx = -1, deltaMobileTx = -1;

            readSnapshot(trafficSnapshot);

            // The total delta needs a baseline of 0 or more, while the mobile delta below needs a
            // baseline above 0, so a stored mobile baseline of 0 is treated like no baseline.
            if (lastTotalRx >= 0 && lastTotalTx >= 0) {
                deltaTotalRx = trafficSnapshot.totalRx - lastTotalRx;
                deltaTotalTx = trafficSnapshot.totalTx - lastTotalTx;
            }
            if (lastMobileRx > 0 && lastMobileTx > 0) {
                deltaMobileRx = trafficSnapshot.mobileRx - lastMobileRx;
                deltaMobileTx = trafficSnapshot.mobileTx - lastMobileTx;
            }
            // Discards a mobile delta that exceeds 110% of the total delta. For example, a total
            // rx delta of 1000 against a mobile rx delta of 1200 fails, since 1200 > 1100. If the
            // total delta is still -1, the limit is -1.1, so any mobile delta is discarded too.
            if (deltaMobileRx > (deltaTotalRx * 1.1) || deltaMobileTx > (deltaTotalTx * 1.1)) {
                deltaMobileRx = -1;
                deltaMobileTx = -1;
            }
            // A negative delta means no baseline or a counter that went down. It books zero and
            // takes the current reading as the new baseline instead of booking a negative amount.
            if (deltaTotalRx < 0 || deltaTotalTx < 0) {
                deltaTotalRx = deltaTotalTx = 0;
                lastTotalRx = trafficSnapshot.totalRx;
                lastTotalTx = trafficSnapshot.totalTx;
            }
            if (deltaMobileRx < 0 || deltaMobileTx < 0) {
                deltaMobileRx = deltaMobileTx = 0;
                lastMobileRx = trafficSnapshot.mobileRx;
                lastMobileTx = trafficSnapshot.mobileTx;
            }

            // track the total traffic stats using delta totals
            boolean tmpIsMobile = isMobile;
            if (totalMobileEnabled || totalWifiEnabled) {
                final UidTrace tmp = traces.get(1);
                if (tmp != null) {
                    // use the mobile flag of the last total record if there is one
                    TrafficRecord lastEntry = tmp.getLastEntry();
                    if (lastEntry != null)
                        tmpIsMobile = lastEntry.isMobile;
                    if (tmpIsMobile && totalMobileEnabled) {
                        // The value updateEntry returns replaces source for the rest of this call,
                        // so it decides whether every traced uid is read and what the app and
                        // tethering records get.
                        source = tmp.updateEntry(timestamp, isMobile,
                                deltaMobileRx, deltaMobileTx, screenOn, source, "total traffic");
                        // Mobile baselines move only when a mobile interval is booked.
                        lastMobileRx = trafficSnapshot.mobileRx;
                        lastMobileTx = trafficSnapshot.mobileTx;
                        mobileRxTotal += deltaMobileRx;
                        mobileTxTotal += deltaMobileTx;
                        bookPlaceTraffic(deltaMobileRx, deltaMobileTx, 0, 0);
                    } else if (!tmpIsMobile && totalWifiEnabled) {
                        source = tmp.updateEntry(timestamp, isMobile,
                                deltaTotalRx, deltaTotalTx, screenOn, source, "total traffic");
                        // In a Wi-Fi interval the total-counter delta is booked as Wi-Fi, and it
                        // also grows the Wi-Fi counts that reset and isReady never zero.
                        wifiRxTotal += deltaTotalRx;
                        wifiTxTotal += deltaTotalTx;
                        wifiRxCount += deltaTotalRx;
                        wifiTxCount += deltaTotalTx;
                        bookPlaceTraffic(0, 0, deltaTotalRx, deltaTotalTx);
                    }

                    // The total baselines move even if neither branch booked anything, for example
                    // a mobile interval with mobile tracking off, so that traffic is dropped
                    // rather than carried into the next delta.
                    lastTotalRx = trafficSnapshot.totalRx;
                    lastTotalTx = trafficSnapshot.totalTx;
                } else {
                    Logger.info("RO.DataTrace", this.getClass().getSimpleName() +
                            ": missing for total traffic");
                }
            }

            // Gives the uid list a value so the source branch below can add keys to it.
            if (uids == null) {
                uids = new ArrayList<Integer>(traces.size());
            }

            // With a non-zero source, every key in the table is added once; contains prevents
            // duplicates of uids the caller already listed.
            if( source != 0 ) { // add all traced uids
                Enumeration<Integer> e = traces.keys();
                while(e.hasMoreElements()) {
                    Integer key = e.nextElement();
                    if (!uids.contains(key)){
                        uids.add(key);
                    }
                }
            }

            updateAppTraces(timestamp, isMobile, source, uids);

            //--******************-TETHER-TRAFFIC-WIFI********************************------------
            tetheringTracker.updateTethering();
            if ( tetheringTracker.getTetheringUid() == 1) {

                Logger.verbose("RO.DataTrace", "WIFI-TetheringTraffic " +
                        "Rx: " + tetheringTracker.getDeltaRx() +
                        " Tx: " + tetheringTracker.getDeltaTx());

                updateTethering(5,
                        tetheringTracker.getDeltaRx(),
                        tetheringTracker.getDeltaTx(),
                        timestamp,
                        true,
                        source);
            } else {
                updateTethering(5, 0, 0, timestamp, true, source);
            }

            //--******************-TETHER-TRAFFIC-USB*********************************------------
            if ( tetheringTracker.getTetheringUid() == 2) {
                Logger.verbose("RO.DataTrace", "USB-TetheringTraffic "  +
                        "Rx: " + tetheringTracker.getDeltaRx() +
                        " Tx: " + tetheringTracker.getDeltaTx());

                updateTethering(7, tetheringTracker.getDeltaRx(), tetheringTracker.getDeltaTx(), timestamp, isMobile, source);
            }else{
                updateTethering(7, 0, 0, timestamp, isMobile, source);
            }

            //--******************-TETHER-TRAFFIC-BLUETOOTH****************************------------
            if ( tetheringTracker.getTetheringUid() == 3) {
                Logger.verbose("RO.DataTrace", "BLUETOOTH-TetheringTraffic " +
                        "Rx: " + tetheringTracker.getDeltaRx() +
                        " Tx: " + tetheringTracker.getDeltaTx());
                updateTethering(10, tetheringTracker.getDeltaRx(), tetheringTracker.getDeltaTx(), timestamp, isMobile, source);
            }else{
                updateTethering(10, 0, 0, timestamp, isMobile, source);
            }

            //--******************-TETHER-TRAFFIC-UNKNOWN******************************------------
            if ( tetheringTracker.getTetheringUid() == 4) {
                Logger.verbose("RO.DataTrace", "UNKNOWN-TetheringTraffic " +
                        "Rx: " + tetheringTracker.getDeltaRx() +
                        " Tx: " + tetheringTracker.getDeltaTx());
                updateTethering(11, tetheringTracker.getDeltaRx(), tetheringTracker.getDeltaTx(), timestamp, isMobile, source);
            }else{
                updateTethering(11, 0, 0, timestamp, isMobile, source);
            }

            // Limits are checked after all traces are booked, so they see this interval's traffic.
            Monitor monitor = CoreMediator.getMonitor();
            if (monitor != null){
                monitor.getLimiter().checkAllLimits();
            }

            flushMonitoring();

            /* persist the running totals at most once a minute */
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (Math.abs(elapsedRealtime - lastSaveTime) > 1 * 60 * 1000) {
                lastSaveTime = elapsedRealtime;
                saveTraffic();
            }
        }
        catch(Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Hands a booked total traffic delta on to the daily traffic per place.
     */
    private void bookPlaceTraffic(long mobileRx, long mobileTx, long otherRx, long otherTx) {
        LocationTrafficMediator places = CoreMediator.getInstance().getLocationMediator();
        if (places != null && (mobileRx > 0 || mobileTx > 0 || otherRx > 0 || otherTx > 0)) {
            TrafficCounts counts = new TrafficCounts();
            counts.mobileRx = mobileRx;
            counts.mobileTx = mobileTx;
            counts.otherRx = otherRx;
            counts.otherTx = otherTx;
            places.addTraffic(counts);
        }
    }

    /**
     * A uid without a trace is ignored, so a tethering record is lost if its default trace has
     * been replaced by nothing.
     */
    private void updateTethering(int uid, long deltaRx, long deltaTx, long timestamp, boolean isMobile, int source) {
        UidTrace trace = traces.get(uid);

        if (trace != null){
            trace.updateEntry(timestamp, isMobile, deltaTx, deltaRx, screenOn, source, "tethering traffic");
        }
    }

    /**
     * Writes the running totals and the per-app cache. Each app is stored as
     * "uid|mobileRx|mobileTx|wifiRx|wifiTx#". For example, uid 10050 with counters 100, 20, 300
     * and 40 becomes "10050|100|20|300|40#".
     */
    private void saveTraffic() {
        try {
            PrefsEditor editor = new PrefsEditor();
            editor.putLong("bck.dmr", mobileRxTotal);
            editor.putLong("bck.dmt", mobileTxTotal);
            editor.putLong("bck.dwr", wifiRxTotal);
            editor.putLong("bck.dwt", wifiTxTotal);
            // Each save replaces the whole bck.dapps string. An empty cache stores an empty
            // string, which restoreAppBackups then skips.
            if (appTraffic != null) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < appTraffic.size(); i++) {
                    int key = appTraffic.keyAt(i);
                    final ByteCounters counters = appTraffic.valueAt(i);
                    builder.append(key).append("|");
                    builder.append(counters.mobileRx).append("|").append(counters.mobileTx).append("|");
                    builder.append(counters.wifiRx).append("|").append(counters.wifiTx);
                    builder.append("#");
                }
                editor.putString("bck.dapps", builder.toString());
            }
            // Everything is committed at once; a failure is counted and leaves the previous
            // preferences in place.
            editor.commit();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Runs only when app tracking is enabled for the current network kind. The cache is rebuilt
     * from scratch on each run, so a uid missing from this list also drops out of the next saved
     * backup.
     */
    private void updateAppTraces(long timestamp,
                                 boolean isMobile,
                                 int source,
                                 ArrayList<Integer> uids) {
        // update all the traces associated with a UID or otherwise
        if ((appsMobileEnabled && isMobile)
                || (appsWifiEnabled && !isMobile)) {
            try {
                // clear the cached application traffic records
                appTraffic.clear();

                // One wall-clock time is used for every uid's counter read in this pass, separate
                // from the timestamp stored in the records.
                final long timeStamp = System.currentTimeMillis();

                for (int uid : uids){
                    long rxBytes = UidTrafficStats.getRxBytes(uid, timeStamp);
                    long txBytes = UidTrafficStats.getTxBytes(uid, timeStamp);
                    // A uid is skipped only when both counters return -1; one readable counter is
                    // enough to book it.
                    if (rxBytes != -1 || txBytes != -1) {
                        UidTrace trace;
                        try {
                            trace = traces.get(uid);
                        } catch (Exception ex) {
                            CoreMediator.countException(ex);
                            Logger.info("RO.DataTrace", "Trace.update (inner3): " + ex.toString());
                            continue;
                        }
                        if (trace != null) {
                            // commit the update
                            trace.updateEntry(timestamp, isMobile,
                                    rxBytes, txBytes, screenOn, source, null);
                        } else {
                            // if this is a new application (uid) that's cool
                            try {
                                // A new uid gets its names resolved and a first record before it
                                // is stored. If any step throws, the trace is not added and the
                                // uid is retried on the next update.
                                trace = new UidTrace(uid);

                                trace.updateNames(CoreMediator.getContext());

                                trace.updateEntry(timestamp, isMobile,
                                        rxBytes, txBytes, screenOn, source, null);

                                // add the new trace to the tree
                                traces.put(uid, trace);
                                Logger.warning("RO.DataTrace", "started trace: " + trace.getIdentity());

                            } catch (Exception ex2) {
                                CoreMediator.countException(ex2);
                                Logger.info("RO.DataTrace", "Trace.update (inner6): " + ex2.toString());
                                continue;
                            }
                        }


                        // Only uids above 12 with some positive total go into the cache, so the
                        // fixed total and tethering traces are never backed up this way.
                        if (uid > 12) {
                            final ByteCounters totals = trace.getTotals();
                            if(totals.mobileRx > 0 || totals.mobileTx > 0
                                    || totals.wifiRx > 0 || totals.wifiTx > 0
                                    ) {
                                appTraffic.put(uid, totals);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                CoreMediator.countException(ex);
                Logger.info("RO.DataTrace", "Trace.update (inner): " + ex.toString());
            }
        }
    }

    /**
     * Delegates to the CoreMediator instance, which is the only thing this method touches.
     */
    public void flushMonitoring() {
        CoreMediator.getInstance().flush();
    }

    /**
     * Removes the traces of uninstalled apps: uids above 12 that are no
     * system uids and have no package name any more.
     */
    private void removeStaleUids() {
        // With no package manager, every trace is kept.
        PackageManager pm = CoreMediator.getContext().getPackageManager();

        // no package manager, no action
        if (pm == null)
            return;
        // Hashtable enumerations from keys() are not fail-fast, so removing entries while walking
        // them does not throw. Uids of 12 or less and system uids are never checked, which keeps
        // the fixed traces below 12.
        Enumeration<Integer> e = traces.keys();
        while(e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            int thisUid = key.intValue();
            if( thisUid > 12 && !NetworkTools.isSystemUid(thisUid) ){
                String traceName = pm.getNameForUid(thisUid);
                if(traceName == null)
                    traces.remove(key);
            }
        }
    }

    /**
     * Builds the summaries and returns all traces.
     */
    public List<UidTrace> getTraceList() {
        final List<UidTrace> result = new ArrayList<UidTrace>();
        buildSummaries();
        Enumeration<Integer> e = traces.keys();
        while(e.hasMoreElements()) {
            Integer key = (Integer)e.nextElement();
            final UidTrace trace = traces.get(key);
            result.add(trace);
        }
        return result;
    }

    /**
     * Under the lock, settles all records, prunes stale uids and builds one summary per visible
     * trace. It adds a computed System Traffic entry when a total summary exists. An exception is
     * counted and leaves the lists as far as they got.
     */
    public void buildSummaries() {
        traceLock.lock();

        // keep this inside the try-finally block
        try {
            // Distribution comes first so the summaries use settled, scaled records.
            distributeTraffic();


            SystemClock.elapsedRealtime();

            // Accumulates every app summary so the system figure can be derived below; it is never
            // added to the visible lists.
            AppTrafficEntry appTrafficSum = new AppTrafficEntry(3, true, new TraceOwner("DEBUG ONLY: AppSum Traffic"));

            // before we report out make certain that we have removed uids that have been
            // uninstalled
            this.removeStaleUids();

            AppTrafficEntry totalTraffic = null;
            AppTrafficEntry wifiTethering = null;
            AppTrafficEntry usbTethering = null;
            AppTrafficEntry btTethering = null;
            AppTrafficEntry unknownTethering = null;
            AppTrafficEntry debugTrace = null;

            final int size = traces.size();

            // New lists replace the old ones, so a caller holding the previous lists keeps the old
            // data.
            visibleSummaries = new ArrayList<AppTrafficEntry>(size);
            visibleNames = new ArrayList<String>(size);

            Enumeration<Integer> e = traces.keys();
            while (e.hasMoreElements()) {
                Integer key = e.nextElement();
                final UidTrace trace = traces.get(key);

                // 1st) add up the app traffic...separate out debug traces if found
                // 2nd) build a list of visible app traffic entries with their package
                // names

                // skip over system traces and traces with no data
                if (!trace.isSystem && trace.hasRecentData()) {
                    final AppTrafficEntry app;
                    // The Day period uses the today view; every other period uses periodType.
                    if(period == Period.Day) {
                        app = trace.buildTodayTrace(CoreMediator.getContext());
                    } else {
                        app = trace.buildTrace(periodType, CoreMediator.getContext());
                    }
                    // Uids of 12 and up add to the app sum. Fixed traces below 12 are kept aside
                    // so they can be subtracted separately, and uids not listed here are shown but
                    // not subtracted.
                    if (trace.getUid() >= 12) {
                        appTrafficSum.add(app);
                    } else if (trace.getUid() == 1) {
                        totalTraffic = app;
                    } else if (trace.getUid() == 5) {
                        wifiTethering = app;
                    } else if (trace.getUid() == 7) {
                        usbTethering = app;
                    } else if (trace.getUid() == 10) {
                        btTethering = app;
                    } else if (trace.getUid() == 11) {
                        unknownTethering = app;
                    } else if (trace.getUid() == 8) {
                        debugTrace = app;
                    }

                    // Total and tethering traces are listed too, so the visible list holds both
                    // the total and its parts.
                    visibleSummaries.add(app);

                    final String ownLabel = app.getOwnerLabel();
                    final String name = (ownLabel != null) ? ownLabel : "Package name unknown";
                    visibleNames.add(name);
                }
            }

            // create a trace that represents the system traffic: copy the "total"
            // traffic values into it and then subtract all the known app and
            // tethering totals.
            if (totalTraffic != null) {
                // System traffic is the total minus the app sum, the tethering traces and debug,
                // and then clamped at zero. For example, total 1000, apps 700 and Wi-Fi tethering
                // 200 leave 100, while apps of 1200 would clamp to 0.
                final AppTrafficEntry systemTraffic = new AppTrafficEntry(6, false, new TraceOwner("System Traffic"));
                systemTraffic.copyFrom(totalTraffic);
                systemTraffic.subtract(appTrafficSum);

                if (wifiTethering != null) {
                    systemTraffic.subtract(wifiTethering);
                }

                if (usbTethering != null) {
                    systemTraffic.subtract(usbTethering);
                }

                if (unknownTethering != null) {
                    systemTraffic.subtract(unknownTethering);
                }

                if (btTethering != null) {
                    systemTraffic.subtract(btTethering);
                }

                if (debugTrace != null){
                    systemTraffic.subtract(debugTrace);
                }
                systemTraffic.clampNonNegative();

                visibleSummaries.add(systemTraffic);
                final String ownLabel = systemTraffic.getOwnerLabel();
                final String name = (ownLabel != null) ? ownLabel : "Package name unknown";
                visibleNames.add(name);
            }

        }
        catch (Exception e) {
            CoreMediator.countException(e);
        }
        finally {
            traceLock.unlock();
        }
    }

    /**
     * Under the lock, prunes, distributes and copies every trace with UidTrace's copy constructor,
     * then marks each original as sent. Any exception returns null, and the lock is released in
     * both cases.
     */
    private Hashtable<Integer, UidTrace> copyTraces() {
        Hashtable<Integer, UidTrace> tmp;

        Logger.warning("RO.DataTrace", "Start copy Trace");

        // keep this inside the try-finally block
        traceLock.lock();
        try {
            // before we report out make certain that we have removed uids that have been
            // uninstalled and make certain all traces are updated.
            removeStaleUids();
            distributeTraffic();

            // create the new empty hash table for traces
            tmp = new Hashtable<Integer, UidTrace>(traces.size());

            // copy every trace and mark the original as sent
            final Enumeration<Integer> e = traces.keys();
            while (e.hasMoreElements()) {
                Integer key = e.nextElement();
                final UidTrace trace = traces.get(key);
                tmp.put(key, new UidTrace(trace));
                trace.markSent();
            }
        }
        catch (Exception e1) {
            tmp = null;
        }
        finally {
            traceLock.unlock();
        }

        Logger.warning("RO.DataTrace", "End copy Trace");
        return tmp;
    }

    /* ***********************************************************
     *  IDBSerialization
     */
    @Override
    public void serialize(DataHelper helper) {
        if (helper != null && savedTraces != null) {
            helper.saveTraces(savedTraces);
            savedTraces = null;
        }
    }

    /* ***********************************************************
     *  IDBSerialization
     */
    @Override
    public boolean isReady() {
        savedTraces = copyTraces();
        if (savedTraces == null) {
            return false;
        }
        mobileRxTotal = 0;
        mobileTxTotal = 0;
        wifiRxTotal = 0;
        wifiTxTotal = 0;
        try {
            PrefsEditor editor = new PrefsEditor();

            // A baseline of 0 or -1 is not written, so the previously stored value stays.
            if (lastMobileRx > 0) editor.putLong("bck.mr", lastMobileRx);
            if (lastMobileTx > 0) editor.putLong("bck.mt", lastMobileTx);
            editor.putLong("bck.dmr", mobileRxTotal);
            editor.putLong("bck.dmt", mobileTxTotal);
            editor.putLong("bck.dwr", wifiRxTotal);
            editor.putLong("bck.dwt", wifiTxTotal);

            editor.commit();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return true;
    }

    /* ***********************************************************
     *  IDBSerialization
     */
    @Override
    public void cancel() {
        savedTraces = null;
    }

    /* ***********************************************************
     *  Restores the traces from the database
     */
    public void loadFromStorage(DataHelper helper) {
        final long loadStartTime = System.currentTimeMillis();
        final long startTime = System.nanoTime();
        int result = 0;

        resetDate = new Date();

        // keep this inside the try-finally block
        traceLock.lock();
        try {
            createDefaultTraces();

            int theCount = helper.countTraces();
            UidTrace trace;
            int uid;
            for(int pos = 0;pos < theCount;pos++){
                trace = new UidTrace();
                // Database positions start at 1; restore returns the uid that the restored trace
                // is stored under.
                uid = trace.restore(helper, pos+1);
                traces.put(uid, trace);
            }

            // restore Total trace from backup
            restoreBackup(loadStartTime);
            restoreAppBackups(loadStartTime);

            // update all traces once after the restore
            updateAll(System.currentTimeMillis(), NetworkTools.isMobileNetworkActive(), 16);

            flushMonitoring();

            result = 1;
        }
        catch (Exception e) {
            CoreMediator.countException(e);
            NetworkTools.resetState(3);
        }
        finally {
            traceLock.unlock();
        }

        // result stays 0 unless every step in the try block finished.
        if (result == 1) {
            loadSuccessCount++;
        } else {
            loadFailCount++;
        }

        // dbLoadTime comes from nanoTime in milliseconds, while duration uses wall-clock time;
        // both cover the lock wait and the whole restore.
        dbLoadTime = (int) ((System.nanoTime() - startTime) / 1000000);
        final int duration = (int) (System.currentTimeMillis() - loadStartTime);
        final PhoneActivityLog monitoringLog = CoreMediator.getActivityLog();

        monitoringLog.recordEvent(loadStartTime);
        monitoringLog.setMode(duration);

        // restore went wrong
        if(result == 0) {
            monitoringLog.countFailure();
        }
    }

    /**
     * Rebuilds the running totals from preferences and turns them into settled records on the
     * total trace. Wi-Fi becomes one record at resetDate. For mobile, the current counter minus
     * the saved baseline is used unless it is smaller than the saved totals. Example: baseline
     * 5000/1000 and totals 300/100 with counters 5600/1200 give 600/200 and are kept. After
     * counters restart at 50/10, the sum is below 400, so 300/100 is used.
     */
    private void restoreBackup(long timeStamp){
        TrafficRecord trB = null, daB = null;
        try {
            UidTrace trace = traces.get(1);
            if (trace != null){

                mobileRxTotal = PrefStore.getLong("bck.dmr", 0);
                mobileTxTotal = PrefStore.getLong("bck.dmt", 0);
                wifiRxTotal = PrefStore.getLong("bck.dwr", 0);
                wifiTxTotal = PrefStore.getLong("bck.dwt", 0);
                long mobileRx = PrefStore.getLong("bck.mr", -1);
                long mobileTx = PrefStore.getLong("bck.mt", -1);

                // Negative stored Wi-Fi totals are treated as zero, and a record is made only if
                // some Wi-Fi bytes remain.
                if (wifiRxTotal < 0) wifiRxTotal = 0;
                if (wifiTxTotal < 0) wifiTxTotal = 0;
                if (wifiRxTotal > 0 || wifiTxTotal > 0){
                    trB = new TrafficRecord(resetDate.getTime(), 0, 0, false, false);
                    trB.rxBytes = wifiRxTotal;
                    trB.txBytes = wifiTxTotal;
                    trB.setLimited(true);
                }
                readSnapshot(trafficSnapshot);

                long deltaRx = 0, deltaTx = 0;
                if (mobileRx >= 0 && mobileTx >= 0) {
                    deltaRx = trafficSnapshot.mobileRx - mobileRx;
                    deltaTx = trafficSnapshot.mobileTx - mobileTx;
                }
                if (deltaRx +deltaTx < mobileRxTotal + mobileTxTotal){
                    deltaRx = mobileRxTotal;
                    deltaTx = mobileTxTotal;
                }

                // Negative deltas are clamped, so a mobile record is made only for positive
                // traffic.
                if (deltaRx < 0 ) deltaRx = 0;
                if (deltaTx < 0 ) deltaTx = 0;

                if (deltaRx > 0 || deltaTx > 0){
                    daB = new TrafficRecord(resetDate.getTime(), 0, 0, true, false);
                    daB.rxBytes = deltaRx;
                    daB.txBytes = deltaTx;
                    daB.limited = true;
                }
            }
        } catch (Exception e){
            //ignore exception
        }

        // The records are added outside the try block, so a record built before an exception is
        // still added.
        UidTrace tt = traces.get(1);
        if (tt != null) {
            if (trB != null) {
                tt.addEntry(trB);
            }
            if (daB != null) {
                tt.addEntry(daB);
            }
        }
    }

    /**
     * Parses the "uid|mobileRx|mobileTx|wifiRx|wifiTx#" string written by saveTraffic. An empty
     * string splits into one empty item, which is skipped, and entries without exactly five fields
     * are ignored.
     */
    private void restoreAppBackups(long timeStamp){
        String backup = PrefStore.getString("bck.dapps", "");

        final String[] apps = backup.split("#");
        if (apps != null && apps.length > 0){
            for(String app : apps){
                if (app != null && app.length() > 0) {
                    final String[] data = app.split("\\|");
                    if (data != null && data.length == 5) {
                        try {
                            // The byte totals are written as longs. A value that does not parse
                            // skips the whole entry.
                            final int uid = Integer.valueOf(data[0]);
                            final long mobileRx = Long.valueOf(data[1]);
                            final long mobileTx = Long.valueOf(data[2]);
                            final long wifiRx = Long.valueOf(data[3]);
                            final long wifiTx = Long.valueOf(data[4]);

                            UidTrace trace = traces.get(uid);
                            // A uid not yet in the table gets a new trace with resolved names,
                            // even if it then gets no record.
                            if (trace == null) {
                                trace = new UidTrace(uid);

                                trace.updateNames(CoreMediator.getContext());

                                traces.put(uid, trace);
                            }

                            // Mobile values take precedence: an entry with any positive mobile
                            // counter restores only its mobile bytes, and its Wi-Fi bytes are left
                            // out. Each record spans the millisecond before the load start.
                            if (mobileRx > 0 || mobileTx > 0) {
                                TrafficRecord tn = new TrafficRecord(timeStamp - 1, timeStamp, mobileRx, mobileRx, mobileTx, mobileTx, 3, 1L, 1, true);
                                // Marked limited and settled so that distributeTraffic and
                                // mergeAdjacentRecords leave the restored record as it is.
                                tn.limited = true;
                                tn.isLimitedFlag = true;
                                tn.initialized = false;
                                trace.addEntry(tn);
                            } else if (wifiRx > 0 || wifiTx > 0){
                                TrafficRecord tn = new TrafficRecord(timeStamp - 1, timeStamp, wifiRx, wifiRx, wifiTx, wifiTx, 1, 1L, 1, true);
                                tn.limited = true;
                                tn.isLimitedFlag = true;
                                tn.initialized = false;
                                trace.addEntry(tn);
                            }

                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Distributes each total traffic record onto the app and tethering
     * records that started within it.
     *
     * To be invoked only from within a locked section (traceLock)
     */
    public void distributeTraffic() {
        // The total trace is expected to exist, since createDefaultTraces puts it in; the caller
        // must hold traceLock because nothing here takes it.
        final UidTrace totalTrace = traces.get(1);



        // Books the latest traffic on every trace first, with source 2, so the newest total record
        // is the open interval and everything before it can be closed.
        updateAll(System.currentTimeMillis(), NetworkTools.isMobileNetworkActive(), 2);

        // Both queues hold the same records; poll returns them in rx or tx order as the comparator
        // defines.
        final PriorityQueue<TrafficRecord> rxTraces = new PriorityQueue<TrafficRecord>(10, new TrafficRecordComparator(TrafficRecordComparator.SORT_BY_RX));
        final PriorityQueue<TrafficRecord> txTraces = new PriorityQueue<TrafficRecord>(10, new TrafficRecordComparator(TrafficRecordComparator.SORT_BY_TX));


        final ArrayList<TrafficRecord> tList = totalTrace.getEntries();

        long sumRx = 0;
        long sumTx = 0;
        long rxc = 0;
        long txc = 0;



        //--Try to distribute total traffic
        for(int pos = 0;pos < tList.size() - 1;pos++){
            final TrafficRecord tr = tList.get(pos);
            if(tr.isLimited()) continue;

            final Enumeration<Integer> e = traces.keys();
            while(e.hasMoreElements()){
                final Integer key = e.nextElement();
                int thisUid = key.intValue();
                //--Try to find limited trace entries for splitting inside
                if ( thisUid >= 12 || thisUid == 5 || thisUid == 7 || thisUid == 10 || thisUid == 11) {
                    final UidTrace aTrace = traces.get(key);
                    final ArrayList<TrafficRecord> aTrList = aTrace.getEntries();
                    for(final TrafficRecord aEntry : aTrList){
                        if( !aEntry.isLimited() && aEntry.timestamp >= tr.timestamp && aEntry.timestamp < tr.endTime ){
                            rxTraces.add(aEntry);
                            txTraces.add(aEntry);
                            sumRx += aEntry.getRxBytes();
                            sumTx += aEntry.getTxBytes();
                        }
                    }
                } else if(thisUid == 2) {
                    //--Try to mark other inner traffic uid records as limited
                    final UidTrace aTrace = traces.get(key);
                    final ArrayList<TrafficRecord> aTrList = aTrace.getEntries();
                    for(final TrafficRecord aEntry : aTrList){
                        if( !aEntry.isLimited() && aEntry.timestamp < tr.endTime ){
                            aEntry.setLimited(true);
                        }
                    }
                }
            }

            //--Finish processing current record
            tr.setLimited(true);

            boolean rxScale;
            boolean txScale;
            long rxHalf, txHalf;

            // Scales rx only when the parts exceed the total. Records whose running sum stays
            // within half of the total keep their size, and each later one is scaled by (sumRx -
            // rxc) / (trRx - rxc). Example: total 1000 and parts polled as 100, 300, 900 give sum
            // 1300 and half 500. The first two keep their size, so rxc becomes 400. The 900 record
            // is scaled by 900 / 600 = 1.5.
            long trRx = tr.getRxBytes();
            rxHalf = trRx / 2;
            rxScale = sumRx > trRx;

            while(rxTraces.size() > 0){
                TrafficRecord recordI = rxTraces.poll();

                if (rxScale && recordI.getRxBytes() + rxc > rxHalf){
                    recordI.scaleRx(((double)(sumRx - rxc)) / (trRx - rxc));
                } else {
                    rxc += recordI.getRxBytes();
                }
                recordI.setLimited(true);
            }

            // Tx uses the same walk, but scaling is chosen whenever any tx bytes were collected,
            // not only when they exceed the total.
            long trTx = tr.getTxBytes();
            txHalf = trTx / 2;
            txScale = sumTx > 0;

            while(txTraces.size() > 0){
                TrafficRecord recordI = txTraces.poll();
                if (txScale && recordI.getTxBytes() + txc > txHalf){
                    recordI.scaleTx(((double)(sumTx - txc)) / (trTx - txc));
                } else {
                    txc += recordI.getTxBytes();
                }
                recordI.setLimited(true);
            }
            // Queues and sums are cleared so each total record is distributed independently.
            rxTraces.clear();
            txTraces.clear();
            sumRx = sumTx = rxc = txc = 0;
        }

        //--Try to join limited records with same values
        mergeAdjacentRecords();
    }

    /**
     * For each trace with at least two records whose newest record is not settled, walks backward
     * from the newest record. Two neighbouring limited records with the same state, less than an
     * hour apart and in the same hour of day, are merged into the older one. Otherwise the newer
     * one is marked settled. Example: 10:05 and 10:40 merge; 10:50 and 11:10 are only 20 minutes
     * apart but in different hours, so they do not.
     */
    private void mergeAdjacentRecords() {
        GregorianCalendar calA = new GregorianCalendar();
        GregorianCalendar calB = new GregorianCalendar();

        final Enumeration<Integer> e = traces.keys();
        while (e.hasMoreElements()) {
            final Integer key = e.nextElement();

            final UidTrace trace = traces.get(key);
            if (trace != null) {
                final ArrayList<TrafficRecord> list = trace.getEntries();
                int length = (list != null) ? list.size() : 0;
                // skip over empty traces
                if ((list == null) || (length < 2)) {
                    continue;
                }

                length -= 1;
                TrafficRecord last = list.get(length);

                // isLimitedFlag marks an entry as settled. A trace whose newest entry is settled is
                // skipped, and the backward walk stops at the first settled entry, so older
                // history is not rescanned.
                if (!last.isLimitedFlag) {
                    calB.setTimeInMillis(last.timestamp);

                    for (int i = list.size() - 2; i >= 0; i--) {
                        final TrafficRecord entry = list.get(i);
                        calA.setTimeInMillis(entry.timestamp);
                        if (entry.isLimited() && last.isLimited()) {

                            boolean merge = false;

                            if (entry.sameStateAs(last)) {
                                final long dT = Math.abs(calB.getTimeInMillis() - calA.getTimeInMillis());
                                if (dT < 3600000L) {
                                    if (calB.get(GregorianCalendar.HOUR_OF_DAY) == calA.get(GregorianCalendar.HOUR_OF_DAY)) {
                                        merge = true;
                                    }
                                }
                            }

                            if (merge) {
                                entry.merge(last);
                                // Removing the later index is safe during a backward walk, because
                                // the indices still to visit are lower.
                                list.remove(i + 1);
                            } else {
                                last.isLimitedFlag = true;
                            }
                        }
                        if (entry.isLimitedFlag) break;

                        last = entry;

                        // swap GregorianCalendar instances
                        final GregorianCalendar tmp = calB;
                        calB = calA;
                        calA = tmp;
                    }}
            }
        }
    }

    /**
     * Affects only records created after this call.
     */
    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }

    /**
     * Reads the daily usage from the total trace for the given day.
     */
    public TrafficCounts getUsageFor(Calendar cal) {
        final UidTrace tmp = traces.get(1);
        return tmp.getDailyUsage(cal);
    }
    /**
     * These two are zeroed by reset and isReady, while getWifiRx and getWifiTx return counts that
     * are never reset.
     */
    public long wifiRxTotal() { return wifiRxTotal; }
    public long wifiTxTotal() { return wifiTxTotal; }
    public long getWifiRx() { return wifiRxCount; }
    public long getWifiTx() { return wifiTxCount; }

    /**
     * One reading of the four device counters; reset zeroes it before each fill so no value from
     * an earlier reading is left behind.
     */
    private static class TrafficSnapshot {
        long totalRx;
        long totalTx;
        long mobileRx;
        long mobileTx;

        public TrafficSnapshot() {
            reset();
        }

        void reset() {
            totalRx = 0;
            mobileRx = 0;
            totalTx = 0;
            mobileTx = 0;
        }
    }
}
