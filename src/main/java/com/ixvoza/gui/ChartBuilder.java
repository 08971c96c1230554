/*
 * Turns rows of [time, traffic] into a bar chart view from the achartengine library. buildChart
 * lifts tiny positive values so their bars stay visible and copies the rows into a series. It then
 * derives the axis ranges and hands the series to createDataset, createRenderer and addBarStyle
 * before the view is built. The constructor's mode changes the smallest y range and how the
 * maximum label is formatted.
 */
package com.ixvoza.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;

import org.achartengine.GraphicalView;
import org.achartengine.a_2;
import org.achartengine.b.c;
import org.achartengine.b.d;
import org.achartengine.c.e;

/**
 * Helper to build bar chart.
 *
 */
public class ChartBuilder {
    private int barColor;
    private int labelColor;
    private Context context;
    private int mode;

    public ChartBuilder(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

public GraphicalView buildChart(long[][] data, int color) {
    // The bars and their value labels share one color, and addBarStyle reads both fields, so they
    // must be set before it runs.
    this.barColor = color;
    this.labelColor = color;
    double max = 0;
    double maxY = 1.5;
    double min = 0;
    // These defaults apply only when data is null, so the x axis then spans 0 to 30 days in
    // milliseconds.
    long first = 0, last = 30L * 24 * 60 * 60 * 1000; // fallback 30 days default

    // XYSeries that stores our data (x = time, y = traffic)
    d dataset = new d("Chart Data");

    if (data != null) {
        // find max traffic value
        long max_d = 0;
        for (int i = 0; i < data.length; ++i) {
            if (i == 0) {
                max_d = data[i][1];
            } else {
                max_d = Math.max(max_d, data[i][1]);
            }
        }
        // we set threshold for 100
        // so every positive value smaller than 1% of max is raised to 1% of max
        long threshold = max_d / 100;
        // Integer division makes the threshold zero when the maximum is below 100, so then nothing
        // is raised. With a maximum of 5000 the threshold is 50: a value of 20 becomes 50 and
        // zeros stay zero. The caller's array is changed in place.
        for (int i = 0; i < data.length; ++i) {
            long val = data[i][1];
            if (val > 0 && val < threshold) {
                data[i][1] = threshold;
            }
        }
        for (int j = 0; j < data.length; ++j) {
            long traffic = data[j][1];
            dataset.a(data[j][0], traffic);
            max = Math.max(max, traffic);
        }
        // In mode 1 a small maximum is raised to 10240, so a maximum of 3000 gives a y range up to
        // 12288 after scaling.
        if (mode == 1 && max > 0 && max < 10240) {
            max = 10240;
        }
        // max itself stays unscaled and is passed separately for the maximum label.
        maxY = max * getScaleFactor();

        // The x range starts 12 hours before the first row's time and ends 30 days and 12 hours
        // after it, whatever the later rows hold.
        first = data[0][0] - 1000 * 60 * 60 * 12;
        last = data[0][0] + 1000L * 60 * 60 * 24 * 30 + 1000 * 60 * 60 * 12;
    }else{
        // Without data, two placeholder points give the chart something to draw, with y up to 1.5
        // and no maximum label because max stays 0.
        dataset.a(0.0, 0.0);
        dataset.a(1.0, 1.0);
    }

    // build array of xy-series to display
    c mDataset = createDataset(dataset);

    // renderer that specified all aspects of the chart
    org.achartengine.c.d mRenderer = createRenderer(first, last, min, maxY, max);

    // NOTE: currently only one series will be displayed
    String[] datatypes = new String[mDataset.a()];

    // set Style for our single series (chart type to a bar chart)
    addBarStyle(mRenderer, dataset, datatypes);

    // build view
    return a_2.a(context, mDataset, mRenderer, datatypes);
    }

    private double getScaleFactor() {
        return 1.2;
    }

    private void addBarStyle(org.achartengine.c.d renderer, d dataset, String[] datatypes) {
        if (dataset != null) {
            e r = new e();
            r.a(barColor);
            r.a(2.0F);
            datatypes[0] = "Bar";
            e.a valuesTxt = new e.a(e.a.a_2.BELOW);
            valuesTxt.a(labelColor);
            r.a(valuesTxt);
            renderer.a(0, r);
        }
    }

    private c createDataset(d dataset) {
        c ds = new c();
        if (dataset != null) {
            ds.a(dataset);
        }
        return ds;
    }

    /**
     * max is the scaled upper y bound and maxIn the unscaled maximum used for the label.
     */
    private org.achartengine.c.d createRenderer(long first, long last, double min, double max, double maxIn) {
        org.achartengine.c.d renderer = new org.achartengine.c.d();
        renderer.a((double) first);
        renderer.b((double) last);
        renderer.c(min);
        renderer.d(max);
        renderer.b(context.getResources().getColor(R.color.color_grey2));
        renderer.b(false, false);
        renderer.a(false, false);
        renderer.i(true);
        renderer.a(new int[]{0, 0, -65, 0});
        renderer.r(Color.WHITE);

        renderer.d(false);
        renderer.f(false);

        renderer.o(0);
        renderer.q(0);

        renderer.a(false);
        renderer.g(true);
        renderer.h(false);
        renderer.e(false);
        renderer.e(0.25D);
        renderer.j(true);

        // These empty labels sit 12 hours inside each end, which is exactly the first row's time
        // and that time plus 30 days.
        renderer.a(first + 1000L * 60 * 60 * 12, "");
        renderer.a(last - 1000L * 60 * 60 * 12, "");

        renderer.a(Paint.Align.LEFT);
        String txt;
        // Mode 1 passes the value as a double, while other modes truncate it to long first, which
        // selects a different formatValue overload.
        if (mode == 1) {

            txt = "  " + ActivityNavigator.formatValue(maxIn);

        } else {
            txt = "  " + ActivityNavigator.formatValue((long)maxIn);
        }
        // Show max Y label if positive
        if (maxIn > 0) {
            renderer.b(maxIn, txt);
        }
        renderer.b(Paint.Align.LEFT);
        renderer.a((float) context.getResources().getDimensionPixelSize(R.dimen.vodafone_txt_small));
        renderer.c(context.getResources().getColor(R.color.color_grey4));
        return renderer;
    }
}
