package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size shrinks until its text fits its width and height. textBestSize holds that
 * size in pixels once the view is laid out, so that other views can be given the same size.
 */
public class AutoResizeTextView extends TextView {

    public int textBestSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBestSize = (int) getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0 || getText().length() == 0) return;
        Paint paint = new Paint(getPaint());
        int size = (int) getTextSize();
        paint.setTextSize(size);
        while (size > 1 && (paint.measureText(getText().toString()) > width
                || paint.getFontSpacing() > height)) {
            paint.setTextSize(--size);
        }
        if (size != textBestSize || size != (int) getTextSize()) {
            textBestSize = size;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
