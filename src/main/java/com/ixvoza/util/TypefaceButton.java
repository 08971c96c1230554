/*
 * A Button that sets the font named in its XML attributes once, in its constructor.
 */
package com.ixvoza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefaceButton extends Button {

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceApplier.applyTypeface(this, context, attrs);
    }
}
