/*
 * Fills the wifi usage tab from RODataMediator with today's wifi data, a 30-day chart and a
 * top-apps list. It follows the same lifecycle as the mobile tab but has no coverage or call
 * sections. onViewCreated calls refreshAll. Usage is read on an AsyncTask and drawn on the main
 * thread, and top apps arrive through a mediator callback. Demo mode swaps in a generated history
 * and a fixed app list.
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
 * Fragment showing the wifi data monitoring
 */
public class WifiUsageFragment extends Fragment {

    /**
     * Set in onCreateView; the background task and the top-apps request read from it.
     */
    private RODataMediator mediator;
    /**
     * Demo history of 31 [timestamp ms, value] rows, created in refreshAll before showDataUsage
     * reads it.
     */
    private long[][] fakeDataHistory;
    /**
     * Cancelled in onDestroy so that onPostExecute does not draw into a destroyed view.
     */
    private AsyncTask dataTask;
    /**
     * Whole-number shares, e.g. 21.0 → "21".
     */
    private DecimalFormat integerFormat = new DecimalFormat("###");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_wifi, container, false);
        mediator = RODataMediator.getInstance();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A NullPointerException anywhere in the refresh logs and finishes the host activity.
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

        // Generated first because showDataUsage later uses it in place of mediator data.
        if (UsageActivity.demoMode) {
            fakeDataHistory = UsageActivity.generateFakeUsage(10000, 100 * 1024 * 1024); // between ~10KByte and ~100 MByte
        }

        startLoadingDataUsage();
        // Top apps are requested only below Android N; otherwise the warning view is shown and the
        // list stays empty.
        if (NetworkTools.getSdkVersion() < Build.VERSION_CODES.N) {
            loadTopApps();
        }else{
            getView().findViewById(R.id.toptenapps_warning).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both figures are fetched on a worker thread into the task's fields. They are drawn only if
     * both came back non-null.
     */
    private void startLoadingDataUsage() {
        dataTask = new AsyncTask() {
            Long todayUsage;
            long[][] monthUsage;

            @Override
            protected Object doInBackground(Object[] params) {
                todayUsage = mediator.getDataUsageWifiToday();
                monthUsage = mediator.getDataUsageWifiPast30Days();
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

        // Null counts as 0, though the task passes only non-null values.
        long current = todayUsage != null ? todayUsage : 0;
        String dataUsage = ActivityNavigator.format((double) current);
        ((TextView) getView().findViewById(R.id.txt_wifi_0)).setText(getString(R.string.vodafone_monitor_data_wifi_title) + " " + dataUsage);

        ChartBuilder builder = new ChartBuilder(getActivity(), 1);

        // Demo mode charts the fake history and labels the total with its last row's value.
        if (UsageActivity.demoMode) {
            monthUsage = fakeDataHistory;
            dataUsage = ActivityNavigator.format((double) fakeDataHistory[fakeDataHistory.length-1][1]);
            ((TextView) getView().findViewById(R.id.txt_wifi_0)).setText(getString(R.string.vodafone_monitor_data_wifi_title) + " " + dataUsage);
        }

        GraphicalView chartView = builder.buildChart(monthUsage, getResources().getColor(R.color.color_turquoise));

        ViewGroup layout = (RelativeLayout) getView().findViewById(R.id.wifiChart);
        ViewGroup view = (ViewGroup) layout.findViewById(R.id.chartviewR);
        // Clearing first keeps a single chart across refreshes.
        view.removeAllViews();
        view.addView(chartView);

        showDateRange(R.id.begin_wifi, R.id.end_wifi, monthUsage);
    }

    private void showTopApps(LinkedHashMap<String, Double> apps) {

        // Iteration follows the map's order, which is insertion order for a LinkedHashMap.
        Set<Map.Entry<String, Double>> appsToShow = apps.entrySet();

        if (UsageActivity.demoMode) {
            LinkedHashMap<String, Double> fakeApps = new LinkedHashMap<>();
            fakeApps.put("Facebook", 21.0);
            fakeApps.put("dailyme", 18.0);
            fakeApps.put("Google Play Store", 16.0);
            fakeApps.put("YouTube", 14.0);
            fakeApps.put("Browser", 13.0);
            fakeApps.put("BBC News", 8.0);
            fakeApps.put("Vodafone Discover", 3.0);
            fakeApps.put("Mail", 2.0);
            fakeApps.put("eBay", 2.0);
            fakeApps.put("Viber", 2.0);
            appsToShow = fakeApps.entrySet();
        }

        View rootView = getView();
        // A null root view means the fragment's view is gone, so a late callback adds nothing.
        if (appsToShow != null && rootView != null) {

            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.toptenapps_wifi);
            Iterator<Map.Entry<String, Double>> iterator = appsToShow.iterator();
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

                // Ids match list position plus one, counting skipped entries, so the BELOW rule's
                // id minus one always names the previous map entry.
                app.setId(listPos + 1);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only shares above 1.0 are added, and the first entry has no BELOW rule. All ten
                // demo values exceed 1.0, so all ten demo rows are stacked.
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
     * The range is derived from the first row alone: t − 12 h to t + 30 d + 12 h. An empty history
     * throws on monthUsage[0].
     */
    private void showDateRange(int dateBegin, int dateEnd, long[][] monthUsage) {
        //Show the date range the data was collected
        long halfDayMs = 12*60*60*1000;
        long calendarBegin = monthUsage[0][0] - halfDayMs;
        // The (long) cast is needed because 30 days is 2,592,000,000 ms, beyond int's range.
        long calendarEnd = (monthUsage[0][0] + ((long) 30 * 24 * 60 * 60 * 1000) + halfDayMs);
        Date beginRange = new Date(calendarBegin);
        Date endRange = new Date(calendarEnd);

        SimpleDateFormat df = new SimpleDateFormat("MMM d ");
        ((TextView) getView().findViewById(dateBegin)).setText(df.format(beginRange));
        ((TextView) getView().findViewById(dateEnd)).setText(df.format(endRange));
    }

    private void loadTopApps() {
        // A failed request is ignored, so the wifi list simply stays empty.
        mediator.getTopTenAppsWifi(new RODataMediator.TopTenAppsRequestListener() {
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
