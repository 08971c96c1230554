package com.ixvoza.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    /**
     * Keyed by asset path. Entries are never removed, so a font loaded once is kept for the rest
     * of the process.
     */
    private static Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * Attempts to load the typeface with the specified file name.
     *
     * @param name The typeface asset path
     * @param context The context to use to load asset file
     * @return The loaded typeface on success, {@code null} otherwise
     */
    public static Typeface loadTypeface(String name, Context context) {
        Typeface tf = cache.get(name);
        // Only a cache miss touches the assets.
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }

            catch (Exception e) {
                // Failures are not cached, so a later call with the same path tries loading again.
                return null;
            }
            cache.put(name, tf);
        }
        return tf;
    }
}
