/*
 * Stand-in for AChartEngine's XYSeries (org.achartengine.model.XYSeries) under the obfuscated name
 * the app's code uses, org.achartengine.b.d. No served artifact has these names.
 */
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of (x, y) points, kept in the order they were added.
 */
public class d {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public d(String title) {
        this.title = title;
    }

    /**
     * Adds the point (x, y).
     */
    public void a(double x, double y) {
        points.add(new double[] {x, y});
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
