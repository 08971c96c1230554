/*
 * Measures how long the phone spends in each service state, in millisecond counters that persist
 * in preferences, and snapshots them per day of year into dailyEntries. With a ready SIM and a
 * known state, each service-state callback books the time since the previous callback to the old
 * state, splitting it at midnight when the day has changed; the day change also fills todayEntry.
 * The database layer calls isReady and then serialize, and when saveQos succeeds, finishDay
 * carries later time into the new day, zeroes the counters and prunes the map.
 * flushConnectCounters and appendDailySummary first call refreshState so that pending time is
 * booked before they read the counters.
 */
package com.tm.qos;

import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.android.DeviceServices;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.feedback.FeedbackConfig;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;
import com.tm.tracing.DebugTracer;
import com.lanberio.util.DataHelper;
import com.lanberio.util.DateUtil;
import com.lanberio.util.IDBSerialization;
import com.lanberio.util.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Only refreshState, onServiceStateChanged and finishDay are synchronized on this object.
 */
public class QosTracker implements IDBSerialization {

    /**
     * Wall-clock time of the last booking; computeElapsed compares its day of year with now to
     * detect a day change and measures the span since it.
     */
    private final Calendar                     dayCalendar   = new GregorianCalendar();
    /**
     * Marks the day the running counters belong to: restored from qos.last_db_store (defaulting to
     * now), moved to now by resetCounters and clearAll, and used as the key for dailyEntries and
     * as lastCheckedDay.
     */
    private final Calendar                     storeCalendar = new GregorianCalendar();
    /**
     * Scratch calendar; each method that uses it sets its time first.
     */
    private final Calendar                     nowCalendar   = new GregorianCalendar();
    private boolean                            initialized   = true;
    /**
     * Per-day snapshots keyed by Calendar.DAY_OF_YEAR (1 to 366), so the same day in different
     * years shares a key; pruneOldEntries handles the wrap at year end.
     */
    final TreeMap<Integer, QosEntry>           dailyEntries  = new TreeMap<Integer, QosEntry>();
    /**
     * Snapshot of the counters for storeCalendar's day; non-null means a finished day waits to be
     * saved, which is what isReady reports.
     */
    private QosEntry                           todayEntry    = null;
    /**
     * Day passed to saveQos; set by isReady, so isReady must run before serialize, otherwise the
     * value from an earlier call, or -1 at first, is used.
     */
    private int                                lastCheckedDay       = -1;
    /**
     * Wall-clock time of the last preference write, used by storeCounters to limit writes to about
     * one a minute.
     */
    private long lastStoreTime      = 0L;

    private final TelephonyManager             telephony     = CoreMediator.getTelephonyManager();

    /**
     * Counters start from the values last written to preferences, so accumulated time survives a
     * restart.
     */
    long                                       inServiceMillis     = PrefStore.getLong( "qos.inservice", 0L );
    long                                       emergencyOnlyMillis = PrefStore.getLong( "qos.emergencyonly",
                                                                           0L );

    long                                       outOfServiceMillis  = PrefStore.getLong( "qos.outofservice", 0L );

    long                                       powerOffMillis      = PrefStore.getLong( "qos.poweroff", 0L );

    /**
     * SystemClock.elapsedRealtime at the last booking; the time between it and the next callback
     * is what gets added to a counter.
     */
    long                                       elapsedBase         = 0L;

    /**
     * Service state being timed, or -1 while unknown or while the SIM is not ready, in which case
     * no time is booked.
     */
    int                                        currentState;

    public QosTracker() {
        // If no reset was ever stored, the counters are treated as belonging to today.
        storeCalendar.setTimeInMillis( PrefStore.getLong( "qos.last_db_store", System.currentTimeMillis() ) );
        currentState = -1;
        // The first preference write therefore comes at least a minute after construction, unless
        // the counters are all zero.
        lastStoreTime = System.currentTimeMillis();
    }

