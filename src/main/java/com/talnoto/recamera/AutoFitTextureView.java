/*
 * Measures a TextureView to the largest box of a set width-to-height ratio that fits the space
 * offered, or to the full offered size while either ratio field is 0.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            int curWidth = 0, curHeight = 0;
            // Compares the offered width with the width the ratio needs at full height, using
            // integer division. For example, 1080x1920 offered at 4:3 needs 2560 wide, so the
            // width limits and the result is 1080x810.
            if (width < height * ratioWidth / ratioHeight) {
                curHeight = ratioHeight * width / ratioWidth;
                curWidth = width;
            } else {
                curWidth = ratioWidth * height / ratioHeight;
                curHeight = height;
            }
            setMeasuredDimension(curWidth, curHeight);
        }
    }
}
