/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer.XYSeriesRenderer, with
 * its FillOutsideLine and FillOutsideLine.Type) under the obfuscated names the app's code uses:
 * org.achartengine.c.e, e.a and e.a.a_2. No served artifact has these names.
 */
package org.achartengine.c;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * How one series is drawn: its colour, line width and the areas filled beside its values.
 */
public class e {
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private final List<a> fills = new ArrayList<a>();

    /**
     * Sets the series colour.
     */
    public void a(int color) {
        this.color = color;
    }

    /**
     * Sets the line width in pixels.
     */
    public void a(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Adds an area to fill beside the values.
     */
    public void a(a fill) {
        fills.add(fill);
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public List<a> getFills() {
        return fills;
    }

    /**
     * An area filled between the values and the chart's edge, below or above them.
     */
    public static class a {
        /**
         * Where the area lies: below the values, down to the base line, or above them.
         */
        public enum a_2 {
            BELOW,
            ABOVE
        }

        private final a_2 type;
        private int color = Color.argb(125, 0, 0, 200);

        public a(a_2 type) {
            this.type = type;
        }

        /**
         * Sets the fill colour.
         */
        public void a(int color) {
            this.color = color;
        }

        public a_2 getType() {
            return type;
        }

        public int getColor() {
            return color;
        }
    }
}
