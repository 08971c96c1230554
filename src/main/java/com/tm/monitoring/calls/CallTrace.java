package com.tm.monitoring.calls;

import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;

/**
 * Collects one call's pre-call, in-call and post-call stages, radio events and call log entry, and
 * writes them out as brace-delimited trace text.
 */
public class CallTrace {

    private String deviceHash = null;
    private com.tm.autotest.CallTicket autoTest = null;

    /**
     * Wall-clock start and the elapsed-realtime reading taken at the same moment form the anchor
     * that getRelativeTime uses.
     */
    private long startTimeMs = System.currentTimeMillis();
    private long referenceTimeMs = SystemClock.elapsedRealtime();

    private PreCallTrace preCall = null;
    private InCallTrace inCall = null;
    private PostCallTrace postCall = null;
    private CallOutcome callOutcome = new CallOutcome();
    private CallLogEntry logEntry = null;
    private RadioLinkEvents radioEvents = null;
    /**
     * Stays -1 unless trackRedial finds the same number with a known access time.
     */
    private int redialSeconds = -1;
    private int msisdnCompare = 0;

    private int traceStage = -1;

    private String debugRlDump = null;

    private Boolean roaming;
    private String networkOperator;
    private String networkCountryIso;
    private String simOperator;
    private String simCountryIso;

    /**
     * Network and SIM fields stay null when no TelephonyManager is available, and getNetworkInfo
     * then leaves their tags out.
     */
    public CallTrace() {
        TelephonyManager tm = com.tm.monitoring.CoreMediator.getTelephonyManager();

        if (tm != null) {
            roaming = com.tm.monitoring.CoreMediator.isRoaming();
            networkOperator = tm.getNetworkOperator();
            networkCountryIso = tm.getNetworkCountryIso();
            simOperator = tm.getSimOperator();
            simCountryIso = tm.getSimCountryIso();
        }
        if (deviceHash == null) {
            deviceHash = com.lorlavio.check.CompanionCheck
                    .getAppVersionInfo(com.tm.monitoring.CoreMediator.getContext());
        }

        // The ticket is read and null is saved back, so it belongs to this trace rather than to a
        // later one.
        autoTest = com.tm.autotest.CallTicket.loadTicket();

        com.tm.autotest.CallTicket.saveTicket(null);
    }

    public PreCallTrace getPreCall() {
        return preCall;
    }

    /**
     * The argument must not be null, since its start time is set right away.
     */
    public void setPreCall(PreCallTrace preCall) {
        this.preCall = preCall;
        this.preCall.setStartTimestamp(getRelativeTime(SystemClock.elapsedRealtime()));
    }

    public InCallTrace getInCall() {
        return inCall;
    }

    /**
     * Closes the pre-call stage by copying this stage's start values into its end fields.
     */
    public void setInCall(InCallTrace inCall) {
        this.inCall = inCall;
        this.inCall.setStartTimestamp(getRelativeTime(SystemClock.elapsedRealtime()));

        if (this.preCall != null) copyTimes(this.preCall, this.inCall);
    }

    public PostCallTrace getPostCall() {
        return postCall;
    }

    /**
     * Closes the in-call stage, or the pre-call stage when there was none. Both may be null,
     * because copyTimes skips a null first stage.
     */
    public void setPostCall(PostCallTrace postCall) {
        this.postCall = postCall;
        long tsPostCall = getRelativeTime(SystemClock.elapsedRealtime());
        this.postCall.setStartTimestamp(tsPostCall);
        if (inCall == null) copyTimes(this.preCall, this.postCall);
        else copyTimes(this.inCall, this.postCall);
    }

    public int getRedialSeconds() {
        return redialSeconds;
    }

    /**
     * Origin is 2 without a pre-call stage and 1 with one. Failure 10 means no in-call stage, or
     * no sign of a connection: no connect time and zero duration, judged on whichever of the two
     * is present. With neither present, no failure is set. Nothing here resets an earlier failure.
     */
    public int computeCallOutcome() {
        if (preCall == null) {
            callOutcome.setOrigin(2);
        } else {
            callOutcome.setOrigin(1);
        }
        if (inCall == null) {
            callOutcome.setFailure(10);
        } else if (radioEvents != null && logEntry != null) {
            if (radioEvents.getEarliestConnect() == -1 &&
                    logEntry.getDurationSeconds() == 0) {
                callOutcome.setFailure(10);
            }
        } else if (radioEvents != null && logEntry == null) {
            if (radioEvents.getEarliestConnect() == -1) {
                callOutcome.setFailure(10);
            }
        } else if (radioEvents == null && logEntry != null &&
                logEntry.getDurationSeconds() == 0) {
            callOutcome.setFailure(10);
        }
        return callOutcome.getCode();
    }

