/*
 * A horizontal bar that fills the left part of a light grey background in dark grey, in proportion
 * to a progress fraction from 0 to 1.
 */
package com.zallanix.imagecleaner.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CleanProgress extends LinearLayout {
    private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;

    public CleanProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setColor(0xFF666666);
    }

    public void setProgress(float progress) {
        mProgress=progress;
        if (1f<mProgress)
            mProgress=0f;
        else if (0f>mProgress)
            mProgress=0f;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFAAAAAA);

        // Fill width is getWidth() * mProgress, so 0.25 on a 400 px view spans 0 to 100 px.
        canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);

        super.onDraw(canvas);
    }
}
