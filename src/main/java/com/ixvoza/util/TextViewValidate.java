package com.ixvoza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewValidate extends TextView {

	public TextViewValidate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextViewValidate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TextViewValidate(Context context) {
		super(context);
	}	
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Every text assignment, including text from XML, is localized before display. Null
		// clears the text, as in a plain TextView.
		String localizedStr = text == null ? null : ActivityNavigator.localize(text.toString(), this.getContext());
		super.setText(localizedStr, type);
	}
}