    public CallLogEntry getLogEntry() {
        return logEntry;
    }

    public void setLogEntry(CallLogEntry logEntry) {
        this.logEntry = logEntry;
    }

    /**
     * The log entry's number hash takes precedence over the pre-call source id.
     */
    public String getMsisdn() {
        return logEntry != null ? logEntry.getNumberHash() :
                preCall != null ? preCall.getSourceId() : null;
    }

    public long getStartTime() {
        return startTimeMs;
    }

    /**
     * Returns -1 before any stage has been set.
     */
    public long getLastEventTime() {
        return postCall != null ? postCall.getStartTimestamp() :
                inCall != null ? inCall.getEndTimestamp() :
                        preCall != null ? preCall.getEndTimestamp() : -1;
    }

    public RadioLinkEvents getRadioEvents() {
        return radioEvents;
    }

    public void setRadioEvents(RadioLinkEvents radioEvents) {
        this.radioEvents = radioEvents;
    }

    public int getPhase() {
        return traceStage;
    }

    public void setPhase(int traceStage) {
        this.traceStage = traceStage;
    }

    public void setDebugRlDump(String dump) {
        debugRlDump = dump;
    }

    /**
     * The argument is the number to compare against this call's. A null number, an unknown access
     * time (-1) or the one fixed excluded value resets both redial fields.
     */
    public void trackRedial(String msisdn, long earliestAccessInMillis) {
        if (msisdn != null && earliestAccessInMillis != -1 &&
                !msisdn.equals("19475306dcfaf8")) {

            msisdnCompare = compareWithLastMsisdn(msisdn);

            if (msisdnCompare == 1) {
                redialSeconds = elapsedSeconds(earliestAccessInMillis);
            } else {
                redialSeconds = -1;
            }
        } else {
            Logger.verbose("MS_CALL0", "REDIALING CHECK with msisdn: " + msisdn);
            redialSeconds = -1;
            msisdnCompare = 0;
        }

    }

    /**
     * setPostCall must have been called first, because dumpCommon reads the post-call start time.
     */
    public void dumpTrace(StringBuilder sb) {

        sb.append("TCRL{");
        sb.append("Tabs{" + DateUtil.formatTimestamp(startTimeMs) + "}");
        sb.append("Tref{" + DateUtil.formatTimestamp(referenceTimeMs) + "}");
        dumpCommon(sb);
        sb.append("}");
    }

    public void dumpStageTrace(StringBuilder sb, int networkAccessCheck) {

        sb.append("T{");
        sb.append("Tabs{" + DateUtil.formatTimestamp(startTimeMs) + "}");
        sb.append("Tref{" + DateUtil.formatTimestamp(referenceTimeMs) + "}");
        sb.append("Roa{" + getNetworkInfo() + "}");
        dumpAutoTest(sb);
        dumpStageDetails(sb, networkAccessCheck);
        sb.append("}");
    }

    /**
     * Besides writing text, this stores this call's number and post-call start time in preferences
     * as the last call.
     */
    private void dumpCommon(StringBuilder sb) {
        if (logEntry != null) logEntry.appendTo(sb);
        if (radioEvents != null) radioEvents.dumpEvents(sb);
        if (msisdnCompare == 1) {
            sb.append("TR{" + redialSeconds + "}");
        }
        com.tm.prefs.PrefStore.setLastNrHashTimestamp(this.postCall.getStartTimestamp());
        com.tm.prefs.PrefStore.setLastNrHash(getMsisdn());

        Logger.verbose("MS_CALL", "Last MSISDN stored in LocalPreferences: " + (getMsisdn() == null ? "NULL" : getMsisdn()));

        sb.append("CT{" + computeCallOutcome() + "}");
        if (debugRlDump != null) sb.append("sDebugRLdump{" + debugRlDump + "}");
    }

    /**
     * Stage 2 writes the pre-call and in-call details and stage 3 writes the post-call details.
     * Any other stage adds nothing here.
     */
    private void dumpStageDetails(StringBuilder sb, int networkAccessCheck) {
        if (traceStage == 2) {
            if (preCall != null) {
                sb.append("Pre{");
                preCall.dumpDetails(sb);
                sb.append("}");
            }
            if (inCall != null) {
                sb.append("In{");
                inCall.dumpDetails(sb);
                sb.append("}");
            }
            if (deviceHash != null) sb.append("vfu{" + deviceHash + "}");
            sb.append("ra{" + networkAccessCheck + "}");
            // Written as -1 when there is no in-call stage.
            sb.append("tsOFF{" + DateUtil.formatTimestamp(getInCallTimeOffset()) + "}");
            sb.append("du{" + (inCall == null ? 0 : inCall.getDurationSeconds()) + "}");
        }
        if (traceStage == 3 && postCall != null) {
            sb.append("Post{");
            postCall.dumpDetails(sb);
            sb.append("}");
        }
    }

