/*
 * Keeps the traffic history of one UID: a list of TrafficRecord entries, plus per-day and
 * per-billing-month aggregate tables that absorb entries as they are removed. updateEntry takes
 * each new sample and either extends the last entry or starts a new one. toServerDataString drains
 * entries that are limited or that started before today into an hour-by-hour encoded text, sending
 * each through removeEntry into the aggregates, then prunes old aggregates. The build methods and
 * getDailyUsage combine live entries with aggregates for display. persist and restore write and
 * read the same state through DataHelper, using type codes 0, 1 and 2 for the three tables.
 * getTotals and markSent share a per-entry mark.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.lanberio.util.ByteCipher;
import com.lanberio.util.DataHelper;
import com.lanberio.util.DateUtil;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 *
 * This class contains all traffic data for a UID that is still uncollected by the server
 *
 */
public class UidTrace {
    /**
     * Log tag used by every Logger call that reports a failure in this class.
     */
    private static final String TAG="RO.DataTrace";
    private static final CharSequence INDENT = "    ";
    // Number of traffic counter slots per hour
    private static final int COUNTER_COUNT = 8;
    /**
     * Formats the day written in the "day{...}" block of the server text, as year, month and day
     * digits with a fixed US locale so the digits do not depend on the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Records in the order they were added; the last one is the only entry updateEntry changes,
     * and toServerDataString and removeEntry shrink the list.
     */
    private final ArrayList<TrafficRecord> entries;
    /**
     * Day key (see toDayKey) to summed counters of removed entries whose isHome was true;
     * persisted with aggregation type 1.
     */
    private final Hashtable<Integer, TrafficCounterBase> dailyPrimary;
    /**
     * Day key to summed counters of removed entries whose isHome was false; persisted with
     * aggregation type 0.
     */
    private final Hashtable<Integer, TrafficCounterBase> dailySecondary;
    /**
     * Month key of the billing cycle an entry fell in (see toMonthKey) to summed counters;
     * persisted with aggregation type 2 and dropped by pruneOldData after about six months.
     */
    private final Hashtable<Integer, TrafficCounterBase> monthlyAggregates;
    /**
     * Both names go into the server text and getIdentity, and both are filled by setNames,
     * updateNames or the two-argument constructor.
     */
    private String appName, packageName;
    private int uid;
    /**
     * nameKnown is set once a system name or a package name is found, and labelKnown once an app
     * label is found; both are persisted with the trace.
     */
    public boolean isSystem, nameKnown, labelKnown;

    /**
     * Copy constructor
     */
    public UidTrace(UidTrace original) {
        // Builds a separate list and tables with the same size as the original; each record is
        // added through entry.copy() and each counter through clone().
        this.entries = new ArrayList<TrafficRecord>(original.entries.size());
        for (TrafficRecord entry : original.entries)
            this.entries.add(entry.copy());

        this.dailyPrimary = new Hashtable<Integer, TrafficCounterBase>(original.dailyPrimary.size());
        final Enumeration<Integer> primaryKeys = original.dailyPrimary.keys();
        while (primaryKeys.hasMoreElements()) {
            Integer key = primaryKeys.nextElement();
            // The key is boxed again, and Integer keys compare by value, so lookups in the new
            // table behave exactly as in the original.
            this.dailyPrimary.put(new Integer(key.intValue()), (TrafficCounterBase)original.dailyPrimary.get(key).clone());
        }

        this.dailySecondary = new Hashtable<Integer, TrafficCounterBase>(original.dailySecondary.size());
        final Enumeration<Integer> secondaryKeys = original.dailySecondary.keys();
        while (secondaryKeys.hasMoreElements()) {
            Integer key = secondaryKeys.nextElement();
            this.dailySecondary.put(new Integer(key.intValue()), (TrafficCounterBase)original.dailySecondary.get(key).clone());
        }

        this.monthlyAggregates = new Hashtable<Integer, TrafficCounterBase>(original.monthlyAggregates.size());
        final Enumeration<Integer> monthKeys = original.monthlyAggregates.keys();
        while (monthKeys.hasMoreElements()) {
            Integer key = monthKeys.nextElement();
            this.monthlyAggregates.put(new Integer(key.intValue()), (TrafficCounterBase)original.monthlyAggregates.get(key).clone());
        }

        // Scalars and immutable strings are assigned directly, completing the copy.
        this.isSystem = original.isSystem;
        this.packageName = original.packageName;
        this.nameKnown = original.nameKnown;
        this.labelKnown = original.labelKnown;
        this.appName = original.appName;
        this.uid = original.uid;
    }

    public UidTrace() {
        // Small initial capacities; the tables grow by themselves when more days or months are
        // added.
        this.entries           = new ArrayList<TrafficRecord>(10);
        this.dailyPrimary      = new Hashtable<Integer, TrafficCounterBase>(3);
        this.dailySecondary    = new Hashtable<Integer, TrafficCounterBase>(3);
        this.monthlyAggregates = new Hashtable<Integer, TrafficCounterBase>(2);

        // Names start as empty strings rather than null, so getIdentity and the header and
        // packageName.equals call in toServerDataString work before any name has been set.
        this.appName           = "";
        this.packageName       = "";
        this.isSystem          = false;
        this.nameKnown         = false;
        this.labelKnown        = false;
    }

    public UidTrace(int uid) {
        this();
        // With the default constructor alone the uid stays 0 until restore assigns it.
        this.uid = uid;
    }

    public UidTrace(int uid, String packageName) {
        this(uid);
        // The package name stands in as the app name until updateNames or setNames replaces it.
        this.appName = packageName;
        this.packageName = packageName;
    }

    /**
     * Argument order is package first, then app name, which is the reverse of the field
     * declaration order.
     */
    public void setNames(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    /**
     * Returns the live list, so a caller that changes it changes this trace directly.
     */
    protected ArrayList<TrafficRecord> getEntries() {
        return this.entries;
    }

    public int getUid() {
        return this.uid;
    }

    protected void updateNames(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // Placeholders are written first so that, if any lookup below throws, the names still
            // hold readable text rather than an older value.
            this.packageName = "Package name unknown";
            this.appName = "[UID=" + this.uid + "] Application name unknown";

            // Check whether it's a system UID
            if (NetworkTools.isSystemUid(uid)) {
                nameKnown = true;
                this.appName = NetworkTools.getSystemUidName(uid);
                labelKnown = true;
            }


            String[] uidPackages = pm.getPackagesForUid(uid);
            // Use the first package associated with the uid
            if(uidPackages != null) {
                // Only index 0 is used; an empty array would throw here and the catch below would
                // keep the placeholders.
                this.packageName = uidPackages[0];
                nameKnown = true;
                // getApplicationInfo throws when the package is not installed, which also lands in
                // the catch and leaves the package name found so far.
                ApplicationInfo uidApp = pm.getApplicationInfo(uidPackages[0], PackageManager.GET_META_DATA);
                if(uidApp != null) {
                    CharSequence uidAppName = pm.getApplicationLabel(uidApp);
                    if(uidAppName != null) {
                        this.appName = uidAppName.toString();
                        labelKnown= true;
                    }
                }
            }
        } catch (Exception e) {
            // The failure is only logged; the fields keep whatever was set before the exception.
            Logger.info(TAG, "updateTextData: " + e.toString());
        }
    }

