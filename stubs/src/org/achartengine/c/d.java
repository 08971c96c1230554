/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer) under the
 * obfuscated name the app's code uses, org.achartengine.c.d, with the one-letter setters it calls.
 * No served artifact has these names. The callers don't tell what the library's one-letter boolean
 * setters mean; each one's Javadoc says how this stand-in reads it.
 */
package org.achartengine.c;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How a chart is drawn: axis bounds, margins, colours, labels and one renderer per series. An axis
 * bound left unset follows the data.
 */
public class d {
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private float labelsTextSize = 10f;
    /** top, left, bottom, right in pixels */
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor = Color.TRANSPARENT;
    private boolean applyMarginsColor;
    private boolean panX = true;
    private boolean panY = true;
    private boolean zoomX = true;
    private boolean zoomY = true;
    private boolean showLegend = true;
    private boolean showLabels = true;
    private boolean showAxes = true;
    private boolean showGridX;
    private boolean showGridY;
    private boolean showTextLabelGrid;
    private boolean antialiasing = true;
    private int xLabels = 5;
    private int yLabels = 5;
    private double barSpacing;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<Double, String>();
    private final List<e> seriesRenderers = new ArrayList<e>();

    /** Sets the x axis minimum. */
    public void a(double min) {
        xAxisMin = min;
    }

    /** Sets the x axis maximum. */
    public void b(double max) {
        xAxisMax = max;
    }

    /** Sets the y axis minimum. */
    public void c(double min) {
        yAxisMin = min;
    }

    /** Sets the y axis maximum. */
    public void d(double max) {
        yAxisMax = max;
    }

    /** Sets the colour of the axes and grid lines. */
    public void b(int color) {
        axesColor = color;
    }

    /** Sets the labels' colour. */
    public void c(int color) {
        labelsColor = color;
    }

    /** Sets the labels' text size in pixels. */
    public void a(float textSize) {
        labelsTextSize = textSize;
    }

    /**
     * Sets whether the chart may be panned along x and y. This view draws a still chart, so the
     * setting is only kept.
     */
    public void b(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    /**
     * Sets whether the chart may be zoomed along x and y. This view draws a still chart, so the
     * setting is only kept.
     */
    public void a(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    /** Sets the margins around the plot, {top, left, bottom, right}, in pixels. */
    public void a(int[] margins) {
        this.margins = margins;
    }

    /** Sets the colour of the margins. */
    public void r(int color) {
        marginsColor = color;
    }

    /** Read here as: fill the margins with their colour. */
    public void j(boolean apply) {
        applyMarginsColor = apply;
    }

    /** Read here as: antialiased drawing. */
    public void i(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    /** Read here as: show the legend. */
    public void a(boolean show) {
        showLegend = show;
    }

    /** Read here as: show the labels. */
    public void g(boolean show) {
        showLabels = show;
    }

    /** Read here as: show the axes. */
    public void h(boolean show) {
        showAxes = show;
    }

    /** Read here as: grid lines at the x axis' number labels. */
    public void d(boolean show) {
        showGridX = show;
    }

    /** Read here as: grid lines at the y axis' number labels. */
    public void f(boolean show) {
        showGridY = show;
    }

    /** Read here as: grid lines at the text labels. */
    public void e(boolean show) {
        showTextLabelGrid = show;
    }

    /** Sets how many number labels the x axis shows; 0 shows none. */
    public void o(int count) {
        xLabels = count;
    }

    /** Sets how many number labels the y axis shows; 0 shows none. */
    public void q(int count) {
        yLabels = count;
    }

    /** Sets the space between bars, as a share of a bar's width. */
    public void e(double spacing) {
        barSpacing = spacing;
    }

    /** Adds a text label on the x axis at value x. */
    public void a(double x, String text) {
        xTextLabels.put(x, text);
    }

    /** Adds a text label on the y axis at value y. */
    public void b(double y, String text) {
        yTextLabels.put(y, text);
    }

    /** Sets the alignment of the x axis' labels. */
    public void a(Paint.Align align) {
        xLabelsAlign = align;
    }

    /** Sets the alignment of the y axis' labels. */
    public void b(Paint.Align align) {
        yLabelsAlign = align;
    }

    /** Sets the renderer of the series at index. */
    public void a(int index, e renderer) {
        while (seriesRenderers.size() <= index) {
            seriesRenderers.add(null);
        }
        seriesRenderers.set(index, renderer);
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public int[] getMargins() {
        return margins;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public boolean isApplyMarginsColor() {
        return applyMarginsColor;
    }

    public boolean isPanEnabled() {
        return panX || panY;
    }

    public boolean isZoomEnabled() {
        return zoomX || zoomY;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    public boolean isShowTextLabelGrid() {
        return showTextLabelGrid;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public int getXLabels() {
        return xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }

    /** Returns the renderer of the series at index, or null when none was set. */
    public e getSeriesRenderer(int index) {
        return index < seriesRenderers.size() ? seriesRenderers.get(index) : null;
    }
}