    private void storeCounters( final long lastStoreTime, final long currFSMillis, final long currLSMillis,
            final long currNSMillis, final long currPOMillis ) {
        try {
            // Writes only when more than 60,000 ms have passed since the last write, in either
            // direction so a clock set back still allows writing, or when all four values are
            // zero, which lets resetCounters force its write. Example: a call 30 s after a write
            // is skipped and the values stay in memory until a later call.
            if ( ( Math.abs( lastStoreTime - this.lastStoreTime ) > 60000L ) || (
                    ( currFSMillis == 0L ) && ( currLSMillis == 0L ) && ( currNSMillis == 0L ) && ( currPOMillis ==
                            0L ) )
                    ) {
                this.lastStoreTime = lastStoreTime;
                final PrefsEditor editor = new PrefsEditor();
                editor.putLong( "qos.inservice", currFSMillis );
                editor.putLong( "qos.emergencyonly", currLSMillis );
                editor.putLong( "qos.outofservice", currNSMillis );
                editor.putLong( "qos.poweroff", currPOMillis );
                editor.commit();
                DebugTracer.getInstance().traceWithTimeAndDetail( "QOSdbg", lastStoreTime,
                        "store() FS=" + inServiceMillis / 1000 + "s; LS=" + emergencyOnlyMillis / 1000 + "s; NS=" +
                                outOfServiceMillis / 1000 + "s; PowerOff=" + powerOffMillis / 1000 + "s" );
            }
        } catch (Exception ex) {
            CoreMediator.countException( ex );
        }

    }

    /**
     * Fills dailyEntries from the database through DataHelper.loadQos; a failure is logged and the
     * map is left as loadQos left it.
     */
    public void restoreFromDatabase(DataHelper dataHelper) {

        try {

            dataHelper.loadQos( dailyEntries );

        } catch ( final Exception ex ) {

            Logger.logException( "RO.QOS", ex, "restore from database: QOS.deserialize" );
        }

    }

    /**
     * Returns the time elapsed since the last update that belongs to the current day; on a day change the
     * share belonging to the previous day is added to the counters of that day.
     */
    private long computeElapsed( final long currentElapsed ) {
        long delta;
        nowCalendar.setTimeInMillis( System.currentTimeMillis() );
        // Only the day of year is compared, so a callback on the same calendar day books the whole
        // interval to the current day.
        if ( dayCalendar.get( Calendar.DAY_OF_YEAR ) == this.nowCalendar.get( Calendar.DAY_OF_YEAR ) ) {
            delta = currentElapsed - elapsedBase;
        } else {
            long residual = 0L;
            // Milliseconds since today's midnight, from the wall-clock time now.
            final long midnight = ( nowCalendar.get( Calendar.HOUR_OF_DAY ) * 3600000 ) + (
                    nowCalendar.get( Calendar.MINUTE ) *
                            60000 ) + ( nowCalendar.get( Calendar.SECOND ) *
                            1000 );
            // Wall-clock span since the last booking; negative if the clock was set back, in which
            // case nothing is split off.
            final long dayLen = nowCalendar.getTimeInMillis() - dayCalendar.getTimeInMillis();
            if ( dayLen < 0 ) {
                delta = currentElapsed - elapsedBase;
            } else {
                delta = currentElapsed - elapsedBase;
                // Share of the interval that fell before the last midnight, assuming an even rate;
                // if several days passed, all of it before that midnight counts. Example: last
                // booking 23:00, now 01:00, delta 7,200,000 ms: midnight 3,600,000, dayLen
                // 7,200,000, residual 3,600,000, leaving 3,600,000 ms for the caller to book.
                residual = ( delta * ( dayLen - midnight ) ) / dayLen;
                delta -= residual;
            }
            // The residual goes to the state that was active before midnight so that it is part of
            // the snapshot below.
            switch ( currentState ) {
                case ServiceState.STATE_IN_SERVICE: {
                    inServiceMillis += residual;
                }
                    break;

                case ServiceState.STATE_OUT_OF_SERVICE: {
                    outOfServiceMillis += residual;
                }
                    break;

                case ServiceState.STATE_EMERGENCY_ONLY: {
                    emergencyOnlyMillis += residual;
                }
                    break;

                case ServiceState.STATE_POWER_OFF: {
                    powerOffMillis += residual;
                }
                    break;

                default:
                    break;
            }
            // Snapshots the counters, including the residual but not the returned delta, which the
            // caller adds afterwards and finishDay later carries into the new day.
            updateDailyEntry();
        }
        return delta;
    }