    /**
     * Maps an elapsedRealtime reading onto wall-clock time, unaffected by clock changes after
     * construction. For example, start 1,000,000 with reference 5,000 maps elapsed 8,000 to
     * 1,003,000.
     */
    public long getRelativeTime(long elapsedTimeMs) {
        return startTimeMs + (elapsedTimeMs - referenceTimeMs);
    }

    private long getInCallTimeOffset() {
        return inCall == null ? -1 : inCall.getStartTimestamp();
    }

    public int getLogEntryDuration() {
        return logEntry != null ? logEntry.getDurationSeconds() : 0;
    }

    private int elapsedSeconds(long earliestAccessInMillis) {
        // Rounds to whole seconds. For example, 1,010,400 - 1,000,000 = 10,400 ms gives 10. The
        // result is negative if the access time is later than the start.
        return Math.round((getStartTime() - earliestAccessInMillis) / 1000.0f);
    }

    private int compareWithLastMsisdn(String prevMSISDN) {
        String currentMSISDN = getMsisdn();

        Logger.verbose("RO.CALLMANAGER", "isTheSameMSISDN() currentMSISDN: " + currentMSISDN + " prevMSISDN: " + prevMSISDN);
        int result = 0;

        // Returns 0 when either number is missing.
        if (currentMSISDN != null && prevMSISDN != null) {
            result = compareMsisdn(currentMSISDN, prevMSISDN);
        }
        return result;
    }

    // 1 = same number, 2 = different number, 0 = too short to compare
    private int compareMsisdn(String newString, String prevString) {


        int newLength = newString.length();
        int prevLength = prevString.length();
        int check = 0;

        // Numbers of different lengths are compared on their last (shorter length - 2) characters.
        // For example, "123456789" and "00123456789" both end in "3456789", which gives 1. Numbers
        // of equal length are compared exactly, even when very short.
        if (prevLength != newLength) {
            int minLength = newLength < prevLength ? newLength : prevLength;
            if (minLength < 3) check = 0;
            else {
                int startIndex = newLength - (minLength - 2);
                int endIndex = prevLength - (minLength - 2);
                String sufixNewMsisdn = newString.substring(startIndex);
                String suffixPrevMsisdn = prevString.substring(endIndex);
                check = sufixNewMsisdn.equals(suffixPrevMsisdn) ? 1 : 2;
            }
        } else {
            check = newString.equals(prevString) ? 1 : 2;
        }
        return check;
    }

    /**
     * The second stage must not be null. The first stage's end fields take the second stage's
     * start values.
     */
    private void copyTimes(CallPhaseTrace first, CallPhaseTrace second) {
        if (first != null) {
            first.setEndTimestamp(second.getStartTimestamp());
            first.setRxBytesEnd(second.getRxBytesStart());
            first.setTxBytesEnd(second.getTxBytesStart());
            first.setEndInfo(second.getStartInfo());
            first.setEndWifi(second.getStartWifi());
            first.setEndNetworkType(second.getStartNetworkType());
        }
    }

    private String getNetworkInfo() {
        StringBuilder sb = new StringBuilder();
        if (roaming != null) sb.append("RoS{" + (roaming == true ? "1" : "0") + "}");
        if (networkOperator != null) sb.append("NwO{" + networkOperator + "}");
        if (networkCountryIso != null) sb.append("NwCC{" + networkCountryIso + "}");
        if (simOperator != null) sb.append("SimO{" + simOperator + "}");
        if (simCountryIso != null) sb.append("SimCC{" + simCountryIso + "}");
        return sb.toString();
    }

    private void dumpAutoTest(StringBuilder sb) {
        if (autoTest != null) {
            // The type is written as its enum ordinal, so reordering that enum changes the output.
            sb.append("cTr{").append("v{").append(1).append("}")
                    .append("type{").append(autoTest.type.ordinal()).append("}")
                    .append("id{").append(autoTest.taskId).append("}")
                    .append("ts{").append(DateUtil.formatTimestamp(autoTest.initTime)).append("}")
                    .append("}");
        }
    }
}
