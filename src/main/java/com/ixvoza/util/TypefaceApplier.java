/*
 * Reads a font name from the TypefaceTextView attributes and sets the matching font from the
 * assets on a TextView. The load goes through TypefaceCache, with an uncached direct load as
 * fallback.
 */
package com.ixvoza.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceApplier
{
	public static void applyTypeface(TextView textView, Context context, AttributeSet attrs)
	{
		TypedArray t = context.getTheme().obtainStyledAttributes(
				attrs,
				com.ixvoza.resources.R.styleable.TypefaceTextView,
				0, 0);
		try
		{
			String name = t.getString(0);
			// Nothing is applied in the layout editor preview or when the attribute is missing or
			// empty.
			if (textView.isInEditMode() || TextUtils.isEmpty(name))
				return;
			// A name of Roboto becomes fonts/Roboto.ttf.
			name = String.format("fonts/%s.ttf", name);

			Typeface typeface = TypefaceCache.loadTypeface(name, context);
			if (typeface == null)
			{
				// If the cache could not load the font, it is tried once more directly, and an
				// exception from this load reaches the caller.
				typeface = Typeface.createFromAsset(context.getAssets(), name);
			}
			textView.setTypeface(typeface);

			textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
		finally
		{
			// Runs on the early return as well.
			t.recycle();
		}
	}
}