    /**
     * Stores the negated, not yet uploaded amounts so that they are kept after the counters are reset.
     */
    private void storeDeltas() {
        try {
            long FSDelta = 0;
            long LSDelta = 0;
            long NSDelta = 0;
            long PODelta = 0;

            final long lastUploadedFSMillis = PrefStore.getLong( "qos_connect.inservice", 0L );
            final long lastUploadedLSMillis = PrefStore.getLong( "qos_connect.emergencyonly", 0L );
            final long lastUploadedNSMillis = PrefStore.getLong( "qos_connect.outofservice", 0L );
            final long lastUploadedPOMillis = PrefStore.getLong( "qos_connect.poweroff", 0L );

            FSDelta = ( inServiceMillis - lastUploadedFSMillis );
            LSDelta = ( emergencyOnlyMillis - lastUploadedLSMillis );
            NSDelta = ( outOfServiceMillis - lastUploadedNSMillis );
            PODelta = ( powerOffMillis - lastUploadedPOMillis );

            // Example: counter 100,000 ms and baseline 40,000 ms give -60,000; after the reset a
            // counter of 5,000 ms makes flushConnectCounters report (5,000 + 60,000) / 1000 = 65
            // s.
            FSDelta = FSDelta * -1;
            LSDelta = LSDelta * -1;
            NSDelta = NSDelta * -1;
            PODelta = PODelta * -1;

            final PrefsEditor editor = new PrefsEditor();

            editor.putLong( "qos_connect.inservice", FSDelta );
            editor.putLong( "qos_connect.emergencyonly", LSDelta );
            editor.putLong( "qos_connect.outofservice", NSDelta );
            editor.putLong( "qos_connect.poweroff", PODelta );
            editor.commit();

        } catch (Exception ex) {
            CoreMediator.countException( ex );
        }

    }

    /**
     * Copies the counters, truncated to whole seconds, into todayEntry, creating it if needed; the
     * map holds that same object, so later calls before finishDay change the stored entry as well.
     */
    private void updateDailyEntry() {
        if ( todayEntry == null ) {
            todayEntry = new QosEntry();
        }

        todayEntry.inServiceSeconds = (int) ( inServiceMillis / 1000L );
        todayEntry.emergencyOnlySeconds = (int) ( emergencyOnlyMillis / 1000L );
        todayEntry.outOfServiceSeconds = (int) ( outOfServiceMillis / 1000L );
        todayEntry.powerOffSeconds = (int) ( powerOffMillis / 1000L );

        DebugTracer.getInstance().traceWithTimeAndDetail( "QOSdbg", System.currentTimeMillis(),
                "update_Qos_entry() " + todayEntry.toString() );
        // Keyed by storeCalendar's day, the day the counters began, which is not necessarily
        // today.
        final int day = storeCalendar.get( Calendar.DAY_OF_YEAR );
        if ( dailyEntries.containsKey( day ) ) {
            dailyEntries.remove( day );
            dailyEntries.put( day, todayEntry );
        } else {
            dailyEntries.put( day, todayEntry );
        }
    }

    /**
     * Feeds the current state back in as if it had just been reported, which books the time since
     * the last callback without changing state; a same-state transition requests no feedback.
     */
    public synchronized void refreshState() {

        final ServiceState serviceState = new ServiceState();
        serviceState.setState( currentState );
        onServiceStateChanged( serviceState );
    }

