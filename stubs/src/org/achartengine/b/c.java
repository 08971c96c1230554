/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine.model) under the
 * obfuscated name the app's code uses, org.achartengine.b.c. No served artifact has these names.
 */
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * The series one chart shows, in the order they were added.
 */
public class c {
    private final List<d> series = new ArrayList<d>();

    /**
     * Adds a series.
     */
    public void a(d series) {
        this.series.add(series);
    }

    /**
     * Returns the number of series.
     */
    public int a() {
        return series.size();
    }

    public d getSeriesAt(int index) {
        return series.get(index);
    }
}
