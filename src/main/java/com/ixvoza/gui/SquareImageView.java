package com.ixvoza.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view's height always equals its measured width.
 */
public class SquareImageView extends ImageView{

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width comes from super's measurement. The height spec is ignored.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