    /**
     * Without a ready SIM the state becomes -1 and the time since the last booking is added to no
     * counter; the first callback after that only starts timing; later callbacks book the elapsed
     * time to the previous state and then switch.
     */
    public synchronized void onServiceStateChanged( final ServiceState serviceState ) {

        try {

            if ( telephony.getSimState() != TelephonyManager.SIM_STATE_READY ) {
                currentState = -1;

            } else if ( !initialized ) {
                currentState = serviceState.getState();
                elapsedBase = SystemClock.elapsedRealtime();
                dayCalendar.setTimeInMillis( System.currentTimeMillis() );
            } else if ( currentState == -1 ) {
                DebugTracer.getInstance().traceWithTimeAndDetail( "QOSdbg",
                        System.currentTimeMillis(), "onServiceStateChanged() INIT_STATE" );
                currentState = serviceState.getState();
                elapsedBase = SystemClock.elapsedRealtime();
                nowCalendar.setTimeInMillis( System.currentTimeMillis() );

                // A stored day other than today means the counters still hold a finished day, for
                // example when timing resumes after midnight, so they are snapshotted at once and
                // dayCalendar moves to now.
                if ( storeCalendar.get( Calendar.DAY_OF_YEAR ) != nowCalendar.get( Calendar.DAY_OF_YEAR ) ) {
                    DebugTracer.getInstance().traceWithTimeAndDetail( "QOSdbg",
                            System.currentTimeMillis(), "onServiceStateChanged() new day" );
                    updateDailyEntry();
                    dayCalendar.setTimeInMillis( System.currentTimeMillis() );

                }

            } else {
                // Read once and reused below as the new base, so no time between the two steps is
                // lost or counted twice.
                final long eaps = SystemClock.elapsedRealtime();
                final long delta = computeElapsed( eaps );
                switch ( currentState ) {
                    case ServiceState.STATE_IN_SERVICE: {
                        inServiceMillis += delta;
                    }
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE: {
                        outOfServiceMillis += delta;
                    }
                        break;
                    case ServiceState.STATE_EMERGENCY_ONLY: {
                        emergencyOnlyMillis += delta;
                    }
                        break;
                    case ServiceState.STATE_POWER_OFF: {
                        powerOffMillis += delta;
                    }
                        break;

                    default:
                        break;
                }

                // Persisted at most about once a minute; see storeCounters.
                storeCounters( System.currentTimeMillis(), inServiceMillis, emergencyOnlyMillis, outOfServiceMillis,
                        powerOffMillis );

                // Called with the old state before currentState is overwritten, since the
                // transition check needs both.
                onStateTransition( currentState, serviceState.getState() );

                currentState = serviceState.getState();

                elapsedBase = eaps;

                dayCalendar.setTimeInMillis( System.currentTimeMillis() );
            }
        } catch (Exception ex) {
            CoreMediator.countException( ex );
        }

    }

    /**
     * Zeroes the counters, stamps qos.last_db_store and storeCalendar with now so that the next
     * snapshot lands under the new day, and forces a write of the zeros through the all-zero case
     * of storeCounters.
     */
    private void resetCounters() {
        inServiceMillis = 0L;
        outOfServiceMillis = 0L;
        emergencyOnlyMillis = 0L;
        powerOffMillis = 0L;
        final long currentMillis = System.currentTimeMillis();
        try {
            final PrefsEditor editor = new PrefsEditor();
            editor.putLong( "qos.last_db_store", currentMillis );
            editor.commit();
            storeCalendar.setTimeInMillis( currentMillis );
            DebugTracer.getInstance().traceWithTimeAndDetail( "QOSdbg", System.currentTimeMillis(),
                    "resetCounters()" );
        } catch (Exception ex) {
            CoreMediator.countException( ex );
        }

        storeCounters( currentMillis, 0, 0, 0, 0 );
    }

    /**
     * Regaining service from out-of-service or emergency-only asks the monitor's feedback config
     * for feedback with argument 0; any other pair, or a missing monitor or config, does nothing.
     */
    private void onStateTransition( final int oldState, final int newState ) {
        if ( ( ( oldState == ServiceState.STATE_OUT_OF_SERVICE ) || ( oldState == ServiceState.STATE_EMERGENCY_ONLY ) )
                && ( newState == ServiceState.STATE_IN_SERVICE ) ) {
            final Monitor monitor = CoreMediator.getMonitor();
            if ( monitor != null ) {
                final FeedbackConfig feedbackConfig = monitor.getFeedbackConfig();
                if ( feedbackConfig != null ) {
                    feedbackConfig.requestFeedback( 0 );
                }
            }
        }
    }

    /**
     * Keeps the keys in a window of about 60 days before today and removes today's own key as
     * well.
     */
    protected void pruneOldEntries() {
        final Set<Integer> daysToRemove = new HashSet<Integer>();
        int currentDay = 0;
        nowCalendar.setTimeInMillis( System.currentTimeMillis() );
        currentDay = nowCalendar.get( Calendar.DAY_OF_YEAR );
        if ( currentDay > 60 ) {
            // Example: on day 100, keys below 40 and from 100 up are removed, keeping 40 to 99.
            daysToRemove.addAll( dailyEntries.headMap( currentDay - 60 ).keySet() );
            daysToRemove.addAll( dailyEntries.tailMap( currentDay ).keySet() );
        } else {

            // Early in the year the window wraps: on day 20, keys 20 to 324 are removed, keeping 1
            // to 19 and 325 to 366 from the year before.
            daysToRemove.addAll( dailyEntries.subMap( currentDay, 305 + currentDay ).keySet() );

        }

        for ( final Integer key : daysToRemove ) {
            dailyEntries.remove( key );
        }

    }

