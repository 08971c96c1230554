package com.tm.corelib;

import com.lanberio.util.DataHelper;
import com.lanberio.util.DateUtil;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.qos.QosTracker;
import com.tm.tracing.AppTrafficEntry;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.TraceHelper;
import com.tm.tracing.TrafficCounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The data the usage screens show: coverage, calls, data per network and the apps with the most
 * traffic, read from the monitor's collectors and the database.
 */
public final class RODataMediator {

    /**
     * Receives the top ten apps, on the main thread.
     */
    public interface TopTenAppsRequestListener {

        /**
         * @param topApps app name to share of the traffic in percent, largest first
         */
        void onRequestFinished(LinkedHashMap<String, Double> topApps);

        void onRequestFailed();
    }

    /**
     * Call CDR types holding call seconds (see CallLogTracker), and the outgoing direction.
     */
    private static final int[] CALL_SECONDS_TYPES = {1, 12};
    private static final int DIRECTION_OUTGOING = 2;

    private static final int DAYS = 30;

    private static RODataMediator instance = null;

    private RODataMediator() {
    }

    public static synchronized RODataMediator getInstance() {
        if (instance == null) {
            instance = new RODataMediator();
        }
        return instance;
    }

    /**
     * Sets the data, call and coverage counters back to zero.
     */
    public void resetNetworkCounters() {
        CoreMediator mediator = CoreMediator.getInstance();

        try {
            mediator.clearData();
            mediator.clearCallRecords();
            mediator.clearStatistics();
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    /**
     * @return the share of time in service over the last 30 days in percent, or null without data
     */
    public Double getNetworkCoverage() {
        QosTracker tracker = CoreMediator.getInstance().getQosTracker();

        return tracker.getPercentage();
    }

    /**
     * @return the share of successful connection tests over the last 30 days in percent, or null
     * when none was made
     */
    public Double getDataCoverage() {
        DataHelper dataHelper = CoreMediator.getDataHelper();
        Double coverage = null;

        if (dataHelper != null) {
            long since = System.currentTimeMillis() - DAYS * DateUtil.MILLIS_PER_DAY;
            int count = dataHelper.countConnectTests(since);

            if (count > 0) {
                int failed = dataHelper.countFailedConnectTests(since);
                coverage = 100.0 * (count - failed) / count;
            }
        }

        return coverage;
    }

    /**
     * @return the seconds of today's outgoing calls
     */
    public Integer getCallDurationOutgoingToday() {
        long[][] days = getCallDurationOutgoingPast30Days();

        return (int) days[days.length - 1][1];
    }

    /**
     * @return 31 rows {start of day, seconds of outgoing calls}, the last one for today
     */
    public long[][] getCallDurationOutgoingPast30Days() {
        long today = DateUtil.startOfDay(System.currentTimeMillis());
        long[][] days = new long[DAYS + 1][2];

        for (int i = 0; i <= DAYS; i++) {
            days[i][0] = DateUtil.startOfDay(today - (DAYS - i) * DateUtil.MILLIS_PER_DAY + DateUtil.MILLIS_PER_DAY / 2);
        }

        for (CdrRecord record : getCallRecords()) {
            if ((record.getDirection() != DIRECTION_OUTGOING) || !isCallSecondsType(record.getType())) {
                continue;
            }

            long day = DateUtil.startOfDay(record.getTimestamp());
            for (long[] row : days) {
                if (row[0] == day) {
                    row[1] += record.getValue();
                    break;
                }
            }
        }

        return days;
    }

    /**
     * The monitor's call CDRs while it runs, else the stored ones.
     */
    private CdrRecord[] getCallRecords() {
        CdrRecord[] records = CoreMediator.getInstance().getCallRecords();

        if (records == null) {
            DataHelper dataHelper = CoreMediator.getDataHelper();
            records = (dataHelper != null) ? dataHelper.loadCallCdrs() : new CdrRecord[0];
        }
        return records;
    }

    private boolean isCallSecondsType(int type) {
        for (int candidate : CALL_SECONDS_TYPES) {
            if (candidate == type) {
                return true;
            }
        }
        return false;
    }

    public Long getDataUsageMobileToday() {
        TrafficCounts counts = getTodayTraffic();

        return counts.mobileRx + counts.mobileTx;
    }

    public Long getDataUsageWifiToday() {
        TrafficCounts counts = getTodayTraffic();

        return counts.otherRx + counts.otherTx;
    }

    /**
     * @return 31 rows {start of day, mobile bytes}, the last one for today
     */
    public long[][] getDataUsageMobilePast30Days() {
        return getChartValues("Series_0");
    }

    /**
     * @return 31 rows {start of day, Wi-Fi bytes}, the last one for today
     */
    public long[][] getDataUsageWifiPast30Days() {
        return getChartValues("Series_1");
    }

    private TrafficCounts getTodayTraffic() {
        TotalTraffic totalTraffic = getTotalTraffic();
        long now = System.currentTimeMillis();

        return totalTraffic.getTrafficBetween(DateUtil.startOfDay(now), now);
    }

    private long[][] getChartValues(String series) {
        Hashtable<String, Hashtable<String, Object>> chart = getTotalTraffic()
                .getChartData(TotalTraffic.defaultPeriod);

        return (long[][]) chart.get(series).get("values");
    }

    /**
     * The monitor's daily totals, brought up to date, while it runs; else the stored totals.
     */
    private TotalTraffic getTotalTraffic() {
        CoreMediator mediator = CoreMediator.getInstance();
        TotalTraffic totalTraffic = mediator.getTotalTraffic();

        if (totalTraffic != null) {
            mediator.refreshTraffic();
            totalTraffic.updateDailyTraffic();
        } else {
            totalTraffic = new TotalTraffic(null);
            if (CoreMediator.getDataHelper() != null) {
                totalTraffic.restoreFromDatabase(CoreMediator.getDataHelper());
            }
        }
        return totalTraffic;
    }

    public void getTopTenAppsMobile(TopTenAppsRequestListener listener) {
        requestTopTenApps(listener, true);
    }

    public void getTopTenAppsWifi(TopTenAppsRequestListener listener) {
        requestTopTenApps(listener, false);
    }

    /**
     * Asks the trace for the app traffic of the last 30 days and hands the ten apps with the most
     * traffic on the network, with their share of the apps' traffic, to the listener.
     */
    private void requestTopTenApps(final TopTenAppsRequestListener listener, final boolean mobile) {
        long now = System.currentTimeMillis();
        long from = DateUtil.startOfDay(now - DAYS * DateUtil.MILLIS_PER_DAY);

        try {
            new TraceHelper().requestAppData(new TraceHelper.AppDataRequestStateListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(List<AppTrafficEntry> appTrafficList) {
                    try {
                        listener.onRequestFinished(selectTopTen(appTrafficList, mobile));
                    } catch (Exception ex) {
                        CoreMediator.countException(ex);
                        listener.onRequestFailed();
                    }
                }
            }, from, now);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
            listener.onRequestFailed();
        }
    }

    /**
     * Only app uids count (above 12, as the trace keeps them); the total, system and tethering
     * entries are left out.
     */
    private LinkedHashMap<String, Double> selectTopTen(List<AppTrafficEntry> entries, final boolean mobile) {
        List<AppTrafficEntry> apps = new ArrayList<AppTrafficEntry>();
        long sum = 0;

        if (entries != null) {
            for (AppTrafficEntry entry : entries) {
                long bytes = mobile ? entry.getMobileTotal() : entry.getWifiTotal();

                if ((entry.getType() > 12) && (bytes > 0) && (entry.getOwner() != null)) {
                    apps.add(entry);
                    sum += bytes;
                }
            }
        }

        Collections.sort(apps, new Comparator<AppTrafficEntry>() {
            @Override
            public int compare(AppTrafficEntry a, AppTrafficEntry b) {
                long bytesA = mobile ? a.getMobileTotal() : a.getWifiTotal();
                long bytesB = mobile ? b.getMobileTotal() : b.getWifiTotal();
                return (bytesA < bytesB) ? 1 : ((bytesA > bytesB) ? -1 : 0);
            }
        });

        LinkedHashMap<String, Double> topApps = new LinkedHashMap<String, Double>();

        for (AppTrafficEntry app : apps) {
            if (topApps.size() >= 10) {
                break;
            }
            long bytes = mobile ? app.getMobileTotal() : app.getWifiTotal();
            String name = app.getOwner().getName();
            Double share = 100.0 * bytes / sum;

            // Apps sharing a uid appear once per name.
            Double known = topApps.get(name);
            topApps.put(name, (known != null) ? known + share : share);
        }

        return topApps;
    }
}
