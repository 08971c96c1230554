/*
 * Tracks phone calls as tickets that move through a pre-call, in-call and post-call phase, and
 * reports each ticket as tagged text through CoreMediator. onCallStateChanged drives the phases
 * from telephony state changes. The signal, cell-location and roaming callbacks add samples to the
 * current ticket and to tickets still in post-call. On hang-up a ticket is parked in
 * postCallTickets under its elapsed-realtime hang-up time. processPostCallTickets, run from
 * Handler messages and from every callback, attaches call-log and RIL data after one second, then
 * closes and sends the ticket after sixty seconds.
 */
package com.tm.monitoring.calls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lorlavio.check.CompanionCheck;
import com.tm.android.DeviceServices;
import com.tm.android.ITrafficStats;
import com.tm.autotest.AutoTestLogEntry;
import com.tm.autotest.AutoTestManager;
import com.tm.autotest.CallGenerator;
import com.tm.autotest.CallTicket;
import com.tm.config.PermissionChecker;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.MonitorMessage;
import com.tm.monitoring.TMMessage;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.prefs.PrefStore;
import com.tm.signal.SignalInfo;
import com.lanberio.util.Logger;
import com.lanberio.util.ServerHelper;
import com.lanberio.util.SystemInfoWriter;
import com.lanberio.util.TimeFormat;
import com.tm.wifi.WifiMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CallManager implements Handler.Callback, TMMessage, ROSignalStrengthEvaluatedChangedListener {
    /**
     * These three values equal TelephonyManager's CALL_STATE_IDLE, CALL_STATE_RINGING and
     * CALL_STATE_OFFHOOK, so callState can be compared directly with the platform constants.
     */
    final private int stateIdle = 0;
    final private int stateRinging = 1;
    final private int stateOffhook = 2;
    final private String keyCallEnd = "TimeStampCallEnd";
    final private String keyNumberOfResend = "NumberOfResend";
    /**
     * Held by processPostCallTickets while it reads and prunes the waiting tickets.
     */
    private Object lockTickets = new Object();
    /**
     * Guards the update of signalInfo, signalTimestamp and signalLevel in
     * onSignalStrengthEvaluatedChanged.
     */
    private Object lockSignal = new Object();
    private Object lockLocation = new Object();
    private TelephonyManager telephonyManager;
    private final ITrafficStats trafficStats;
    private Monitor monitor;
    private final WifiMonitor wifiMonitor;
    /**
     * The ticket of the call in progress; a phase of -1 means no call has started a phase in it
     * yet.
     */
    private CallTrace currentTicket = new CallTrace();
    private CallCellRecord currentCellRecord;
    /**
     * Last raw value from onSignalStrengthChanged; createPhase and finishPostCall pass it to the
     * phase traces as the network type.
     */
    private int signalStrength;
    private SignalInfo signalInfo = null;
    /**
     * Time of the last evaluated signal sample, relative to the ticket that was current when the
     * sample arrived.
     */
    private long signalTimestamp = 0;
    private int signalLevel = 0;
    /**
     * Hung-up tickets waiting for the post-call phase to end, keyed by
     * SystemClock.elapsedRealtime() at hang-up, so iteration runs from oldest to newest.
     */
    private TreeMap<Long, CallTrace> postCallTickets = new TreeMap<Long, CallTrace>();
    /**
     * Hashed number, end time and duration of the previous call, used by collectCallLogs to detect
     * a redial.
     */
    private String lastMsisdn = null;
    private long lastCallEnd = -1;
    private int lastCallDuration = 0;
    private ROTelecomManager telecomManager = null;
    /**
     * 2 when the companion app is installed, otherwise 0 until Handler message 5 switches it to 1;
     * passed to RilLogTrace and to dumpStageTrace.
     */
    private int monitoringState;

    /*
     * geht mit Handlerobjekten um
     */
    private Handler handler;
    /**
     * Last telephony state seen, one of the three state values above.
     */
    private int callState;

    /**
     * Declared in the same order as the TelephonyManager call states, so logCallStateChange can
     * index values() with a raw state number.
     */
    enum CallState {
        CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK
    }

    public CallManager(Context context, TelephonyManager telephonyManager, Monitor monitor,
                       WifiMonitor wifiMonitor) {
        // The traffic, call-log and RIL singletons must exist before the first call event, because
        // every phase snapshot reads them.
        trafficStats = DeviceServices.getTrafficStats();
        CallLogTracker.getInstance();

        handler = new Handler(this);
        callState = stateIdle;

        this.telephonyManager = telephonyManager;
        this.monitor = monitor;
        this.wifiMonitor = wifiMonitor;
        // createCellRecord needs telephonyManager, so it must run after that field is assigned.
        currentCellRecord = createCellRecord();

        // get timestamp of last call from local preferences
        lastCallEnd = PrefStore.getLastNrHashTimestamp();

        Logger.verbose("RO.CALLMANAGER", "Last Call ended : " + TimeFormat.format(lastCallEnd));

        // get last MSISDN from local preferences
        lastMsisdn = PrefStore.getLastNrHash();

        if (lastMsisdn == null) {
            Logger.verbose("RO.CALLMANAGER", "Last MSISDN restored from LocalPreferences: NULL");
        } else {
            Logger.verbose("RO.CALLMANAGER", "Last MSISDN restored from LocalPreferences: " + lastMsisdn);
        }

        lastCallDuration = PrefStore.getLastCallDuration();
        Logger.verbose("RO.CALLMANAGER", "Last Call duration: " + lastCallDuration);

        versionTag = "v{11}";

        // Initialize monitoring state and corresponding tracer

        if (CompanionCheck.isAppAvailable(CoreMediator.getContext())) {
            monitoringState = 2;
        } else {
            monitoringState = 0;

            // schedule a delayed log probe
            handler.sendEmptyMessageDelayed(2, 10 * 1000);
        }

        // The RIL tracer must know the mode before any call is traced.
        RilLogTrace.getInstance().setMode(monitoringState);

        // create ROTelecomManager
        telecomManager = new ROTelecomManager(context);

        // Listen to signal strength notifications
        CoreMediator.getInstance().getObserver().addListener(this);
    }

    /**
     * Dispatches the delayed messages this class posts: 0 sixty seconds and 1 one second after a
     * hang-up, 2 ten seconds after construction, and 5 to switch the monitoring mode to 1.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0:            //Postcall time expired
                    processPostCallTickets();
                    break;
                case 1:            // shortly after the call end
                    processPostCallTickets();
                    break;
                case 2:
                    startCallProbe();
                    break;
                case 5:
                    monitoringState = 1;
                    RilLogTrace.getInstance().setMode(monitoringState);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure is only counted, so one bad message does not stop later ones from being
            // handled.
            CoreMediator.countException(e);
        }

        // Returning false leaves the message to the Handler's own handleMessage, which does
        // nothing here.
        return false;
    }

    /*
     * verarbeitet die Tickets, die in der Warteliste postCallTickets liegen
     */
    public void processPostCallTickets() {
        if (postCallTickets == null) {
            Logger.verbose("RO.CALLMANAGER.V2", "mPostCallTickets is null");
        } else {
            // Two passes per waiting ticket: from one second after hang-up the call log and RIL
            // data are attached and sent once, and from sixty seconds the post-call phase is
            // closed, the ticket sent and then removed.
            synchronized (lockTickets) {
                List<Long> ticketsProcessed = new ArrayList<Long>();
                CallTrace ticket = null;
                long now = SystemClock.elapsedRealtime();
                for (Long keyTimePair : postCallTickets.keySet()) {
                    if (keyTimePair == null) {
                        continue;
                    }
                    // wie viele Millisekunden es her ist, dass der Anruf
                    // beendet wurde
                    long duration = Math.abs(now - keyTimePair);

                    if (duration >= 1000l) {
                        ticket = postCallTickets.get(keyTimePair);
                        if (ticket == null)
                            continue;
                        //Check if all logs were already retrieved, if yes this block is skipped
                        if (ticket.getLogEntry() == null && ticket.getRadioEvents() == null) {
                            Logger.verbose("RO.CALLMANAGER.V2", "CallLog and RilLog duration: " + duration / 1000 + " s");
                            long startTime = ticket.getStartTime();
                            // A start time of -1 means the ticket never got a start, so there is
                            // no range to fetch logs for.
                            if (startTime != -1) {
                                long endTime = ticket.getRelativeTime(keyTimePair);
                                collectCallLogs(ticket, startTime, endTime);
                                sendLogs(endTime, ticket);
                            }
                        }
                    }
                    if (duration >= 60 * 1000l) {
                        // Balances the register call made in createPhase.
                        telecomManager.unregister();
                        Logger.verbose("RO.CALLMANAGER.V2", "Postcall duration: " + duration / 1000 + " s");
                        ticket = postCallTickets.get(keyTimePair);
                        if (ticket != null) {
                            // jetzt kriegt das Ticket einen letzten Stempel,
                            // nämlich den Postcall
                            // also das einzige Kriterium zum löschen eines
                            // Tickets
                            Logger.verbose(
                                    "RO.CALLMANAGER.V2",
                                    "Save this call ticket with postcall start timestamp: "
                                            + TimeFormat.format(ticket.getRelativeTime(keyTimePair)));
                            finishPostCall(ticket);
                            sendTicket(ticket);
                            ticketsProcessed.add(keyTimePair);
                        }
                    }
                }
                // Keys are removed after the loop, because removing from the TreeMap while
                // iterating its key set would throw ConcurrentModificationException.
                for (Long key : ticketsProcessed) {
                    if (postCallTickets.containsKey(key)) {
                        Logger.verbose("RO.CALLMANAGER.V2", "Remove call ticket timestamp: " + TimeFormat.format(key));
                        postCallTickets.remove(key);
                    }
                }
            }
        }
    }

    /*
     * schließt die PostCall Phase ab und sammelt alle notwendigen Informationen
     * ein
     */
    private void finishPostCall(CallTrace ticket) {
        // Snapshots the end values of the post-call phase, with the time taken relative to the
        // ticket's own start.
        long now = SystemClock.elapsedRealtime();
        long timestamp = ticket.getRelativeTime(now);

        ticket.getPostCall().setEndTimestamp(timestamp);
        ticket.getPostCall().setRxBytesEnd(trafficStats.getMobileRxBytes());
        ticket.getPostCall().setTxBytesEnd(trafficStats.getMobileTxBytes());
        // The SIe prefix marks this signal text as the end value, unlike SIs written when a phase
        // starts.
        ticket.getPostCall().setEndInfo(getSignalString("SIe"));
        ticket.getPostCall().setEndWifi(wifiMonitor.buildDefaultReport());
        ticket.getPostCall().setEndNetworkType(signalStrength);

        // Phase 3 marks the ticket as closed, so the phase-2 checks in the callbacks no longer add
        // samples to it.
        ticket.setPhase(3);
    }

    /**
     * Collects the call log and RIL data of the given time range
     *
     * @param startTime
     * @param endTime
     */
    private void collectCallLogs(CallTrace ticket, long startTime, long endTime) {
        // get call logs
        CallLogTracker.getInstance().setActive(true);
        CallLogEntry callLogEntry = CallLogTracker.getInstance().getEntry(startTime);
        if (callLogEntry != null)
            callLogEntry.setEndTime(endTime);

        ticket.setLogEntry(callLogEntry);

        String rilTrace = RilLogTrace.getInstance().getRilLog();
        if (rilTrace != null) {
            // The raw RIL text is kept as single-line Base64 so it fits in the tagged trace.
            ticket.setDebugRlDump(Base64.encodeToString(rilTrace.getBytes(), Base64.NO_WRAP));
        }

        RadioLinkEvents rlEvents = RilLogTrace.getInstance().getEntries(startTime, endTime);
        ticket.setRadioEvents(rlEvents);

        // Must run before lastMsisdn and lastCallEnd are overwritten below, because it compares
        // this call with the previous one.
        ticket.trackRedial(lastMsisdn, lastCallEnd);

        lastMsisdn = ticket.getMsisdn();
        lastCallEnd = ticket.getLastEventTime();

        // The previous call's duration is reported before lastCallDuration takes this call's
        // value.
        onRedialing(lastCallDuration, ticket.getRedialSeconds());
        lastCallDuration = ticket.getLogEntryDuration();
        // Save lastCallDuration to local preferences
        PrefStore.setLastCallDuration(lastCallDuration);

        Logger.verbose("RO.CALLMANAGER", "mLastMSISDN = " + lastMsisdn);
        Logger.verbose("RO.CALLMANAGER", "mTsLastCall = " + lastCallEnd);

        CallLogTracker.getInstance().logState("RO.CALLMANAGER");
        // Clearing only after getRilLog and getEntries keeps this call's data and leaves the next
        // call an empty trace.
        RilLogTrace.getInstance().clear();

        logRadioLinkEvents(rlEvents);
    }

    /**
     * Maps each telephony transition to a ticket phase: a ringing call opens pre-call, going
     * off-hook opens in-call, a second ring while off-hook records a connection time, and going
     * idle opens post-call and parks the ticket.
     */
    public void onCallStateChanged(int state, String msisdn) {
        try {
            Logger.verbose("RO.CALLMANAGER", "Hello from CallManager - onCallStateChanged()");
            Logger.verbose("RO.CALLMANAGER", "State: " + state);

            // if there is no call ticket in progress then create a new one
            if (currentTicket.getPhase() == -1) {
                currentTicket = new CallTrace();
                // The number is hashed only when a new ticket starts: the last six characters are
                // hashed and written as hex, so "+491701234567" uses "234567"; shorter input is
                // hashed whole.
                if (msisdn != null && msisdn.length() > 0) {
                    //  hash the last six digits of msisdn (may contain additional digits) and convert to hex string
                    String hashIn = msisdn.substring(Math.max(0, msisdn.length() - 6));
                    msisdn = Long.toHexString(ServerHelper.hashToLong(hashIn));
                }
            }
            final long now = System.currentTimeMillis();
            // Idle to off-hook is an outgoing call and ringing to off-hook an answered one; both
            // start the in-call phase.
            if ((callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_OFFHOOK) ||
                    (callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK)) {
                /*
                 * ausgehender oder angenommener Anruf
                 */
                logCallStateChange(state);
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    Logger.verbose("RO.CALLMANAGER", "Callstate: outgoing call Number: " + msisdn + " DateTime: "
                            + TimeFormat.format(now));
                    // An outgoing call also counts as a connection event for tickets still in
                    // post-call.
                    addConnectionTimeToPostCalls();
                } else {
                    Logger.verbose("RO.CALLMANAGER", "Callstate: incoming call accepted: " + msisdn + " DateTime: "
                            + TimeFormat.format(now));
                }
                callState = state;
                // Create a new phase if there is no old one
                if (currentTicket.getInCall() == null)
                    createPhase(1, msisdn);
            } else if (callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_RINGING) {
                /*
                 * eintreffender Anruf
                 */
                Logger.verbose("RO.CALLMANAGER", "Callstate: incoming call Number: " + msisdn + " DateTime: "
                        + TimeFormat.format(now));
                callState = state;

                // Create a new phase if there is no old one
                if (currentTicket.getPreCall() == null)
                    createPhase(0, msisdn);

                addConnectionTimeToPostCalls();
            } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_RINGING) {
                /*
                 * Anruf während eines laufenden Gesprächs
                 */
                Logger.verbose("RO.CALLMANAGER",
                        "Callstate: incoming call -> conference: " + msisdn + " DateTime: " + TimeFormat.format(now));

                // Save call state
                callState = state;

                // Calculate a relativ timestamp for this event
                long timestamp = currentTicket.getRelativeTime(SystemClock.elapsedRealtime());

                // Phase 1 is the only case where getInCall is sure to be set.
                if (currentTicket.getPhase() == 1)
                    currentTicket.getInCall().addConnectionTime(new Long(timestamp));
                addConnectionTimeToPostCalls();
            } else if ((callState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE) ||
                    (callState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_IDLE)) {
                /*
                 * Auflegen
                 */

                logCallStateChange(state);
                // Leaving off-hook is a normal call end, and leaving ringing is a missed call;
                // both close into the post-call phase.
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Logger.verbose("RO.CALLMANAGER", "Callstate: call ended Number: " + msisdn + " DateTime: "
                            + TimeFormat.format(now));
                } else {
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        Logger.verbose("RO.CALLMANAGER", "Callstate: incoming call missed Number: " + msisdn
                                + " DateTime: " + TimeFormat.format(now));
                    }
                }
                // Save call state
                callState = state;
                // Create a new phase if there is no old one
                if (currentTicket.getPostCall() == null)
                    createPhase(2, msisdn);

                // Save time of call end
                long hangUpElapsed = SystemClock.elapsedRealtime();
                // The ticket is parked before currentTicket is replaced, so post-call samples keep
                // reaching it through the map.
                postCallTickets.put(hangUpElapsed, currentTicket);
                // save this call ticket immediately, no waiting for postcall
                // callback
                sendTicket(currentTicket);

                // process the waiting tickets shortly after the call end
                handler.sendEmptyMessageDelayed(1, 1000);

                // A fresh ticket is needed so the next call's events do not land in the parked
                // one.
                currentTicket = new CallTrace();
                handler.sendEmptyMessageDelayed(0, 60000L);
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /*
     * trägt die aktuelle Zeit als Verbindungszeit in alle Tickets ein,
     * die sich in der Phase Postcall befinden
     */
    private void addConnectionTimeToPostCalls() {
        // Each ticket gets the current time relative to its own start, so the same moment gives
        // different values in different tickets.
        for (Long keyTimePair : postCallTickets.keySet()) {
            CallTrace ticket = postCallTickets.get(keyTimePair);
            if (ticket != null) {
                if (ticket.getPhase() == 2) {
                    long now = SystemClock.elapsedRealtime();
                    long timestamp = ticket.getRelativeTime(now);
                    if (ticket.getPostCall() != null)
                        ticket.getPostCall().addConnectionTime(new Long(timestamp));
                }
            }
        }
    }

    /**
     * Stores the latest raw value, adds a sample to each ticket still in post-call, and gives
     * waiting tickets a chance to finish.
     */
    public void onSignalStrengthChanged(int newSignalStrength) {
        try {
            signalStrength = newSignalStrength;
            for (Long keyTimePair : postCallTickets.keySet()) {
                CallTrace ticket = postCallTickets.get(keyTimePair);
                if (ticket.getPhase() == 2) {
                    long now = SystemClock.elapsedRealtime();
                    long timestamp = ticket.getRelativeTime(now);
                    ticket.getPostCall().getSamples().record(timestamp,
                            newSignalStrength);
                }
            }
            processPostCallTickets();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    @Override
    public void onSignalStrengthEvaluatedChanged(SignalInfo newSignalInfo) {
        try {
            synchronized (lockSignal) {
                // signalInfo, signalTimestamp and signalLevel are later read by createPhase,
                // getSignalString and every cell record.
                signalInfo = newSignalInfo;

                signalTimestamp = currentTicket
                        .getRelativeTime(SystemClock.elapsedRealtime());
                signalLevel = signalInfo.getSignalLevel();

                // Only the in-call phase keeps a series of evaluated signal samples; other phases
                // use the stored values as start or end snapshots.
                if (currentTicket.getPhase() == 1)
                    currentTicket.getInCall().getSignalSamples().record(signalTimestamp, signalInfo, signalLevel);
            }
            processPostCallTickets();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Builds one cell record for the current ticket's active phase and a separate one for each
     * post-call ticket, each stamped relative to its own ticket.
     */
    public void onCellLocationChanged(CellLocation location, String provider, boolean activeConfig) {
        try {
            int connectionType;
            synchronized (lockLocation) {
                long now = SystemClock.elapsedRealtime();
                long timeStamp = currentTicket.getRelativeTime(now);
                connectionType = getNetworkType();
                currentCellRecord = new CallCellRecord(timeStamp,
                        provider, activeConfig, location,
                        connectionType, signalInfo, signalLevel);
            }

            // Phase 2 is not handled here, because once a ticket reaches post-call it is replaced
            // by a new one and reached through postCallTickets.
            if (currentTicket.getPhase() != -1) {
                if (currentTicket.getPhase() == 0)
                    currentTicket.getPreCall().addCellRecord(currentCellRecord);
                if (currentTicket.getPhase() == 1)
                    currentTicket.getInCall().addCellRecord(currentCellRecord);
            }
            for (Long keyTimePair : postCallTickets.keySet()) {
                CallTrace ticket = postCallTickets.get(keyTimePair);

                if (ticket.getPhase() == 2) {
                    long now = SystemClock.elapsedRealtime();
                    long timestamp = ticket.getRelativeTime(now);

                    CallCellRecord postCallRecord = new CallCellRecord(
                            timestamp, provider, activeConfig, location,
                            connectionType, signalInfo, signalLevel);
                    ticket.getPostCall().addCellRecord(postCallRecord);
                }
            }

            processPostCallTickets();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Without a TelephonyManager the type is NETWORK_TYPE_UNKNOWN.
     */
    private int getNetworkType() {
        return telephonyManager != null ? telephonyManager
                .getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /*
     * setzt das Roaming-Kennzeichen in der aktuellen Phase und in allen
     * Tickets der Phase Postcall
     */
    public void markRoaming(int reason) {
        try {
            // Only the phase active right now is flagged; phases already closed keep their earlier
            // roaming value.
            if (currentTicket != null) {

                // PreCall
                if (currentTicket.getPhase() == 0) {
                    if (currentTicket.getPreCall() != null)
                        currentTicket.getPreCall().setRoaming(true);
                }

                // InCall
                if (currentTicket.getPhase() == 1) {
                    if (currentTicket.getInCall() != null)
                        currentTicket.getInCall().setRoaming(true);
                }
            }

            if (postCallTickets != null) {
                // PostCall
                for (Long key : postCallTickets.keySet()) {
                    CallTrace ticket = postCallTickets.get(key);
                    if (ticket.getPhase() == 2) {
                        if (ticket.getPostCall() != null)
                            ticket.getPostCall().setRoaming(true);
                    }
                }
            }

            processPostCallTickets();
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
    }

    /**
     * Creates the trace for phase 0, 1 or 2 on the current ticket from a snapshot of mobile
     * traffic, signal, cell and Wi-Fi, then sets the ticket's phase.
     */
    private void createPhase(int phase, String msisdn) {
        telecomManager.register();
        currentCellRecord = createCellRecord();

        // Traffic counters stay 0 when no ITrafficStats is available.
        long rxBytes = 0;
        long txBytes = 0;
        if (trafficStats != null) {
            rxBytes = trafficStats.getMobileRxBytes();
            txBytes = trafficStats.getMobileTxBytes();
        }
        String signalString = getSignalString("SIs");
        StringBuilder wifiString = wifiMonitor.buildDefaultReport();
        int wifiState = wifiMonitor.getWifiState();
        switch (phase) {
            case 0:
                PreCallTrace pCRecord = new PreCallTrace(rxBytes,
                        txBytes, currentCellRecord, msisdn, signalStrength,
                        signalString, wifiString, wifiState);
                currentTicket.setPreCall(pCRecord);
                break;

            case 1:
                InCallTrace iCRecord = new InCallTrace(rxBytes, txBytes,
                        currentCellRecord, signalStrength, signalString,
                        wifiString, wifiState);
                currentTicket.setInCall(iCRecord);
                // The in-call phase starts its sample series with the last evaluated signal, so it
                // is not empty before the next signal update.
                currentTicket.getInCall().getSignalSamples().record(signalTimestamp,
                        signalInfo, signalLevel);
                break;
            case 2:
                PostCallTrace poCRecord = new PostCallTrace(rxBytes,
                        txBytes, currentCellRecord, signalStrength,
                        signalString, wifiString, wifiState);
                currentTicket.setPostCall(poCRecord);

                break;
        }

        // The phase is set after the trace is stored, so callbacks that check the phase find the
        // trace present.
        currentTicket.setPhase(phase);
    }

    /**
     * Returns null when there is no TelephonyManager or no operator is reported; CallPhaseTrace
     * then starts with no cell record.
     */
    private CallCellRecord createCellRecord() {
        CallCellRecord cellRecord = null;
        boolean activeConfig = CoreMediator.getInstance().isCallActive();
        String provider = null;
        if (telephonyManager != null) {
            provider = telephonyManager.getNetworkOperator();
        }
        long timeStamp = currentTicket
                .getRelativeTime(SystemClock.elapsedRealtime());
        if (telephonyManager != null && provider != null) {
            cellRecord = new CallCellRecord(timeStamp,
                    provider, activeConfig, telephonyManager.getCellLocation(),
                    getNetworkType(), signalInfo, signalLevel);
        }
        return cellRecord;
    }

    /**
     * Retrieve signal strength information
     * @param type identifying prefix when used later for appending to StringBuilder
     */
    private String getSignalString(String type) {
        String signal = null;
        if (signalInfo != null) {
            StringBuilder signalStringBuilder = new StringBuilder();
            SystemInfoWriter.appendSignalWithTime(signalStringBuilder, type, signalInfo, signalTimestamp, signalLevel);
            signal = signalStringBuilder.toString();
        }
        return signal;
    }

    /**
     * Sends the staged trace only when tracing is on in the config; otherwise the ticket's data is
     * not sent.
     */
    private void sendTicket(CallTrace ticket) {
        if (CoreMediator.getConfig().isTracingEnabled()) {
            StringBuilder msg = new StringBuilder();
            ticket.dumpStageTrace(msg, monitoringState);
            CoreMediator.getInstance().sendData(getTag(), msg.toString());
        }
    }

    /**
     * Sends the RIL log up to timeEnd followed by the ticket's trace, under the same tag as
     * sendTicket.
     */
    private void sendLogs(long timeEnd, CallTrace ticket) {
        if (CoreMediator.getConfig().isTracingEnabled()) {
            StringBuilder msg = new StringBuilder();
            RilLogTrace.getInstance().appendLog(msg, timeEnd);
            ticket.dumpTrace(msg);
            CoreMediator.getInstance().sendData(getTag(), msg.toString());
        }
    }

    public CallLogTracker getCallStats() {
        return CallLogTracker.getInstance();
    }

    public RilLogTrace getSignalStats() {
        return RilLogTrace.getInstance();
    }

    @Override
    public String getTag() {
        // Tag under which sendTicket and sendLogs send their data.
        return "CaTv2";
    }

    @Override
    public String getVersion() {
        return versionTag;
    }

    private final String versionTag;

    @Override
    public CallBack getCallBack() {
        return null;
    }

    /**
     * The probe runs only when the read-logs permission is granted; the task receives the handler
     * so it can post messages back.
     */
    private void startCallProbe() {
        if (PermissionChecker.hasReadLogsPermission()) {
            CallProbeTask callProbe = new CallProbeTask(handler);
            callProbe.execute();
        }
    }

    /*
     * meldet ein Wahlwiederholungs-Ereignis zum vorherigen Anruf
     */
    private void onRedialing(int callDuration, int timeSpan) {
        Logger.verbose("TAG_ON_REDIALING", "Call duration previous call: " + callDuration + " Timespan to previous call: " + timeSpan);
        if (timeSpan == -1l) {
            Logger.verbose("TAG_ON_REDIALING", "There was no redialing call. RETURN!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("CALL_DUR", callDuration);
        bundle.putInt("CALL_TIMESPAN", timeSpan);

        MonitorMessage monMsg = new MonitorMessage(
                MonitorMessage.EventType.REDIALING_EVENT, bundle);
        CoreMediator.getInstance().dispatchEvent(monMsg);

    }

    /**
     * Drops all waiting postcall tickets
     */
    public void clearPostCallTickets() {
        if (postCallTickets != null)
            postCallTickets.clear();
    }

    private void logCallStateChange(int callState) {
        // Indexing by the raw state works because 0, 1 and 2 match the enum order; any other value
        // throws, which the caller's catch counts.
        CallState state = CallState.values()[callState];
        Monitor mon = CoreMediator.getMonitor();
        if (mon != null && mon.getAutoTestManager() != null) {
            CallTicket ct = CallGenerator.getLastCallInfo();
            mon.getAutoTestManager().forwardEvent(new AutoTestLogEntry(
                    AutoTestLogEntry.EventType.CALL_STATE_CHANGED, System
                    .currentTimeMillis(), state.toString(), ct));
        }
    }

    /**
     * Forwards the earliest RIL connect and access times to the auto-test manager when one exists;
     * -1 means that event was not seen.
     */
    private void logRadioLinkEvents(RadioLinkEvents rlEvents) {
        if (rlEvents == null) {
            return;
        }
        Monitor mon = CoreMediator.getMonitor();
        if (mon != null && mon.getAutoTestManager() != null) {
            Long connTime = rlEvents.getEarliestConnect();
            Long alertTime = rlEvents.getEarliestAccess();
            AutoTestManager autoTester = mon
                    .getAutoTestManager();
            CallTicket ct = CallGenerator.getLastCallInfo();
            if (connTime != -1) {
                autoTester
                        .forwardEvent(new AutoTestLogEntry(
                                AutoTestLogEntry.EventType.CALL_RIL_CONNECT,
                                connTime, ct));
            }
            if (alertTime != -1) {
                autoTester
                        .forwardEvent(new AutoTestLogEntry(
                                AutoTestLogEntry.EventType.CALL_RIL_ALERT,
                                alertTime, ct));
            }
        }
    }
}
