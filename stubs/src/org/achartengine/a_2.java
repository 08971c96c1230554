/*
 * Stand-in for AChartEngine's ChartFactory (org.achartengine.ChartFactory) under the obfuscated
 * name the app's code uses, org.achartengine.a_2. No served artifact has these names.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.b.c;

/**
 * Builds chart views.
 */
public class a_2 {

    /**
     * Returns a view that draws each series of the dataset as its type says ("Bar" for bars, a
     * line otherwise), with the series renderer of the same index.
     */
    public static GraphicalView a(Context context, c dataset, org.achartengine.c.d renderer,
                                  String[] types) {
        return new GraphicalView(context, dataset, renderer, types);
    }
}