    /**
     * Picks the label shown for this UID in three ways: the stored appName below 12, the
     * NetworkTools name for system UIDs, and otherwise the installed app's label and icon; it
     * returns null if the final fallback throws.
     */
    protected TraceOwner getAppDisplayName(Context context) {
        final PackageManager pm = context.getPackageManager();
        TraceOwner display;

        // Either short circuit for special UID
        if (this.uid < 12) {
            // No PackageManager lookup is made here, so the result depends on appName set earlier
            // by a constructor, setNames or updateNames.
            display = new TraceOwner(this.appName);
        } else if (NetworkTools.isSystemUid(uid)) {
            display = new TraceOwner(
                NetworkTools.getSystemUidName(uid),
                null/*icon*/,
                NetworkTools.getPackageNameForUid(pm, uid));
        } else {
            try {
                try {
                    // Get the packages associated with the uid
                    final String[] uidPackages = pm.getPackagesForUid(uid);
                    // Only a single package identifies a specific app
                    if(uidPackages != null && uidPackages.length == 1) {
                        final ApplicationInfo uidApp =
                            pm.getApplicationInfo(uidPackages[0], PackageManager.GET_META_DATA);
                	    if (uidApp != null) {
	                        Drawable icon;
                	        try {
        	                    // Loading the icon can run out of memory; catching the error lets
        	                    // the label still be shown with no icon instead of failing the
        	                    // whole lookup.
        	                    icon = pm.getApplicationIcon(uidApp);
	                        } catch (OutOfMemoryError e) {
                        	    icon = null;
	                        }
                            final CharSequence uidAppName = pm.getApplicationLabel(uidApp);
                            if(uidAppName != null) {
                                final String uidAppLabel = uidAppName.toString();
                                display = new TraceOwner(uidAppLabel, icon, uidPackages[0]);
                                // Early return; every path that misses it reaches the
                                // getNameForUid fallback below.
                                return display;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.info(TAG, "getAppDisplayName (1): " + e.toString());
                }

                // Reached for shared UIDs, an unknown package, a null label or any exception in
                // the inner block.
                final String uidName = pm.getNameForUid(uid);
                if (uidName != null) {
                    display = new TraceOwner(uidName);
                } else {
                    // Last fallback: the names stored on this object, with no icon.
                    display = new TraceOwner(this.appName, null, this.packageName);
                }
            } catch (Exception e) {
                Logger.info(TAG, "getAppDisplayName (2): " + e.toString());
                // Callers such as the build methods pass this null owner straight into
                // AppTrafficEntry.
                display = null;
            }
        }
        return display;
    }

    protected TrafficRecord getLastEntry() {
        // Returns null for an empty list, so callers must check before use.
        if (this.entries != null && this.entries.size() > 0) {
            return this.entries.get(this.entries.size() - 1);
        }
        return null;
    }

    /**
     * Appends without merging or ordering checks; updateEntry then treats this entry as the
     * current one.
     */
    protected void addEntry(TrafficRecord entry) {
        if (this.entries != null) {
            this.entries.add(entry);
        }
    }

    /**
     * Update the last data trace entry
     */
    protected int updateEntry(long timestamp, boolean isMobile, long rxBytes, long txBytes, boolean isHome, int flags, CharSequence validCellInfo) {

        // For UID 1 rxBytes and txBytes are increments since the last sample; for every other UID
        // they are cumulative counters. Returns the flags passed in, with the bits added for UID
        // 1.
        int currentIndex = this.entries.size() - 1;
        try {
            // The first sample only creates a record from the given counters and records no usage,
            // since there is nothing to take a difference from.
            if (currentIndex < 0) {
                this.entries.add(new TrafficRecord(timestamp, rxBytes, txBytes, isMobile, isHome));
                return flags;
            }
            final TrafficRecord currentEntry = this.entries.get(currentIndex);

            long rxBytesDiff, txBytesDiff;
            final long maxRxBytes, maxTxBytes;
            if (uid == 1) {
                // The counters are already incremental
                rxBytesDiff = rxBytes;
                txBytesDiff = txBytes;
                maxRxBytes = 0;
                maxTxBytes = 0;
            } else {
                // Use the cumulative counters
                maxRxBytes = rxBytes;
                maxTxBytes = txBytes;
                // Example: the entry last saw 10,000 received bytes and the counter now reads
                // 10,500, so 500 bytes are new. maxRxBytes keeps the last raw counter for the next
                // difference.
                rxBytesDiff = rxBytes - currentEntry.maxRxBytes;
                txBytesDiff = txBytes - currentEntry.maxTxBytes;
            }
            // A counter reset yields no usage
            if (rxBytesDiff < 0 || txBytesDiff < 0) {
                rxBytesDiff = 0;
                txBytesDiff = 0;
            }
            // Check whether if there is usage
            final boolean hasUsage =  rxBytesDiff > 0 || txBytesDiff > 0;

            if (this.uid == 1) {
                // Network type changed
                if (isMobile != currentEntry.isMobile)
                    flags |= 1;
                // Home state changed
                if (isHome != currentEntry.isHomeFlag())
                    flags |= 0x20;
                // Hours are whole multiples of 3,600,000 ms since the epoch, so they follow UTC
                // hours. Example: endTime 7,199,999 is hour 1 and timestamp 7,200,000 is hour 2,
                // so bit 4 is set. The else-if chain sets at most one of bits 4, 2 and 8 per call.
                final int lastHour = (int) (currentEntry.endTime / 3600000L);
                if ((int) (timestamp / 3600000L) != lastHour) {
                    // Hour changed
                    flags |= 4;
                } else if (timestamp - currentEntry.timestamp > 300000L) {
                    // Entry is older than 5 minutes
                    flags |= 2;
                } else if (timestamp - currentEntry.timestamp < 0L) {
                    // Clock went backwards
                    flags |= 8;
                }
                // A limited entry sets 0x10, so the flags branch below closes it and starts a new
                // record.
                if (currentEntry != null && currentEntry.isLimited())
                    flags |= 0x10;
            }

            // Any set bit closes the current entry: its final usage is added if allowed, and a new
            // record always follows. For UIDs other than 1 the bits come only from the caller.
            if (flags != 0) {
                if (!currentEntry.isLimited()) {
                    // This branch needs the entry to be unlimited, so bit 0x10 here can only come
                    // from the caller. Without usage, only UID 1 moves endTime forward.
                    if (!hasUsage || (flags & 0x10) != 0) {
                        // Just update end time
                        if (this.uid == 1)
                            currentEntry.endTime = timestamp;
                    } else {
                        // Add duration and update total bytes (sum of incremental)
                        final long timeDelta = timestamp - currentEntry.endTime;
                        if (timeDelta < 5*60*1000) {
                            currentEntry.durationMs += timeDelta;
                        } else {
                            // count at most 5 min
                            currentEntry.durationMs += 5*60*1000;
                        }
                        currentEntry.endTime = timestamp;
                        currentEntry.rxBytes += rxBytesDiff;
                        currentEntry.txBytes += txBytesDiff;
                        currentEntry.maxRxBytes = maxRxBytes;
                        currentEntry.maxTxBytes = maxTxBytes;
                        // connectionCount counts each change from idle to active, not each sample
                        // with traffic.
                        if (!currentEntry.isActive)
                            currentEntry.connectionCount++;
                        currentEntry.isActive = true;
                    }
                }

                // The new record starts at this sample with the current cumulative counters as its
                // baseline; for UID 1 the baseline is 0, since its inputs are already increments.
                final TrafficRecord newEntry = new TrafficRecord(timestamp, maxRxBytes, maxTxBytes, isMobile, isHome);
                // For cumulative UIDs an entry that never got traffic is overwritten instead of
                // kept, so idle periods do not add records; UID 1 always appends.
                if (!currentEntry.hasTraffic() && this.uid != 1) {
                    this.entries.set(currentIndex, newEntry);
                } else {
                    this.entries.add(newEntry);
                }
            } else if (currentEntry.isLimited()) {
                // A limited entry is never updated, always create new
                final TrafficRecord newEntry = new TrafficRecord(timestamp, maxRxBytes, maxTxBytes, isMobile, isHome);
                if (this.uid != 1 && !currentEntry.hasTraffic()) {
                    // Replace the entry without traffic
                    this.entries.set(currentIndex, newEntry);
                } else {
                    this.entries.add(newEntry);
                }
            } else {
                // Flags are zero we need to update current entry with latest traffic
                if (!currentEntry.hasTraffic() && this.uid != 1)
                    currentEntry.timestamp = currentEntry.endTime;

                if (hasUsage) {
                    final long timeDelta = timestamp - currentEntry.endTime;
                    if (timeDelta < 5*60*1000) {
                        currentEntry.durationMs += timeDelta;
                    } else {
                        // count at most 5 min
                        currentEntry.durationMs += 5*60*1000;
                    }
                    // As in the flags branch, only a change from idle to active counts a new
                    // connection.
                    if (!currentEntry.isActive)
                        currentEntry.connectionCount++;
                    currentEntry.isActive = true;
                } else {
                    // No traffic, mark connection as inactive
                    currentEntry.isActive = false;
                }
                // endTime and the baselines advance on every sample, even with zero difference, so
                // the next difference is measured from this reading.
                currentEntry.endTime = timestamp;
                currentEntry.rxBytes += rxBytesDiff;
                currentEntry.txBytes += txBytesDiff;
                currentEntry.maxRxBytes = maxRxBytes;
                currentEntry.maxTxBytes = maxTxBytes;

            }
            return flags;
        } catch (Exception e) {
            // On any exception the error is logged with the index and list size, and the flags
            // collected so far are still returned.
            Logger.logException(TAG, e, this.getClass().getSimpleName() + ".updateEntry: currentIdx=" + currentIndex + ", Entries.size=" + this.entries.size() + ", UID=" + this.uid);
        }
        return flags;
    }

    protected boolean hasRecentData() {
        // UIDs below 12 always report data, except 5 and 7, which are checked like ordinary UIDs.
        if (this.uid < 12 && this.uid != 5 && this.uid != 7) {
            // Special UIDs are always assumed to have data
            return true;
        }
        for (TrafficRecord entry : this.entries) {
            // An entry counts only if it has traffic and is limited; for UIDs 5 and 7 any entry
            // with traffic counts.
            if ((!entry.isLimited() && this.uid != 5 && this.uid != 7) || !entry.hasTraffic())
                continue;
            else
                return true;
        }

        // Then checks the monthly aggregates for this calendar month and the one before, by
        // calendar month and not by billing cycle.
        Calendar date = new GregorianCalendar();
        final Integer thisMonthKey = toMonthKey(date);
        if (this.monthlyAggregates.containsKey(thisMonthKey)
                && this.monthlyAggregates.get(thisMonthKey).hasTraffic())
            return true;

        // Calendar.add rolls the year as well, so a first month steps back to the last month of
        // the previous year.
        date.add(Calendar.MONTH, -1);
        final Integer prevMonthKey = toMonthKey(date);
        if (this.monthlyAggregates.containsKey(prevMonthKey)
                && this.monthlyAggregates.get(prevMonthKey).hasTraffic())
            return true;

        return false;
    }

    public String getIdentity() {
        // Gives "package.app (uid)", with empty parts while names are unset.
        return this.packageName + "." + this.appName + " (" + this.uid + ")";
    }

    @Override
    public String toString() {
        // One line per entry with its type, start, stop and byte counts, joined by repeated string
        // concatenation.
        String appTraceEntry = "";
        for(TrafficRecord entry : this.entries) {
            if(entry.isMobile) {
                appTraceEntry += "   Mobile Traffic --";
            } else {
                appTraceEntry += "   Wifi Traffic --";
            }
            appTraceEntry += "   StartTime: " + new Date(entry.timestamp);
            appTraceEntry += "   StopTime: " + new Date(entry.endTime);
            appTraceEntry += "   RxBytes: " + entry.rxBytes;
            appTraceEntry += "   TxBytes: " + entry.txBytes;
            appTraceEntry += "   isCleaned: " + entry.isLimited();
            appTraceEntry += "   rxBytesUncleansed: " + entry.getRxBeforeLimit();
            appTraceEntry += "   txBytesUncleansed: " + entry.getTxBeforeLimit();
            appTraceEntry += "\n";
        }

        return appTraceEntry;
    }

    /**
     * Returns the daily usage, for now a day has 24 hours
     */
    public TrafficCounts getDailyUsage(Calendar specifiedDate) {

        // Adds both daily tables for the day, since together they hold all removed entries, then
        // adds live entries; wifi counters map to the "other" fields.
        final TrafficCounts counts = new TrafficCounts();
        final Integer thisDayKey = toDayKey(specifiedDate);

        if (this.dailyPrimary.containsKey(thisDayKey)) {
            final TrafficCounterBase primaryAggregate = this.dailyPrimary.get(thisDayKey);
            counts.mobileRx += primaryAggregate.mobileRx;
            counts.mobileTx += primaryAggregate.mobileTx;
            counts.otherRx += primaryAggregate.wifiRx;
            counts.otherTx += primaryAggregate.wifiTx;
        }
        if (this.dailySecondary.containsKey(thisDayKey)) {
            final TrafficCounterBase secondaryAggregate = this.dailySecondary.get(thisDayKey);
            counts.mobileRx += secondaryAggregate.mobileRx;
            counts.mobileTx += secondaryAggregate.mobileTx;
            counts.otherRx += secondaryAggregate.wifiRx;
            counts.otherTx += secondaryAggregate.wifiTx;
        }

        final Calendar entryDate = new GregorianCalendar();
        // An entry counts on the day of its start timestamp, even if it runs past midnight.
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final TrafficRecord record = this.entries.get(i);
            entryDate.setTimeInMillis(record.timestamp);
            // toDayKey gives an int, so the boxed key is unboxed for a value comparison.
            final boolean sameDayAsSpecified = toDayKey(entryDate) == thisDayKey.intValue();
            if (sameDayAsSpecified && record.isMobile) {
                counts.mobileRx += record.rxBytes;
                counts.mobileTx += record.txBytes;
            } else if (sameDayAsSpecified) {
                counts.otherRx += record.rxBytes;
                counts.otherTx += record.txBytes;
            }
        }

        return counts;
    }

    /**
     * Trace entries per application for a specific month
     */
    public AppTrafficEntry buildTrace(final int billingDayOfMonth, final Context context) {
        // The owner may be null if the lookup failed; AppTrafficEntry receives it as it is.
        final TraceOwner owner = getAppDisplayName(context);
        final GregorianCalendar billingDay = new GregorianCalendar();
        final GregorianCalendar entryStartDate = new GregorianCalendar();

        final AppTrafficEntry trace = new AppTrafficEntry(this.uid, this.isSystem, owner);

        // Format each trace entry
        Logger.verbose("RO.Trace", "====================");
        for (TrafficRecord entry : this.entries) {

            // The same two calendar objects are passed for every entry instead of creating new
            // ones each time.
            if (entry.isSameBillingCycle(billingDayOfMonth, billingDay, entryStartDate)) {
                trace.addRecord(entry);
                // Detailed per-entry logging is written only for UID 5.
                if (this.uid == 5) {
                    Logger.verbose("RO.Trace", "AppTraceEntry: ");
                    Logger.verbose("RO.Trace", " - StartTime: " + TimeFormat.format(entry.timestamp));
                    Logger.verbose("RO.Trace", " - StopTime: " + TimeFormat.format(entry.endTime));
                    Logger.verbose("RO.Trace", " - StopRxBytes = " + entry.maxRxBytes);
                    Logger.verbose("RO.Trace", " - CountRxBytes = " + entry.rxBytes);
                    Logger.verbose("RO.Trace", " - StopTxBytes = " + entry.maxTxBytes);
                    Logger.verbose("RO.Trace", " - CountTxBytes = " + entry.txBytes);
                }
            }
        }

        // The current billing cycle began this month if today is on or after the billing day,
        // otherwise last month. Example: billing day 15 and today the 10th gives last month's key;
        // the 20th gives this month's.
        final Calendar cal = new GregorianCalendar();
        if (cal.get(Calendar.DAY_OF_MONTH) < billingDayOfMonth)
            cal.add(Calendar.MONTH, -1);
        final Integer monthKey = toMonthKey(cal);
        if (this.monthlyAggregates.containsKey(monthKey))
            trace.addCounters(this.monthlyAggregates.get(monthKey));

        return trace;
    }

    public AppTrafficEntry buildTodayTrace(final Context context) {
        final TraceOwner owner = getAppDisplayName(context);
        final GregorianCalendar toDate = new GregorianCalendar();

        final AppTrafficEntry trace = new AppTrafficEntry(this.uid, this.isSystem, owner);
        // Live entries are matched by start day, then both daily tables for today are added as
        // counters.
        final int todayDateKey = toDayKey(new GregorianCalendar());
        for (TrafficRecord i : this.entries) {
            if (todayDateKey == toDayKey(i.toCalendar(toDate)))
                trace.addRecord(i);
        }
        // The int key is boxed on lookup; Integer equality by value makes it match the stored
        // keys.
        if (this.dailyPrimary.containsKey(todayDateKey))
            trace.addCounters(this.dailyPrimary.get(todayDateKey));
        if (this.dailySecondary.containsKey(todayDateKey))
            trace.addCounters(this.dailySecondary.get(todayDateKey));

        return trace;
    }


    public AppTrafficEntry buildPeriodTrace(final long fromDate, final long toDate, final Context context) {
        final TraceOwner owner = getAppDisplayName(context);

        final AppTrafficEntry trace = new AppTrafficEntry(this.uid, this.isSystem, owner);
        Logger.verbose("RO.Trace", "====================");
        for (TrafficRecord i : this.entries) {
            // Only entries lying wholly inside the range are added; one that starts before
            // fromDate or ends after toDate is skipped.
            if (i.timestamp >= fromDate && i.endTime <= toDate) {
                trace.addRecord(i);
            }
        }

        final Calendar cal = new GregorianCalendar();
        long startOfDay = fromDate;
        // Steps one calendar day at a time from fromDate, keeping fromDate's time of day. Example:
        // from 10:00 on one day to 09:00 two days later visits the first two days only, since the
        // third step lands after toDate.
        while (startOfDay <= toDate) {
            cal.setTimeInMillis(startOfDay);
            final Integer dateKey = toDayKey(cal);
            if (this.dailyPrimary.containsKey(dateKey))
                trace.addCounters(this.dailyPrimary.get(dateKey));
            if (this.dailySecondary.containsKey(dateKey))
                trace.addCounters(this.dailySecondary.get(dateKey));
            cal.add(Calendar.DAY_OF_YEAR, 1);
            startOfDay = cal.getTimeInMillis();
        }
        return trace;
    }

    private void pruneOldData() {
        // 2678400000 ms is 31 days and 16070400000 ms is 186 days, measured back from now.
        final long now = new Date().getTime();
        final Calendar monthAgo = new GregorianCalendar();
        final Calendar sixMonthsAgo = new GregorianCalendar();
        // 31 and 186 days back
        monthAgo.setTime(new Date(now - 2678400000L));
        sixMonthsAgo.setTime(new Date(now - 16070400000L));
        // Key order matches date order, because month times 100 plus day stays below 10000 and
        // month stays below 100, so a plain <= drops everything up to and including the cutoff.
        int previousDay = toDayKey(monthAgo), previousMonth = toMonthKey(sixMonthsAgo);

        final Enumeration<Integer> primaryKeys = this.dailyPrimary.keys();
        while (primaryKeys.hasMoreElements()) {
            final Integer key = primaryKeys.nextElement();
            // Removes from the same table the enumeration walks; Hashtable's key enumeration does
            // not throw on such changes.
            if (key.intValue() <= previousDay)
                this.dailyPrimary.remove(key);
        }

        final Enumeration<Integer> secondaryKeys = this.dailySecondary.keys();
        while (secondaryKeys.hasMoreElements()) {
            final Integer key = secondaryKeys.nextElement();
            if (key.intValue() <= previousDay)
                this.dailySecondary.remove(key);
        }

        final Enumeration<Integer> monthKeys = this.monthlyAggregates.keys();
        while (monthKeys.hasMoreElements()) {
            final Integer key = monthKeys.nextElement();
            if (key.intValue() <= previousMonth)
                this.monthlyAggregates.remove(key);
        }
    }

    private void removeEntry(int entryIndex, int dayOfMonth) {
        // An index out of range is ignored without logging.
        if (entryIndex < 0 || entryIndex >= this.entries.size())
            return;

        final GregorianCalendar billingDay = new GregorianCalendar();

        try {
            // Add the entry's data to the aggregation counters
            final TrafficRecord record = this.entries.get(entryIndex);
            if (record.hasTraffic()) {
                // The day key comes from the entry's start; the month key comes from the
                // billing-cycle date that toCalendarForDay derives from the billing day of month.
                final GregorianCalendar dayStartDate = record.toCalendar(billingDay);
                final Integer dateKey = toDayKey(dayStartDate);
                final Integer billingMonthKey = toMonthKey(record.toCalendarForDay(dayOfMonth, dayStartDate));

                final TrafficCounterBase dailyAggregate;
                final TrafficCounterBase monthlyAggregate;
                // Picks the daily table by isHome; if the day has no aggregate yet a new one is
                // made, and it is stored after the add below.
                if (record.isHome && this.dailyPrimary.containsKey(dateKey)) {
                    // Reuse previous daily aggregate
                    dailyAggregate = this.dailyPrimary.get(dateKey);
                } else if (!record.isHome && this.dailySecondary.containsKey(dateKey)) {
                    // Reuse previous daily aggregate
                    dailyAggregate = this.dailySecondary.get(dateKey);
                } else {
                    // Create a new aggregate for the day
                    dailyAggregate = new TrafficCounterBase();
                }
                if (this.monthlyAggregates.containsKey(billingMonthKey)) {
                    // Reuse previous billing cycle aggregate
                    monthlyAggregate = this.monthlyAggregates.get(billingMonthKey);
                } else {
                    monthlyAggregate = new TrafficCounterBase();
                }

                // Only limited entries add their bytes
                final long rxBeyondLimit, txBeyondLimit;
                // Unlimited entries add zero bytes but still create and store an aggregate for
                // their day and month, so those keys exist afterwards.
                if (record.isLimited()) {
                    rxBeyondLimit = record.getRxBytes();
                    txBeyondLimit = record.getTxBytes();
                } else {
                    rxBeyondLimit = 0;
                    txBeyondLimit = 0;
                }

                dailyAggregate.addTraffic(rxBeyondLimit, txBeyondLimit, record.isMobile);
                monthlyAggregate.addTraffic(rxBeyondLimit, txBeyondLimit, record.isMobile);

                // Store aggregate
                if (record.isHome) {
                    this.dailyPrimary.put(dateKey, dailyAggregate);
                } else {
                    this.dailySecondary.put(dateKey, dailyAggregate);
                }
                this.monthlyAggregates.put(billingMonthKey, monthlyAggregate);
            }
        } catch (Exception e) {
            // A failure here is logged, and the entry is still removed below, so its bytes are
            // then not in any aggregate.
            Logger.logException(TAG, e, "TraceEntries.removeEntry - aggregate data");
        }

        // Remove the entry from the list of entries
        try {
            // The removal sits in its own try so that a failed aggregation does not keep the entry
            // in the list.
            this.entries.remove(entryIndex);
        } catch (Exception e) {
            Logger.logException(TAG, e, "TraceEntries.removeEntry");
        }


    }

    /**
     * Serializes the entries that are limited or older than today into the server
     * format and removes them. For UIDs above 12 the package name looked up for the
     * UID is appended if it differs.
     * @param result Receives the serialized entries.
     * @param dayOfMonth The day of the month when the billing cycle starts.
     * @param pm PackageManager used to look up the package name of the UID.
     */
    public void toServerDataString(final StringBuilder result, final int dayOfMonth, final PackageManager pm) {
        // Used for the "dl{...}" field, which gives the time this call took in milliseconds.
        final long nanoStart = System.nanoTime();

        final GregorianCalendar now = new GregorianCalendar();
        final GregorianCalendar entryStartDate = new GregorianCalendar();
        // Local midnight today; entries starting before it, or limited ones, are the ones sent and
        // removed.
        final GregorianCalendar startOfCurrentDate = new GregorianCalendar(
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH),
                0,0);
        final long startTimeCurrentDate = startOfCurrentDate.getTimeInMillis();
        // Stays true until the trace header is written; if it stays true, no header and no trailer
        // are appended, though qualifying entries are still removed.
        boolean isFirstDay = true;

        // Slots 0 to 3 hold bytes and durations for wifi home, wifi not home, mobile home and
        // mobile not home; slots 4 to 7 hold the saved bytes and connection counts for the same
        // four.
        final long[] rx = new long[COUNTER_COUNT];
        final long[] tx = new long[COUNTER_COUNT];
        final long[] usageDuration = new long[COUNTER_COUNT];
        final byte[] length = new byte[COUNTER_COUNT];
        final byte[] usageLength = new byte[COUNTER_COUNT];
        final Formatter[] countFormatters = new Formatter[COUNTER_COUNT];
        final Formatter[] durationFormatters = new Formatter[COUNTER_COUNT];
        StringBuilder usageChain = new StringBuilder();

        // Entry count before draining, sent as "M{...}"; the count left afterwards is sent as
        // "N{...}".
        final int validRecords = this.entries == null ? 0 : this.entries.size();

        int inner, limit = 0;

        // Each pass handles the whole day of the first qualifying entry and removes what it sends;
        // the loop ends when no such entry is left, or after 100 passes.
        do {
            if (++limit > 100) {
                // Forced escape
                Logger.info(TAG, "toServerDataString: forced loop exit");
                break;
            }

            GregorianCalendar allowedDate = null;
	        // Find an entry that is limited or older than today

            for (TrafficRecord entry : this.entries) {
                // toCalendar fills entryStartDate, which is cloned because later calls to
                // toCalendar reuse the same object.
                if (entry.isLimited() || entry.toCalendar(entryStartDate).getTimeInMillis() < startTimeCurrentDate) {
                    allowedDate = (GregorianCalendar)entryStartDate.clone();
                    break;
                }
            }


            if (allowedDate != null) {
                // Create a calendar to buffer of date of the entries
                final GregorianCalendar startOfEntryDate = new GregorianCalendar(allowedDate.get(Calendar.YEAR), allowedDate.get(Calendar.MONTH), allowedDate.get(Calendar.DAY_OF_MONTH));
                boolean isFirstHour = true;
                long timeEndOfDate = startOfEntryDate.getTimeInMillis() + DateUtil.MILLIS_PER_DAY;

                // Scan aggregated traffic per hour, latest hour first
                for (int h = 23; h >= 0; --h) {
                    byte dataEntryCount = 0;
                    // Counters are cleared for each hour, since the same arrays serve all 24 hours
                    // and all days.
                    for (inner=COUNTER_COUNT; --inner >= 0;) {
                        rx[inner] = 0L;
                        tx[inner] = 0L;
                        length[inner] = 0;
                    }
                    for (inner=COUNTER_COUNT; --inner >= 0;) {
                        usageDuration[inner] = 0L;
                        usageLength[inner] = 0;
                    }

                    // Get timestamp of start of the hour
                    startOfEntryDate.set(GregorianCalendar.HOUR_OF_DAY, h);
                    final long timeStartOfHour = startOfEntryDate.getTimeInMillis();

                    // Check if hour was not yet available
                    if (timeStartOfHour >= timeEndOfDate)
                        continue;

                    for (int i = this.entries.size() - 1; i >= 0; --i) {
                        final TrafficRecord entry = this.entries.get(i);
                        final long entryStart = entry.toCalendar(entryStartDate).getTimeInMillis();
                        // Later hours of the day have already been removed
                        if (entryStart < timeStartOfHour || entryStart >= timeEndOfDate) {
                            continue;
                        } else if (!entry.isLimited() && entryStart >= startTimeCurrentDate) {
                            continue;
                        }
                        if (entry.isMobile) {
                            if (entry.isHomeFlag()) {
                                rx[2] += entry.getRxBytes();
                                tx[2] += entry.getTxBytes();
                                usageDuration[2] += entry.durationMs;
                                // Slots 4 to 7 of usageDuration hold connection counts rather than
                                // times, which is why only slots 0 to 3 are divided by 1000 below.
                                usageDuration[6] += entry.connectionCount;
                                rx[6] += entry.getRxSaved();
                                tx[6] += entry.getTxSaved();
                            } else {
                                rx[3] += entry.getRxBytes();
                                tx[3] += entry.getTxBytes();
                                usageDuration[3] += entry.durationMs;
                                usageDuration[7] += entry.connectionCount;
                                rx[7] += entry.getRxSaved();
                                tx[7] += entry.getTxSaved();
                            }
                        } else if (entry.isHomeFlag()) {
                            rx[0] += entry.getRxBytes();
                            tx[0] += entry.getTxBytes();
                            usageDuration[0] += entry.durationMs;
                            usageDuration[4] += entry.connectionCount;
                            rx[4] += entry.getRxSaved();
                            tx[4] += entry.getTxSaved();
                        } else {
                            rx[1] += entry.getRxBytes();
                            tx[1] += entry.getTxBytes();
                            usageDuration[1] += entry.durationMs;
                            usageDuration[5] += entry.connectionCount;
                            rx[5] += entry.getRxSaved();
                            tx[5] += entry.getTxSaved();
                        }

                        // Purge the entry after it has been processed
                        removeEntry(i, dayOfMonth);
                    }

                    // Count non-zero record
                    for (inner=COUNTER_COUNT; --inner >= 0;) {
                        // A slot is sent if either direction is non-zero; rx and tx are encoded in
                        // turn into one Formatter, with length carrying the value returned by
                        // ByteCipher.encode.
                        if (rx[inner] != 0 || tx[inner] != 0) {
                            countFormatters[inner] = new Formatter();
                            length[inner] = ByteCipher.encode(countFormatters[inner], rx[inner], length[inner]);
                            length[inner] = ByteCipher.encode(countFormatters[inner], tx[inner], length[inner]);
                            dataEntryCount++;
                        }
                    }

                    // Durations in seconds
                    usageDuration[0] /= 1000;
                    usageDuration[1] /= 1000;
                    usageDuration[2] /= 1000;
                    usageDuration[3] /= 1000;
                    byte usageRecordCount = 0;
                    // Counts the non-zero duration and connection slots and encodes each one.
                    for (inner=COUNTER_COUNT; --inner >= 0;) {
                        if (usageDuration[inner] != 0) {
                            usageRecordCount++;
                            durationFormatters[inner] = new Formatter();
                            usageLength[inner] = ByteCipher.encode(durationFormatters[inner], usageDuration[inner], usageLength[inner]);
                        }
                    }

                    // Dump results
                    if (dataEntryCount > 0 || usageRecordCount > 0) {
                        if (isFirstDay) {
                            // Write start of data
                            result.append("trace{name{" + this.appName + "}pck{" + this.packageName + "}uid{" + this.uid + "}");
                            isFirstDay = false;
                            // For UIDs above 12 the package name from PackageManager is added as
                            // "uidN{...}" when it differs from the stored one, with "null" written
                            // when none is found.
                            if (this.uid > 12) {
                                String uidPackageName = NetworkTools.getPackageNameForUid(pm, uid);
                                if (uidPackageName == null)
                                    uidPackageName = "null";
                                if (!this.packageName.equals(uidPackageName)) {
                                    result.append("uidN{" + uidPackageName + "}");
                                }
                            }
                        }

                        // Opens the day: the date and "rxtx{" go into result, and "uc{" starts the
                        // separate usage chain that follows the traffic block.
                        if (isFirstHour) {
                            // Write start of date
                            result.append("day{" + DATE_FORMAT.format(startOfEntryDate.getTime()) + "}rxtx{");
                            usageChain.append("uc{");
                            isFirstHour = false;
                        }

                        if (dataEntryCount > 0) {
                            final Formatter dataChain = new Formatter(result);
                            // Write hour and encoded traffic data
                            dataChain.format("%02x", Byte.valueOf((byte) h));
                            dataChain.format("%02x", Byte.valueOf(dataEntryCount));
                            for (inner = 0; inner < COUNTER_COUNT; inner++) {
                                if (length[inner] != 0) {
                                    // Each slot writes its index as two hex digits and its length
                                    // as one, then the encoded rx and tx text.
                                    dataChain.format("%02x", Byte.valueOf((byte)inner));
                                    dataChain.format("%01x", Byte.valueOf(length[inner]));
                                    dataChain.flush();
                                    // dataChain writes into result, so appending directly to
                                    // result afterwards keeps the slot header before its data.
                                    result.append(countFormatters[inner].toString());
                                    countFormatters[inner].close();
                                }
                            }
                            dataChain.close();
                        }

                        if (usageRecordCount > 0) {
                            final Formatter durationChain = new Formatter(usageChain);
                            // Write hour and encoded usage data
                            durationChain.format("%02x", Byte.valueOf((byte) h));
                            durationChain.format("%02x", Byte.valueOf(usageRecordCount));
                            for (inner = 0; inner < COUNTER_COUNT; inner++) {
                                if (usageLength[inner] != 0) {
                                    // Slot index and length share one byte: index shifted left by
                                    // two, length in the low two bits. Example: slot 3 with length
                                    // 2 gives 14, written "0e".
                                    durationChain.format("%02x", Byte.valueOf((byte) (inner << 2 | usageLength[inner])));
                                    durationChain.flush();
                                    usageChain.append(durationFormatters[inner].toString());
                                    durationFormatters[inner].close();
                                }
                            }
                            durationChain.close();
                        }
                    }
                }

                // Closes "rxtx{", appends the finished "uc{...}" block, then starts a new usage
                // chain for the next day.
                if (isFirstHour == false) {
                    result.append("}");
                    result.append(usageChain.append("}"));
                    usageChain = new StringBuilder();
                }

            } else {
                // Stop processing
                break;
            }
        } while (true);

        // Delete old data
        this.pruneOldData();

		// Cleanup - remove remaining entries that are limited or older than today
		for (int i=this.entries.size()-1; i>=0; --i) {
		    final TrafficRecord entry = this.entries.get(i);
            if (entry.isLimited() || entry.toCalendar(entryStartDate).getTimeInMillis() < startTimeCurrentDate) {
                removeEntry(i, dayOfMonth);
                Logger.info(TAG, "This should never occur: clean up entries: delete all entries older than today");
            }
		}

        if (!isFirstDay) {
            // Trailer: elapsed milliseconds, entry count before and after, with the last "}"
            // closing the "trace{" block.
            result.append("dl{" + (int) ((System.nanoTime() - nanoStart)/1e6) + "}");
            result.append("M{"+validRecords+"}");
            result.append("N{"+this.entries.size()+"}}");
        }
    }

    /**
     * Serializes the traffic data of a single UID for persistent storage in a
     * database.
     * @param store DataHelper to write data to
     */
    public void persist(DataHelper store) {
        // Store app/UID level information
        store.insertTrace(this.uid, this.packageName, this.appName, this.isSystem, this.nameKnown, this.labelKnown);

        // Store aggregation data
        if (this.dailyPrimary != null) {
            final Enumeration<Integer> dailyPrimaryKeys = this.dailyPrimary.keys();
            while (dailyPrimaryKeys.hasMoreElements()) {
                final Integer key = dailyPrimaryKeys.nextElement();
                persistAggregate(store, 1, key, this.dailyPrimary.get(key));
            }
        }
        if (this.dailySecondary != null) {
            final Enumeration<Integer> dailySecondaryKeys = this.dailySecondary.keys();
            while (dailySecondaryKeys.hasMoreElements()) {
                final Integer key = dailySecondaryKeys.nextElement();
                persistAggregate(store, 0, key, this.dailySecondary.get(key));
            }
        }
        if (this.monthlyAggregates != null) {
            final Enumeration<Integer> monthlyKeys = this.monthlyAggregates.keys();
            while (monthlyKeys.hasMoreElements()) {
                final Integer key = monthlyKeys.nextElement();
                persistAggregate(store, 2, key, this.monthlyAggregates.get(key));
            }
        }

        // Store the entries
        for (TrafficRecord entry : this.entries) {
            // Persist entry
            store.traceEntryInsert.bindString(1, Integer.toString(this.uid));
            store.traceEntryInsert.bindLong(2, entry.timestamp);
            store.traceEntryInsert.bindLong(3, entry.endTime);
            // Start bytes are stored as the baseline, max minus counted. Example: max 10,500 with
            // 500 counted stores start 10,000 and stop 10,500, and restore rebuilds 500 as stop
            // minus start.
            store.traceEntryInsert.bindLong(4, entry.maxRxBytes - entry.rxBytes);
            store.traceEntryInsert.bindLong(5, entry.maxRxBytes);
            store.traceEntryInsert.bindLong(6, entry.maxTxBytes - entry.txBytes);
            store.traceEntryInsert.bindLong(7, entry.maxTxBytes);
            // State, connection count and active flag are stored as text; restore reads them back
            // with getInt, getInt and Boolean.parseBoolean.
            store.traceEntryInsert.bindString(8, Integer.toString(entry.getState()));
            store.traceEntryInsert.bindLong(9, entry.durationMs);
            store.traceEntryInsert.bindString(10, Integer.toString(entry.connectionCount));
            store.traceEntryInsert.bindString(11, Boolean.toString(entry.isActive));
            store.traceEntryInsert.executeInsert();
        }
    }

    private void persistAggregate(DataHelper store, int aggregationType, int key, TrafficCounterBase data) {
        // Bind order is uid, type, key, then mobile rx, mobile tx, wifi rx and wifi tx, matching
        // the counter order restore passes to TrafficCounterBase.
        store.traceAggregationInsert.bindString(1, Integer.toString(this.uid));
        store.traceAggregationInsert.bindLong(2, aggregationType);
        store.traceAggregationInsert.bindLong(3, key);
        store.traceAggregationInsert.bindLong(4, data.mobileRx);
        store.traceAggregationInsert.bindLong(5, data.mobileTx);
        store.traceAggregationInsert.bindLong(6, data.wifiRx);
        store.traceAggregationInsert.bindLong(7, data.wifiTx);
        store.traceAggregationInsert.executeInsert();
    }

    /**
     * Restores the trace entries and aggregations of a UID from the database.
     * @param store DataHelper to read data from
     * @return The restored UID.
     */
    protected int restore(DataHelper store, int billingDayOfMonth) {
        // The uid comes from loadTrace's return value and is then used to select this UID's entry
        // and aggregate rows.
        this.uid = store.loadTrace(this, billingDayOfMonth);
        final String[] whereArgs = new String[] {new Integer(this.uid).toString()};

        // The column order fixes the cursor indexes used below, from 0 for start to 9 for
        // lasttransfer.
        final String[] columns = new String[] {
            "start",
            "stop",
            "startrxbytes",
            "stoprxbytes",
            "starttxbytes",
            "stoptxbytes",
            "type",
            "usagetime",
            "transfercounter",
            "lasttransfer"};
        final String whereClause = "uid = ?";
        try {
            Cursor traceEntry = store.queryTable("TraceEntries", columns, whereClause, whereArgs, null, null, null, null);
            if (traceEntry.moveToFirst()) {
                do {
                    final long startRxBytes = traceEntry.getLong(2);
                    final long stopRxBytes = traceEntry.getLong(3);
                    final long startTxBytes = traceEntry.getLong(4);
                    final long stopTxBytes = traceEntry.getLong(5);
                    final long traceDuration = traceEntry.getLong(7);
                    final int traceTransfers = traceEntry.getInt(8);
                    // Counted bytes are rebuilt as stop minus start, undoing the subtraction
                    // persist made.
                    final TrafficRecord entry = new TrafficRecord(
                            traceEntry.getLong(0),
                            traceEntry.getLong(1),
                            stopRxBytes - startRxBytes,
                            stopRxBytes,
                            stopTxBytes - startTxBytes,
                            stopTxBytes,
                            traceEntry.getInt(6),
                            traceDuration,
                            traceTransfers,
                            Boolean.parseBoolean(traceEntry.getString(9)));
                    this.entries.add(entry);
                } while (traceEntry.moveToNext());
            }
            // Every restored entry is appended after any already in the list.
            traceEntry.close();
        } catch (Exception e) {
            Logger.logException(TAG, e, "TraceEntries.deserialize failed on UID " + this.uid);
        }

        // Pull out aggregate entries
        try {
            // All columns are read, so the type at index 2, the key at index 3 and the counters at
            // 4 to 7 depend on the table's column order.
            Cursor aggregateEntry = store.queryTable("TraceAggregations", null, whereClause, whereArgs, null, null, null, null);
            if (aggregateEntry.moveToFirst()) {
                do {
                    final int type = (int)aggregateEntry.getLong(2);
                    final Integer key = (int)aggregateEntry.getLong(3);
                    final TrafficCounterBase counters = new TrafficCounterBase(
                            aggregateEntry.getLong(4),
                            aggregateEntry.getLong(5),
                            aggregateEntry.getLong(6),
                            aggregateEntry.getLong(7));
                    // Types match persist: 0 is secondary, 1 is primary and 2 is monthly; any
                    // other type is skipped.
                    switch (type) {
                    case 0:
                        this.dailySecondary.put(key, counters);
                        break;
                    case 1:
                        this.dailyPrimary.put(key, counters);
                        break;
                    case 2:
                        this.monthlyAggregates.put(key, counters);
                        break;
                    default:
                        break;
                    }
                } while (aggregateEntry.moveToNext());
            }
            aggregateEntry.close();
        } catch (Exception e) {
            Logger.logException(TAG, e, "TraceEntries.deserialize of data aggreations failed on UID " + this.uid);
        }

        // Returns the uid loaded from the store, which callers can use as the key for this trace.
        return this.uid;
    }
    /**
     * Returns the total traffic of the entries not yet marked
     */
    public ByteCounters getTotals() {

        // Sums every entry not yet marked, split into mobile and wifi; calling markSent afterwards
        // keeps the same bytes from being counted twice.
        final ByteCounters totals = new ByteCounters();
        for (TrafficRecord entry : this.entries) {
            // Entries already marked by markSent are left out.
            if (!entry.initialized) {
                if (entry.isMobile) {
                    totals.mobileRx += entry.getRxBytes();
                    totals.mobileTx += entry.getTxBytes();
                    continue;
                }
                totals.wifiRx += entry.getRxBytes();
                totals.wifiTx += entry.getTxBytes();
            }
        }

        return totals;
    }

    /**
     * Marks all entries so that they are excluded from getTotals().
     */
    public void markSent() {
        // Marks every entry present now; entries added later are counted by the next getTotals.
        final Iterator<TrafficRecord> markRecord = this.entries.iterator();
        while (markRecord.hasNext())
            markRecord.next().initialized = true;
    }

    /**
     * Converts a date to a day key for aggregation.
     * @param date Date to convert.
     * @return The year offset from 1900 times 10000, plus the zero based
     * month times 100, plus the day of the month.
     */
    private int toDayKey(final Calendar date) {
        // Keys sort in date order because month times 100 plus day stays below 10000; the month is
        // zero-based, so the first month adds 0.
        return (toYearOffset(date) * 10000) + (date.get(Calendar.MONTH) * 100) + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts a date to a month key for aggregation.
     * @param date Date to convert.
     * @return The year offset from 1900 times 100, plus the zero based month.
     */
    private int toMonthKey(final Calendar date) {
        // Month is at most 11, so each year takes its own block of 100 and keys sort in date
        // order.
        return (toYearOffset(date) * 100) + date.get(Calendar.MONTH);
    }

    /**
     * Returns the offset from the year 1900, 0 for earlier years.
     * @param date Date to get the offset for.
     * @return Offset from 1900.
     */
    private int toYearOffset(final Calendar date) {
        int year = date.get(Calendar.YEAR);
        // Years before 1900 give offset 0, so all such dates share keys.
        if (year < 1900)
            year = 0;
        else
            year -= 1900;
        return year;
    }
}
