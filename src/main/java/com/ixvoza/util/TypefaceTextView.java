/*
 * A TextView that sets the font named in its XML attributes once, in its constructor.
 */
package com.ixvoza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceApplier.applyTypeface(this, context, attrs);
    }
}
