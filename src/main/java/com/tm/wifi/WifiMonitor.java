/*
 * Watches Wi-Fi connection changes and scan results as a singleton and emits three kinds of
 * records through CoreMediator.sendData under the Wifi tag: per-connection snapshots, per-network
 * accessibility records and batched mobility histogram entries. The observer drives it through
 * onWifiNetworkChanged and onScanResults. A connect or disconnect fills the shared WifiSnapshot
 * and stores it, and after a connect the next scan completes that snapshot and stores it again.
 * With mobility detection on, a WifiHistogramRxLevel exists while Wi-Fi is enabled and is probed
 * on scans more than 30 s apart. Its entries are batched and sent once more than 15 minutes pass
 * since the last send, when Wi-Fi turns off, or on resetCounter. As a message source it also
 * provides getSuffix, which closes the current snapshot, moves the traffic baselines and restarts
 * the per-cycle count, while buildReport summarizes the latest scan on demand.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.tm.android.DeviceServices;
import com.tm.android.IWifiManager;
import com.tm.config.FeatureFlags;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.observer.ROWifiChangedListener;
import com.tm.tracing.TrafficTraceManager;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IClock;
import com.lanberio.util.Logger;
import com.lanberio.util.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public class WifiMonitor implements TMMessage, TMMessage.CallBack, ROWifiChangedListener {

    private static final String tag = ("RO." + "Wifi");
    private final static long probeIntervalMs = 30 * 1000;     //wait time before next probeMoblity call = 30 sec
    private final static long storeIntervalMs = 15 * 60 * 1000;// time between two stores = 15 min
    private final static int maxEntries = 200;    // max number of stored mobility entries until the counter is reset
    /**
     * Lazily created by either getInstance overload; nothing in this class clears it once it is
     * set.
     */
    private static WifiMonitor instance;
    private long lastStoreTime;    // timestamp of the last store of mobility-measurements
    /**
     * Histogram entries recorded since the last resetCounter. probeMobility keeps recording while
     * this count is at most maxEntries, so up to 201 entries (counts 0 through 200) are taken
     * before probing halts.
     */
    private int entryCount = 0;
    /**
     * Source of Wi-Fi byte counters for the per-connection traffic deltas. It is set only via
     * getInstance(tracer), and while it is non-null unregisterListeners refuses to detach.
     */
    private TrafficTraceManager tracer;

    /**
     * Flag whether the SSID should be read
     */
    private boolean includeSsid;
    /**
     * Flag whether Wifi mobility detection is enabled or disabled
     */
    private boolean mobilityDetection;
    /**
     * Flag to check if the accessibility recording is enabled or not
     */
    private boolean accessibilityEnabled;
    /**
     * Limits the snapshots stored per message cycle. getSuffix sets connectionCount back to 0.
     */
    protected final int maxConnections = 200;
    /**
     * Incremented by every storeSnapshot; handleConnectionState stops recording transitions once
     * this count reaches maxConnections.
     */
    protected int connectionCount = 0;
    protected long lastProbeTime;
    protected long lastScanTime; // time of the last received scan results
    /**
     * elapsedRealtime of the most recent CONNECTED transition, compared with scanTime inside
     * WifiSnapshot.updateFromScan to reject scans more than 5 minutes after the connect.
     */
    protected long connectTime;
    /**
     * Set after a CONNECTED snapshot is stored, so that the next scan result fills that snapshot's
     * level, frequency and channel counts and stores it a second time. Cleared by that scan and by
     * a DISCONNECTED transition.
     */
    protected boolean pendingStore;
    /**
     * Flag whether the Wifi hardware is available and enabled
     */
    private boolean wifiEnabled;
    /**
     * Starts true so the first probe after creation or after resetCounter records an entry even
     * when similarity is 0.
     */
    private boolean mobilityDetected = true;
    /**
     * Tracer counter baselines taken at connect; 0 means no baseline is held, which both the
     * connect and the disconnect branches test.
     */
    private long startRx = 0, startTx = 0;
    private IWifiManager wifiManager;
    protected final IClock clock = DeviceServices.getClock();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyy ; HH:mm:ss:SSS ; ");
    Date date = new Date();
    private WifiHistogramRxLevel rxHistogram = null;
    /**
     * Pending mobility entries keyed by the wall-clock millisecond of each probe, each holding the
     * histogram's formatted text; storeEntries sends the whole map and replaces it.
     */
    private HashMap<Long, String> entries = new HashMap<>();
    /**
     * Starts as UNKNOWN so the first CONNECTED or DISCONNECTED report counts as a transition.
     */
    protected NetworkInfo.State lastState = NetworkInfo.State.UNKNOWN;
    /**
     * One snapshot object reused for every transition: handleConnectionState resets and refills
     * it, onScanUpdate refines it, and getSuffix restamps and emits it.
     */
    protected WifiSnapshot snapshot = new WifiSnapshot();
    protected List<WifiSnapshot> snapshots = new ArrayList<>();
    /**
     * Time of the last received scan results; scan results older than
     * 5 min are not evaluated
     */
    protected long scanTime = clock.elapsedRealtime();
    /**
     * Shared input for snapshots, the histogram, accessibility records and buildReport.
     */
    protected List<ScanResult> scanResults = null;

    /**
     * standard-constructor - read all important flags and the current
     * ScanResults
     */

    private WifiMonitor() {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        includeSsid = flags.isWifiSsid();
        mobilityDetection = flags.isWifiMobility();
        accessibilityEnabled = CoreMediator.getConfig().isWifiAccessibilityRecording();
        wifiManager = CoreMediator.getWifiService();
        // Scan results are read before initHistogram runs below, because the histogram is built
        // from them.
        scanResults = wifiManager.getScanResults();
        wifiEnabled = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        Logger.verbose(tag, "WifiState isEnabled: " + wifiEnabled);
        Logger.verbose(tag, "Is Wifi Mobility Detection enabled? " + mobilityDetection);

        // The histogram exists only while mobility detection is on and Wi-Fi is enabled;
        // checkWifiState creates and drops it as the enabled state changes.
        if (mobilityDetection) {
            if (wifiEnabled) {
                initHistogram();
            }
        }

        // register monitor for WiFi state changes
        CoreMediator.getInstance().getObserver().addListener(this);
        CoreMediator.getInstance().addMessage(this);
    }

    private void initHistogram() {
        // Both probe timers use SystemClock.elapsedRealtime rather than the injected clock,
        // matching the comparisons in onScanUpdate and probeMobility; mixing time bases would skew
        // the 30-second and 15-minute intervals.
        lastProbeTime = SystemClock.elapsedRealtime();
        lastStoreTime = SystemClock.elapsedRealtime();
        // Starts a fresh batch; anything collected before a stop was already sent by
        // stopHistogram.
        entries = new HashMap<Long, String>();
        Logger.verbose(tag, "Initialize WifiHistogramRxLevel");
        rxHistogram = new WifiHistogramRxLevel(scanResults);
    }

    private void stopHistogram() {
        // Flushes before dropping the histogram so that entries gathered while Wi-Fi was on are
        // sent.
        storeEntries();
        Logger.verbose(tag, "Delete WifiHistogramRxLevel");
        rxHistogram = null;
    }

    public static WifiMonitor getInstance(TrafficTraceManager tracer) {
        if (instance == null) {
            instance = new WifiMonitor();
        }
        // A null tracer leaves any previously set tracer in place.
        if (tracer != null) {
            instance.tracer = tracer;
        }
        return instance;
    }

    public static WifiMonitor getInstance() {
        if (instance == null) {
            instance = new WifiMonitor();
        }
        return instance;
    }

    public boolean unregisterListeners() {
        boolean unregistered = false;
        // Only the observer listener is removed here; the message registered in the constructor
        // stays registered.
        if (tracer == null) {
            CoreMediator.getInstance().getObserver().removeListener(this);
            Logger.verbose(tag, "unregister Wifi listeners successfully");
            unregistered = true;
        } else {
            Logger.verbose(tag, "do not unregister Wifi listeners becuase TMService is still running");
            unregistered = false;
        }
        return unregistered;
    }

    // ------------------------------------------------------------------------------------
    // interface ROWifiChangedListener
    // ------------------------------------------------------------------------------------
    @Override
    public void onWifiNetworkChanged(NetworkInfo inf) {
        // Connection snapshots are recorded whatever the mobility flag says. checkWifiState only
        // manages the histogram, so it runs only when mobility detection is on.
        handleConnectionState(inf);
        if (mobilityDetection) {
            checkWifiState();
        }
    }

    @Override
    public void onScanResults(List<ScanResult> res) {
        scanResults = res;
        // Two clocks are kept: scanTime (elapsedRealtime) feeds the age checks, and lastScanTime
        // (wall clock) becomes the report timestamp in buildReport.
        scanTime = clock.elapsedRealtime();
        lastScanTime = clock.currentTimeMillis();
        onScanUpdate();
    }

    @Override
    public void onWifiStateChanged(int state) {
        // not used
    }

    /**
     * called after new ScanResults have been received - completes a pending
     * snapshot and probes the mobility if the probe interval has elapsed
     */
    private void onScanUpdate() {
        // Completes the connect snapshot with this scan's level, frequency and channel counts and
        // stores it a second time.
        if (pendingStore) {
            snapshot.updateFromScan(scanResults, scanTime, connectTime, includeSsid);
            storeSnapshot();
            pendingStore = false;
        }
        if (rxHistogram != null) {
            long currentProbeTime = SystemClock.elapsedRealtime();
            // Example: lastProbeTime 100000 and now 131000 gives 31000 > 30000, so a probe runs; a
            // gap of exactly 30000 does not.
            if (currentProbeTime - lastProbeTime > probeIntervalMs) {
                probeMobility();
            }
        }
    }

    private void probeMobility() {
        if (rxHistogram != null) {
            if (entryCount <= maxEntries) {
                lastProbeTime = SystemClock.elapsedRealtime();
                rxHistogram.updateScanResults(scanResults);
                // The similarity value is logged as a percentage; only whether it is 0 affects the
                // logic below.
                long mobilityProbability = rxHistogram.getSimilarity();
                Logger.verbose(tag, "update MobilityProbability: " + mobilityProbability + "%");
                // Recording rule: while mobilityDetected is true, every probe is recorded, and a 0
                // result is recorded once and then turns it off. While it is off, probes are
                // skipped until a non-zero result turns it back on. Example: results 5, 0, 0, 7
                // record 5 and 0, skip the second 0, and record 7.
                if ((mobilityProbability > 0) && (!mobilityDetected)) {
                    mobilityDetected = true;
                }
                if (mobilityDetected) {
                    if (mobilityProbability == 0) {
                        mobilityDetected = false;
                    }
                    if (entries != null) {
                        entries.put(System.currentTimeMillis(), rxHistogram.formatHistogram());
                    }
                    entryCount++;
                    Logger.verbose(tag, "Increment Wifi entries counter to: " + entryCount);
                }
                // Time-based flush: lastProbeTime was just set to now, so lastStoreTime 1000 with
                // now 901001 gives 900001 > 900000 and the batch is sent.
                if (lastProbeTime - lastStoreTime > storeIntervalMs) {
                    Logger.verbose(tag, "Timestamp last store: " + TimeFormat.format(lastStoreTime));
                    Logger.verbose(tag, "Timestamp this store: " + TimeFormat.format(lastProbeTime));
                    lastStoreTime = lastProbeTime;
                    storeEntries();
                }
            } else {
                Logger.verbose(tag, "Wifi entries counter: " + entryCount + " > " + maxEntries);
            }
        }
    }


    // stores the pending entries and resets the entries counter
    public void resetCounter() {
        // store entries to prevent loose of data
        storeEntries();
        // reset the counter
        entryCount = 0;
        Logger.verbose(tag, "Reset the Wifi entries counter to: " + entryCount);
        // Restarts the 15-minute flush window from the reset and re-arms recording so the next
        // probe is kept.
        lastStoreTime = SystemClock.elapsedRealtime();
        mobilityDetected = true;
    }

    private void storeEntries() {
        long currentTime = System.currentTimeMillis();
        // Empty batches are not sent, but the map is replaced either way at the end.
        if (entries != null && entries.size() > 0) {

            StringBuilder tempBuffer = new StringBuilder();
            tempBuffer.append("mobW{v{" + "1" + "}");
            tempBuffer.append("t{" + DateUtil.formatTimestamp(currentTime) + "}");
            for (Long tempTime : entries.keySet()) {
                // Each entry carries its age in whole seconds, written in hex: a probe 90 s before
                // the store gives 5a, so the entry is e{5a followed by the histogram text}.
                // HashMap iteration order is unspecified, so entries are not in time order.
                long diff = ((currentTime - tempTime) / 1000);
                tempBuffer.append("e{" + Long.toHexString(diff) + entries.get(tempTime) + "}");
            }
            tempBuffer.append("}");
            CoreMediator.getInstance().sendData(getTag(), tempBuffer.toString());
            Logger.verbose(tag, "Store wifi entries.");
        } else {
            Logger.verbose(tag, "Do not store wifi entries.");
        }
        entries = new HashMap<Long, String>();
    }

    /**
     * handles a changed Wifi connection state - if the new state is
     * CONNECTED or DISCONNECTED the snapshot is filled and stored
     *
     * @param inf the new network info
     */
    private void handleConnectionState(NetworkInfo inf) {
        // Exceptions go to CoreMediator.countException so the listener callback does not throw.
        try {
            if (inf != null) {
                NetworkInfo.State state = inf.getState();
                // Only real transitions are recorded. States other than CONNECTED or DISCONNECTED
                // do not update lastState. Once connectionCount reaches maxConnections, lastState
                // also stays unchanged until getSuffix resets the count.
                if (lastState.ordinal() != state.ordinal()) {
                    boolean c = (state == NetworkInfo.State.CONNECTED);
                    boolean dc = (state == NetworkInfo.State.DISCONNECTED);

                    // if state changed to CONNECTED or DISCONNECTED
                    if (c | dc) {
                        // check if max number of connections is fulfilled
                        if (connectionCount < maxConnections) {
                            // fill snapshot with data
                            snapshot.reset();
                            snapshot.connectionState = state;
                            snapshot.timestamp = clock.currentTimeMillis();
                            snapshot.connectionState = inf.getState();
                            if (state == NetworkInfo.State.CONNECTED) {
                                WifiInfo connected = wifiManager.getConnectionInfo();
                                // connectTime is set before updateFromScan so that the scan-age
                                // check measures against this connect.
                                connectTime = clock.elapsedRealtime();
                                if (connected != null) {
                                    snapshot.updateFromWifiInfo(connected, includeSsid);
                                    snapshot.updateFromScan(scanResults, scanTime, connectTime, includeSsid);
                                    // Stored immediately with whatever scan data is current;
                                    // pendingStore then lets the next scan store a refined copy.
                                    storeSnapshot();
                                    pendingStore = true;
                                    // A baseline is taken only if none is held, so a baseline
                                    // moved by getSuffix is kept.
                                    if ((startRx == 0) && (tracer != null)) {
                                        startRx = tracer.getWifiRx();
                                    }
                                    if ((startTx == 0) && (tracer != null)) {
                                        startTx = tracer.getWifiTx();
                                    }
                                }

                                // accessibility recording
                                Logger.verbose(tag, "Wifi accessibility recordinging is " + (accessibilityEnabled ? "enabled." : "disabled."));
                                if (accessibilityEnabled) {
                                    // Accessibility records use the current scan list and the
                                    // saved network configurations, all stamped with the
                                    // snapshot's time.
                                    collectAccessibility(snapshot.timestamp, scanResults, wifiManager.getConfiguredNetworks());
                                }
                            } else if (state == NetworkInfo.State.DISCONNECTED) {
                                // A delta is written only when a positive baseline exists; the
                                // baseline is then cleared so the next connect takes a new one.
                                if ((startRx > 0) && (tracer != null)) {
                                    snapshot.setRxBytes(tracer.getWifiRx() - startRx);
                                    startRx = 0;
                                }
                                if ((startTx > 0) && (tracer != null)) {
                                    snapshot.setTxBytes(tracer.getWifiTx() - startTx);
                                    startTx = 0;
                                }
                                storeSnapshot();
                                // Clearing pendingStore stops a later scan from refining and
                                // re-storing this disconnect snapshot as if it were a connect.
                                pendingStore = false;
                            }
                            lastState = state;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception before lastState is assigned leaves it unchanged, so the same state is
            // treated as a transition again next time.
            CoreMediator.countException(e);
        }
    }

    private void checkWifiState() {
        try {
            // wifiEnabled mirrors the last seen state. A switch to WIFI_STATE_ENABLED creates the
            // histogram, and any other state after enabled flushes the entries and drops the
            // histogram.
            if ((!wifiEnabled) && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                initHistogram();
                wifiEnabled = true;
            } else if ((wifiEnabled) && (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)) {
                wifiEnabled = false;
                stopHistogram();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Networks from the scan list and from saved configurations go into one map keyed by buildKey,
     * and entries whose keys match are merged into one record holding both capabilities and
     * configuration. The whole set is sent in one storeAccessibility call.
     */
    private void collectAccessibility(long time, List<ScanResult> scanResults, List<WifiConfiguration> configs) {
        WifiAccessibilityInfo current;
        HashMap<String, WifiAccessibilityInfo> accessibilityMap = new HashMap<>();
        String key;

        if (scanResults != null) {
            if (scanResults.size() > 0) {
                Logger.verbose(tag, "number of scan results: " + scanResults.size());
                for (ScanResult scan : scanResults) {
                    // Scan entries with a null SSID are skipped; configurations are not filtered
                    // on SSID.
                    if (scan != null && scan.SSID != null) {
                        // The scan SSID is wrapped in double quotes, the form
                        // WifiConfiguration.SSID uses for text SSIDs, so a scan entry and a
                        // configuration with the same BSSID and name build the same key.
                        key = buildKey(scan.BSSID, "\"" + scan.SSID + "\"");
                        Logger.verbose(tag, "scan key: " + key);
                        Logger.verbose(tag, "scan.toString(): " + scan.toString());
                        if (!accessibilityMap.containsKey(key)) {
                            // The record keeps the unquoted scan SSID, or null when SSID reading
                            // is off; the key uses the SSID either way.
                            String ssid = includeSsid ? scan.SSID : null;
                            accessibilityMap.put(key, new WifiAccessibilityInfo(time, scan.BSSID, ssid));
                        }
                        // always overwrite capabilities with last received value
                        current = accessibilityMap.get(key);
                        current.setCapabilities(scan.capabilities);
                    }
                }
            }
        }

        if (configs != null) {
            if (configs.size() > 0) {
                Logger.verbose(tag, "number of configurations: " + configs.size());
                for (WifiConfiguration config : configs) {
                    if (config != null) {
                        key = buildKey(config.BSSID, config.SSID);
                        Logger.verbose(tag, "config key: " + key);
                        Logger.verbose(tag, "config.toString(): " + config.toString());
                        if (!accessibilityMap.containsKey(key)) {
                            String ssid = includeSsid ? config.SSID : null;
                            accessibilityMap.put(key, new WifiAccessibilityInfo(time, config.BSSID, ssid));
                        }
                        // always overwrite configuration with last received value
                        current = accessibilityMap.get(key);
                        current.setConfiguration(config);
                    }
                }
            }
        }

        if (accessibilityMap != null) {
            if (accessibilityMap.size() > 0) {
                storeAccessibility(accessibilityMap.values());
            }
        }
    }

    /**
     * Missing parts get fixed placeholders so every key has both halves. Example: BSSID b1 with
     * SSID "net" in quotes gives b1_"net"; a null BSSID with an empty SSID gives noBssid_noSsid.
     */
    private String buildKey(String bssid, String ssid) {
        String key = "";
        if (bssid == null || bssid.length() == 0) {
            key += "noBssid";
        } else {
            key += bssid;
        }
        key += "_";
        if (ssid == null || ssid.length() == 0) {
            key += "noSsid";
        } else {
            key += ssid;
        }
        return key;
    }

    /**
     * Every store counts toward maxConnections, including the second store after a scan and the
     * store in getSuffix.
     */
    private void storeSnapshot() {
        StringBuilder buffer = new StringBuilder();
        appendSnapshot(buffer, snapshot);
        CoreMediator.getInstance().sendData(getTag(), buffer.toString());
        connectionCount++;
    }

    private void storeAccessibility(Collection<WifiAccessibilityInfo> accessibilityInfos) {
        if (accessibilityInfos != null) {
            if (accessibilityInfos.size() > 0) {
                StringBuilder tempBuffer = new StringBuilder();
                // All records are concatenated into one payload sent with a single sendData call;
                // a record whose serialize returns an empty string adds nothing.
                for (WifiAccessibilityInfo wai : accessibilityInfos) {
                    if (wai != null) {
                        wai.logTo(tag);
                        tempBuffer.append(wai.serialize());
                    }
                }
                CoreMediator.getInstance().sendData(getTag(), tempBuffer.toString());
            }
        }
    }

    public StringBuilder buildDefaultReport() {
        // Reports the first five networks in queue order plus the per-frequency counts.
        return buildReport(5, true);
    }

    public StringBuilder buildReport(int number, boolean withFrequencies) {
        boolean connected = false;
        boolean scanned = false;
        WifiInfo connInfo = wifiManager.getConnectionInfo();
        if (connInfo != null && connInfo.getBSSID() != null && connInfo.getBSSID().length() > 0) {
            connected = true;
        }
        // Scan data counts only if it is non-empty and the last scan is under 5 minutes old by
        // elapsedRealtime. Since scanTime starts at construction, the constructor's scan results
        // count as fresh for 5 minutes.
        if ((clock.elapsedRealtime() - scanTime < 5 * 60 * 1000) && (scanResults != null) && (scanResults.size() > 0)) {
            scanned = true;
        }
        // Returns null when there is neither a connection BSSID nor fresh scan data.
        if (connected || scanned) {
            StringBuilder tempBuffer = new StringBuilder();
            tempBuffer.append("wi{");
            tempBuffer.append("v{3}");
            String conString = (connected ? connInfo.getBSSID() : "");
            if (scanned) {
                tempBuffer.append("t{" + DateUtil.formatTimestamp(lastScanTime) + "}");
                // The queue orders results by ScanResultComparator; the first number polled are
                // written, each once.
                PriorityQueue<ScanResult> pq = new PriorityQueue<>(10, new ScanResultComparator());
                SparseIntArray freqList = new SparseIntArray();
                for (ScanResult scan : scanResults) {
                    pq.add(scan);
                    // Channel counts cover every scan result, not only those written as entries.
                    int freq = freqList.get(scan.frequency, 0) + 1;
                    freqList.put(scan.frequency, freq);
                }
                boolean marked = false;
                for (int i = 0; (i < number) && !pq.isEmpty(); i++) {
                    ScanResult scan = pq.poll();
                    // The connected network is tagged s{ and the others w{; conString is empty
                    // when not connected.
                    if (scan.BSSID != null && scan.BSSID.equals(conString)) {
                        tempBuffer.append("s{");
                        marked = true;
                    } else {
                        tempBuffer.append("w{");
                    }
                    appendBssid(tempBuffer, scan.BSSID);
                    appendSsid(tempBuffer, scan.SSID);
                    tempBuffer.append("|" + scan.frequency);
                    tempBuffer.append("|" + scan.level);
                    tempBuffer.append("}");
                }
                // If the connected network was not among the first number entries, the rest of the
                // queue is drained to find it, and it is appended as s{ after the w{ entries.
                // Example: number 5 with the connected BSSID sixth in order gives five w{ entries,
                // then one s{.
                if (!marked) {
                    //nothing found
                    ScanResult s = null;
                    do {
                        s = pq.poll();
                        if (null != s) {
                            if (s.BSSID != null && s.BSSID.equals(conString)) {
                                tempBuffer.append("s{");
                                appendBssid(tempBuffer, s.BSSID);
                                appendSsid(tempBuffer, s.SSID);
                                tempBuffer.append("|" + s.frequency);
                                tempBuffer.append("|" + s.level);
                                tempBuffer.append("}");
                            }
                        }
                    } while (s != null);
                }
                pq.clear();
                if (withFrequencies && freqList.size() > 0) {
                    tempBuffer.append("f{");
                    for (int i = 0; i < freqList.size(); i++) {
                        int key = freqList.keyAt(i);
                        int value = freqList.valueAt(i);
                        tempBuffer.append("e{" + key + "|" + value + "}");
                    }
                    tempBuffer.append("}");
                }
            } else if (connected && !scanned) {
                // Without fresh scans, only the connected network is reported, stamped with the
                // current time.
                tempBuffer.append("t{" + DateUtil.formatTimestamp(clock.currentTimeMillis()) + "}");
                tempBuffer.append("s{");
                appendBssid(tempBuffer, connInfo.getBSSID());
                appendSsid(tempBuffer, connInfo.getSSID());
                // -1 fills the frequency slot, since no scan result supplied one; RSSI takes the
                // level slot.
                tempBuffer.append("|" + -1);
                tempBuffer.append("|" + connInfo.getRssi());
                tempBuffer.append("}");
            }
            tempBuffer.append("}");
            return tempBuffer;
        } else {
            return null;
        }
    }

    /**
     * Colons are dropped, so b1:c2 is written as b1c2; a null BSSID writes nothing.
     */
    public void appendBssid(StringBuilder tempBuffer, String bssidString) {
        if (bssidString != null) {
            for (int i = 0; i < bssidString.length(); i++) {
                char s = bssidString.charAt(i);
                if (s != ':') {
                    tempBuffer.append(bssidString.charAt(i));
                }
            }
        }
    }

    /**
     * Writes e{bssid|ssid|time|level|frequency|linkSpeed|state|rx|tx} and, if channel counts
     * exist, f{e{frequency|count}...}. A null SSID becomes a single space, and an empty BSSID
     * still produces an entry.
     */
    public void appendSnapshot(StringBuilder tempBuffer, WifiSnapshot snapshot) {
        if ((snapshot != null) && (snapshot.bssid != null)) {
            tempBuffer.append("e{");
            for (int i = 0; i < snapshot.bssid.length(); i++) {
                char s = snapshot.bssid.charAt(i);
                if (s != ':') {
                    tempBuffer.append(s);
                }
            }
            if (snapshot.ssid != null) {
                tempBuffer.append("|" + snapshot.ssid);
            } else {
                tempBuffer.append("| ");
            }
            tempBuffer.append("|" + DateUtil.formatTimestamp(snapshot.timestamp));
            tempBuffer.append("|" + snapshot.level);
            tempBuffer.append("|" + snapshot.frequency);
            tempBuffer.append("|" + snapshot.linkSpeed);
            tempBuffer.append("|" + toStateCode(snapshot.connectionState));
            tempBuffer.append("|" + snapshot.rxBytesString());
            tempBuffer.append("|" + snapshot.txBytesString() + "}");

            if (snapshot.frequencies != null && snapshot.frequencies.size() > 0) {
                tempBuffer.append("f{");
                for (int i = 0; i < snapshot.frequencies.size(); i++) {
                    int key = snapshot.frequencies.keyAt(i);
                    int value = snapshot.frequencies.valueAt(i);
                    tempBuffer.append("e{" + key + "|" + value + "}");
                }
                tempBuffer.append("}");
            }
        }
    }

    /**
     * UNKNOWN, null and any other state all map to 6.
     */
    public static int toStateCode(NetworkInfo.State state) {
        if (state == NetworkInfo.State.CONNECTED) {
            return 1;
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            return 2;
        } else if (state == NetworkInfo.State.CONNECTING) {
            return 3;
        } else if (state == NetworkInfo.State.DISCONNECTING) {
            return 4;
        } else if (state == NetworkInfo.State.SUSPENDED) {
            return 5;
        } else if (state == NetworkInfo.State.UNKNOWN) {
            return 6;
        } else {
            return 6;
        }
    }

    @Override
    public String getTag() {
        return "Wifi";
    }

    @Override
    public String getVersion() {
        return "v{4}";
    }

    @Override
    public CallBack getCallBack() {
        return this;
    }

    @Override
    public StringBuilder getSuffix() {
        // close last entry
        snapshot.timestamp = clock.currentTimeMillis();

        // While connected, the bytes since the baseline are written and the baseline moves to the
        // current counter, so each cycle reports only its own traffic. Example: startRx 1000 with
        // counter 1500 gives rx 500 and a new startRx of 1500.
        if (lastState == NetworkInfo.State.CONNECTED) {
            if (tracer != null) {
                if (startRx > 0) {
                    snapshot.setRxBytes(tracer.getWifiRx() - startRx);
                }
                startRx = tracer.getWifiRx();
                if (startTx > 0) {
                    snapshot.setTxBytes(tracer.getWifiTx() - startTx);
                }
                startTx = tracer.getWifiTx();
            }
        }

        // The returned text carries the byte deltas. The copy sent by storeSnapshot after they are
        // zeroed carries 0 for both, and connectionCount is reset after that store so the new
        // cycle starts at 0.
        StringBuilder tmp = new StringBuilder();
        appendSnapshot(tmp, snapshot);
        snapshot.setRxBytes(0);
        snapshot.setTxBytes(0);
        storeSnapshot();
        connectionCount = 0;
        return tmp;
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * With SSID reading on, the raw SSID is written, giving |null for a null SSID. Otherwise the
     * filtered form is written, or a bare | when it is empty.
     */
    private void appendSsid(StringBuilder tempBuffer, String ssidString) {
        if (includeSsid) {
            tempBuffer.append("|" + ssidString);
        } else {
            String mySSID = SsidFilter.filterSsid(ssidString);
            if (mySSID.length() > 0) {
                tempBuffer.append("|" + mySSID);
            } else {
                tempBuffer.append("|");
            }
        }
    }
}