    /**
     * Percentage of in-service time among in-service, emergency-only and out-of-service time, over
     * the stored days that DateUtil.keysInRange picks for range 30 plus the live counters;
     * power-off time is left out. Returns null when that total is zero. Example: 9,000 s in
     * service and 1,000 s out of service give 90.0.
     */
    public Double getPercentage() {
        final Set<Integer> keys = DateUtil.keysInRange( DeviceServices.getClock(), dailyEntries, 30 );
        long TotalVal = 0L;
        long FSVal = 0L;
        for ( final Integer elem : keys ) {
            final QosEntry today = dailyEntries.get( elem );
            TotalVal += (long) ( ( today.emergencyOnlySeconds + today.inServiceSeconds + today.outOfServiceSeconds ) *
                    1000 );
            FSVal += ( today.inServiceSeconds * 1000 );
        }
        TotalVal += ( emergencyOnlyMillis + inServiceMillis + outOfServiceMillis );
        FSVal += inServiceMillis;
        if ( TotalVal > 0L ) {
            final Double dayQualityPercent = 100.d * FSVal / TotalVal;
            return dayQualityPercent;
        } else {
            return null;
        }
    }

    /**
     * Zeroes and persists the counters, empties the day map and restarts timing from now;
     * todayEntry, qos.last_db_store and the qos_connect baselines are left as they are.
     */
    public void clearAll() {
        inServiceMillis = 0;
        emergencyOnlyMillis = 0;
        outOfServiceMillis = 0;
        powerOffMillis = 0;
        final PrefsEditor editor = new PrefsEditor();
        editor.putLong( "qos.inservice", inServiceMillis );
        editor.putLong( "qos.emergencyonly", emergencyOnlyMillis );
        editor.putLong( "qos.outofservice", outOfServiceMillis );
        editor.putLong( "qos.poweroff", powerOffMillis );
        editor.commit();

        dailyEntries.clear();
        final long time = SystemClock.elapsedRealtime();
        elapsedBase = time;

        dayCalendar.setTimeInMillis( System.currentTimeMillis() );

        storeCalendar.setTimeInMillis( System.currentTimeMillis() );

    }

    /**
     * Appends the entry for the day of year 24 hours ago as
     * QOS{v{2}e{time#in#emergency#out#poweroff}} using its seconds fields; nothing is appended
     * when there is no such entry.
     */
    public void appendDailySummary( final StringBuilder out ) {

        refreshState();// refresh the counters to copy current days data
        final long time = ( System.currentTimeMillis() - DateUtil.MILLIS_PER_DAY );
        nowCalendar.setTimeInMillis( time );
        final QosEntry log_entry = dailyEntries.get( nowCalendar.get( Calendar.DAY_OF_YEAR ) );

        if ( log_entry != null ) {
            out.append( "QOS{" );
            out.append( "v{2}" );
            // The reported time is 23:00 of that day, with minutes, seconds and milliseconds
            // cleared.
            nowCalendar.set( Calendar.HOUR_OF_DAY, 23 );
            nowCalendar.set( Calendar.MINUTE, 0 );
            nowCalendar.set( Calendar.SECOND, 0 );
            nowCalendar.set( Calendar.MILLISECOND, 0 );
            out.append( "e{" );
            out.append( DateUtil.formatTimestamp( nowCalendar.getTimeInMillis() ) );
            out.append( "#" );
            out.append( log_entry.inServiceSeconds );
            out.append( "#" );
            out.append( log_entry.emergencyOnlySeconds );
            out.append( "#" );
            out.append( log_entry.outOfServiceSeconds );
            out.append( "#" );
            out.append( log_entry.powerOffSeconds );
            out.append( "}" );
            out.append( "}" );
        }
    }

