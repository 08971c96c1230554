/*
 * Fills the mobile usage tab from RODataMediator: network and data coverage bars, today's outgoing
 * call time with a 30-day chart, today's mobile data with a 30-day chart, and a top-apps list.
 * onViewCreated calls refreshAll, which runs each section in a fixed order. Data usage is read on
 * an AsyncTask and drawn on the main thread. Top apps arrive through a mediator callback. In demo
 * mode, generated histories and fixed figures replace the mediator's values. The mediator is set
 * in onCreateView, before any section reads it, and onDestroy cancels the pending task.
 */
package com.ixvoza.usage;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.corelib.RODataMediator;
import com.lanberio.util.NetworkTools;
import com.ixvoza.gui.ChartBuilder;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.achartengine.GraphicalView;

/**
 * Fragment showing the mobile data monitoring
 */
public class MobileUsageFragment extends Fragment {

    /**
     * Obtained in onCreateView, so every update method and the background task depend on the view
     * having been created first.
     */
    private RODataMediator mediator;
    /**
     * Demo histories made at the start of refreshAll and read later by showDataUsage and
     * updateCallDuration; each holds 31 rows of [timestamp ms, value].
     */
    private long[][] fakeDataHistory;
    private long[][] fakeCallHistory;
    /**
     * Kept so onDestroy can cancel it; a cancelled AsyncTask does not run onPostExecute, so no
     * result is drawn into a destroyed view.
     */
    private AsyncTask dataTask;
    /**
     * One decimal for coverage, e.g. 99.9 → "99.9" and 0 → "0.0".
     */
    private DecimalFormat percentFormat = new DecimalFormat("##0.0");
    /**
     * Whole numbers for app shares, e.g. 33.0 → "33".
     */
    private DecimalFormat integerFormat = new DecimalFormat("###");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_mobile, container, false);
        mediator = RODataMediator.getInstance();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any NullPointerException raised while filling the sections, such as from a view lookup
        // that returns null, finishes the host activity rather than leaving a half-filled screen.
        try {
            refreshAll();
        } catch (NullPointerException ex) {
            Log.e(getClass().getSimpleName(), "View was null - shutting down Fragment");
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dataTask != null) {
            dataTask.cancel(true);
        }
    }

    private void refreshAll() {

        // The fake histories must exist before the later steps, because those steps read them in
        // place of mediator data.
        if (UsageActivity.demoMode) {
            fakeDataHistory = UsageActivity.generateFakeUsage(100, 5 * 1024 * 1024); // between 100 Byte and 5 MByte
            fakeCallHistory = UsageActivity.generateFakeUsage(0, 240);  // in seconds
        }

        updateNetworkCoverage();
        updateDataCoverage();
        updateCallDuration();
        startLoadingDataUsage();
        // Top-app figures are requested only below Android N. From N on, the list stays empty and
        // the warning view is shown instead.
        if (NetworkTools.getSdkVersion() < Build.VERSION_CODES.N) {
            loadTopApps();
        }else{
            getView().findViewById(R.id.toptenapps_warning).setVisibility(View.VISIBLE);
        }
    }

    private void updateNetworkCoverage() {
        ProgressBar bar = (ProgressBar) getView().findViewById(R.id.bar_0);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);

        TextView text = (TextView) getView().findViewById(R.id.bar_txt_0);

        // A null coverage means no figure is available; it shows "---" with an empty bar.
        Double networkCoverage = mediator.getNetworkCoverage();

        if (UsageActivity.demoMode) networkCoverage = 99.9;

        if (networkCoverage != null) {
            // Progress is ten times the percentage so that one decimal survives rounding: 99.9 →
            // 999.
            bar.setProgress((int) Math.round(10.0 * networkCoverage));
            text.setText(percentFormat.format(networkCoverage) + "%");
        } else {
            bar.setProgress(0);
            text.setText("---");
        }
    }

    /**
     * Works like updateNetworkCoverage but for data coverage; demo mode shows 99.7, giving
     * progress 997.
     */
    private void updateDataCoverage() {
        ProgressBar bar = (ProgressBar) getView().findViewById(R.id.bar_1);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);

        TextView text = (TextView) getView().findViewById(R.id.bar_txt_1);

        Double dataCoverage = mediator.getDataCoverage();

        if (UsageActivity.demoMode) dataCoverage = 99.7;

        if (dataCoverage != null) {
            bar.setProgress((int) Math.round(10.0 * dataCoverage));
            text.setText(percentFormat.format(dataCoverage) + "%");
        } else {
            bar.setProgress(0);
            text.setText("---");
        }

    }

    private void updateCallDuration() {

        // Falls back to 0 when the mediator has no figure for today.
        Integer callDurationTotal = 0;
        if (mediator.getCallDurationOutgoingToday() != null) {
            callDurationTotal = mediator.getCallDurationOutgoingToday();
        }

        String totalDuration = ActivityNavigator.format(callDurationTotal);
        ((TextView) getView().findViewById(R.id.txt_4)).setText(getString(R.string.vodafone_monitor_calls_title) + " " + totalDuration);

        ChartBuilder builder = new ChartBuilder(getActivity(), 0);
        long[][] callHistory = mediator.getCallDurationOutgoingPast30Days();

        // Demo mode swaps in fakeCallHistory and relabels the total with its last row's value; a
        // last row [t, 120] shows format(120).
        if (UsageActivity.demoMode) {
            callHistory = fakeCallHistory;
            totalDuration = ActivityNavigator.format(fakeCallHistory[callHistory.length-1][1]);
            ((TextView) getView().findViewById(R.id.txt_4)).setText(getString(R.string.vodafone_monitor_calls_title) + " " + totalDuration);
        }

        GraphicalView chartView = builder.buildChart(callHistory, getResources().getColor(R.color.color_lemon_yellow));

        ViewGroup layout = (RelativeLayout) getView().findViewById(R.id.voiceChart);
        ViewGroup view = (ViewGroup) layout.findViewById(R.id.chartviewR);
        // The container is cleared first, so a repeated refresh leaves a single chart.
        view.removeAllViews();
        view.addView(chartView);

        // showDateRange reads callHistory[0], so the history needs at least one row.
        showDateRange(R.id.begin_voice, R.id.end_voice, callHistory);
    }

    /**
     * The worker thread stores both figures in the task's own fields. onPostExecute runs on the
     * main thread and draws them only when both are non-null, so a partial load leaves the section
     * untouched.
     */
    private void startLoadingDataUsage() {
        dataTask = new AsyncTask() {
            Long todayUsage;
            long[][] monthUsage;

            @Override
            protected Object doInBackground(Object[] params) {
                todayUsage = mediator.getDataUsageMobileToday();
                monthUsage = mediator.getDataUsageMobilePast30Days();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // show the load results
                if (todayUsage != null && monthUsage != null) {
                    showDataUsage(todayUsage, monthUsage);
                }
            }
        };
        dataTask.execute();
    }

    private void showDataUsage(Long todayUsage, long[][] monthUsage) {

        // Null today usage counts as 0, although the task already passes only non-null values.
        long current = todayUsage != null ? todayUsage : 0;
        String dataUsage = ActivityNavigator.format((double) current);
        ((TextView) getView().findViewById(R.id.txt_6)).setText(getString(R.string.vodafone_monitor_data_mobile_title) + " " + dataUsage);

        ChartBuilder builder = new ChartBuilder(getActivity(), 1);

        // Demo mode replaces the chart data with fakeDataHistory and the label with its last row's
        // value.
        if (UsageActivity.demoMode) {
            monthUsage = fakeDataHistory;
            dataUsage = ActivityNavigator.format((double) fakeDataHistory[fakeDataHistory.length-1][1]);
            ((TextView) getView().findViewById(R.id.txt_6)).setText(getString(R.string.vodafone_monitor_data_mobile_title) + " " + dataUsage);
        }

        GraphicalView chartView = builder.buildChart(monthUsage, getResources().getColor(R.color.color_aqua_blue));

        ViewGroup layout = (RelativeLayout) getView().findViewById(R.id.mobileChart);
        ViewGroup view = (ViewGroup) layout.findViewById(R.id.chartviewR);
        view.removeAllViews();
        view.addView(chartView);

        showDateRange(R.id.begin_mob, R.id.end_mob, monthUsage);
    }

    /**
     * Adds one row per entry in the map's iteration order, which for a LinkedHashMap is insertion
     * order.
     */
    private void showTopApps(LinkedHashMap<String, Double> apps) {
        Set<Map.Entry<String, Double>> appsToDisplay = apps.entrySet();

        if (UsageActivity.demoMode) {
            LinkedHashMap<String, Double> fakeApps = new LinkedHashMap<>();
            fakeApps.put("Google Play Store", 33.0);
            fakeApps.put("Browser", 26.0);
            fakeApps.put("YouTube", 11.0);
            fakeApps.put("Facebook", 8.0);
            fakeApps.put("Maps", 6.0);
            fakeApps.put("WhatsApp Messenger", 5.0);
            fakeApps.put("Mail", 4.0);
            fakeApps.put("Message+", 2.0);
            fakeApps.put("Twitter", 2.0);
            fakeApps.put("Chrome", 2.0);
            appsToDisplay = fakeApps.entrySet();
        }

        View rootView = getView();
        // getView() is null once the view is gone, so a callback arriving late adds nothing.
        if (appsToDisplay != null && rootView != null) {

            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.toptenapps_mobile);
            Iterator<Map.Entry<String, Double>> iterator = appsToDisplay.iterator();
            int listPos = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, Double> currentApp = iterator.next();

                String name = currentApp.getKey();
                double res = currentApp.getValue();

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View app = inflater.inflate(R.layout.elem_monitor_topten_entry, layout, false);
                ((TextView) app.findViewById(R.id.appName)).setText(name);
                ((TextView) app.findViewById(R.id.value)).setText(integerFormat.format(res) + "%");
                ((ProgressBar) app.findViewById(R.id.appBar)).setProgress((int) Math.round(res));

                // Ids follow the list position (1, 2, 3…), and skipped entries still advance
                // listPos; each BELOW rule points at the id one lower.
                app.setId(listPos + 1);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Entries at or below 1.0 are not added. The entry at listPos 0 gets no BELOW rule
                // and sits at the top. For example, 2.0 at listPos 8 gets id 9 and is placed below
                // id 8.
                if (res > 1.0 && listPos > 0) {
                    params.addRule(RelativeLayout.BELOW, app.getId() - 1);
                    layout.addView(app, params);
                } else if (res > 1.0) {
                    layout.addView(app, params);
                }
                listPos++;
            }
        }
    }

    /**
     * The range comes from the first row's timestamp only. With first timestamp t, the labels show
     * the dates of t − 12 h and t + 30 d + 12 h.
     */
    private void showDateRange(int dateBegin, int dateEnd, long[][] monthUsage) {
        //Show the date range the data was collected
        long halfDayMs = 12*60*60*1000;
        // Needs at least one row, or indexing throws.
        long calendarBegin = monthUsage[0][0] - halfDayMs;
        long calendarEnd = (monthUsage[0][0] + ((long) 30 * 24 * 60 * 60 * 1000) + halfDayMs);
        Date beginRange = new Date(calendarBegin);
        Date endRange = new Date(calendarEnd);

        // Short month plus day with a trailing space, in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM d ");
        ((TextView) getView().findViewById(dateBegin)).setText(df.format(beginRange));
        ((TextView) getView().findViewById(dateEnd)).setText(df.format(endRange));
    }

    private void loadTopApps() {
        // onRequestFailed does nothing, so on failure the list stays empty.
        mediator.getTopTenAppsMobile(new RODataMediator.TopTenAppsRequestListener() {
            @Override
            public void onRequestFinished(LinkedHashMap<String, Double> topApps) {
                showTopApps(topApps);
            }

            @Override
            public void onRequestFailed() {

            }
        });
    }
}
