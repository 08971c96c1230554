package com.ixvoza.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * The custom span, to use instead of {@link TypefaceSpan}, which takes the typeface name and application context as parameters.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    /**
     * Loaded once in the constructor and reused for every draw and measure pass.
     */
    private final Typeface typeface;

    /**
     * Initializes a new instance of the {@code CustomTypefaceSpan} class.
     *
     * @param family The compatible family name, passed as 1st argument to the base constructor
     * @param name The custom font name
     * @param context The application context, used to load assets
     */
    public CustomTypefaceSpan(String family, String name, Context context) {
        super(family);
        // Builds the path as fonts/<name>.ttf, the same form TypefaceApplier uses, so both share
        // cache entries.
        this.typeface = TypefaceCache.loadTypeface(String.format("fonts/%s.ttf", name), context);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        CustomTypefaceSpan.applyStyle(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        CustomTypefaceSpan.applyStyle(paint, this.typeface);
    }

    /**
     * Applies bold and/or italic styles to the specified paint.
     *
     * @param p The paint to apply styles to
     * @param tf The typeface, it's style will be used
     */
    private static void applyStyle(Paint p, Typeface tf) {
        // Read the paint's current style before it is replaced below, since it decides what must
        // be faked.
        Typeface oldTypeface = p.getTypeface();
        int oldStyle = oldTypeface == null
                ? Typeface.NORMAL
                : oldTypeface.getStyle();
        // Styles the old typeface had that the new one lacks. Example: old BOLD_ITALIC (3) and new
        // BOLD (1) give 3 & ~1 = 2, so only italic is faked by skewing.
        int newStyle = oldStyle & ~tf.getStyle();
        if ((newStyle & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }
        if ((newStyle & Typeface.ITALIC) != 0) {
            p.setTextSkewX(-0.25f);
        }

        // Set last, because reading the style after this would return the new typeface's style.
        p.setTypeface(tf);
    }
}