    /**
     * Reports the seconds added to each counter since the previous flush as
     * qos{in#emergency#out#poweroff#state}, then stores the current counters as the new
     * qos_connect baselines.
     */
    public StringBuilder flushConnectCounters() {

        refreshState();

        final StringBuilder buffer = new StringBuilder();

        buffer.append( "qos{" );

        try {
            long FSDelta = 0;
            long LSDelta = 0;
            long NSDelta = 0;
            long PODelta = 0;

            final long lastUploadedFSMillis = PrefStore.getLong( "qos_connect.inservice", 0L );
            final long lastUploadedLSMillis = PrefStore.getLong( "qos_connect.emergencyonly", 0L );
            final long lastUploadedNSMillis = PrefStore.getLong( "qos_connect.outofservice", 0L );
            final long lastUploadedPOMillis = PrefStore.getLong( "qos_connect.poweroff", 0L );

            // Example: counter 130,500 ms with baseline 10,000 ms gives 120 s.
            FSDelta = (int) ( ( inServiceMillis - lastUploadedFSMillis ) / 1000L );
            LSDelta = (int) ( ( emergencyOnlyMillis - lastUploadedLSMillis ) / 1000L );
            NSDelta = (int) ( ( outOfServiceMillis - lastUploadedNSMillis ) / 1000L );
            PODelta = (int) ( ( powerOffMillis - lastUploadedPOMillis ) / 1000L );

            final PrefsEditor editor = new PrefsEditor();

            editor.putLong( "qos_connect.inservice", inServiceMillis );
            editor.putLong( "qos_connect.emergencyonly", emergencyOnlyMillis );
            editor.putLong( "qos_connect.outofservice", outOfServiceMillis );
            editor.putLong( "qos_connect.poweroff", powerOffMillis );
            editor.commit();
            buffer.append( FSDelta + "#" + LSDelta + "#" + NSDelta + "#" + PODelta + "#" + currentState );

        } catch ( final Exception ex ) {
            CoreMediator.countException( ex );
            // The finally block still runs after this return and appends the closing brace to the
            // same builder, so a failure before the values are appended yields qos{}.
            return buffer;
        } finally {
            buffer.append( "}" );
        }

        return buffer;
    }

    @Override
    public void serialize( final DataHelper dataHelper ) {

        try {

            final QosEntry entry = todayEntry;
            if ( entry != null ) {
                // Only a true result runs finishDay; on false the entry stays for a later call.
                final boolean uploaded = dataHelper.saveQos( entry, lastCheckedDay, 60 );
                if ( uploaded ) {
                    finishDay( entry );
                }
            }
        } catch ( final Exception ex ) {
            CoreMediator.countException( ex );
        }
    }

    /**
     * Ready only while a snapshot waits; also records the day serialize passes to saveQos.
     */
    @Override
    public boolean isReady() {

        if ( todayEntry != null ) {

            lastCheckedDay = storeCalendar.get( Calendar.DAY_OF_YEAR );
            return true;

        }
        return false;
    }

    /**
     * Drops the pending snapshot without resetting the counters, so isReady stays false until the
     * next day change creates a new one.
     */
    @Override
    public void cancel() {
        todayEntry = null;
    }

    private synchronized void finishDay( final QosEntry saved ) {
        // Order matters. storeDeltas must read the counters before resetCounters zeros them. With
        // todayEntry null, isReady stays false until the next day change.
        todayEntry = null;
        // Time booked after the saved snapshot belongs to the new day and is carried over the reset.
        final long fsCarry = Math.max( 0L, inServiceMillis - saved.inServiceSeconds * 1000L );
        final long lsCarry = Math.max( 0L, emergencyOnlyMillis - saved.emergencyOnlySeconds * 1000L );
        final long nsCarry = Math.max( 0L, outOfServiceMillis - saved.outOfServiceSeconds * 1000L );
        final long poCarry = Math.max( 0L, powerOffMillis - saved.powerOffSeconds * 1000L );
        // Math.max keeps a carry from going negative. Example: saved 3,600 s and counter 3,900,500
        // ms give a carry of 300,500 ms, and the counter is cut back to 3,600,000 ms for
        // storeDeltas.
        inServiceMillis -= fsCarry;
        emergencyOnlyMillis -= lsCarry;
        outOfServiceMillis -= nsCarry;
        powerOffMillis -= poCarry;
        storeDeltas();
        resetCounters();
        // Restored after resetCounters has written zeros to preferences; the carried values reach
        // preferences only through a later storeCounters.
        inServiceMillis = fsCarry;
        emergencyOnlyMillis = lsCarry;
        outOfServiceMillis = nsCarry;
        powerOffMillis = poCarry;
        // Pruning uses today's date, so the entry just saved for an earlier day stays as long as
        // it falls in the window.
        pruneOldEntries();
    }

}
