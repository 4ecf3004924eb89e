/*
 * Draws a looping animation of two dark squares, each half the view's width and height, on a light
 * grey background, and redraws itself every frame. A three-state machine advances on elapsed wall
 * time. State 0 holds one square centred and one below; then a 0.5 s move slides the first off to
 * one side while the second rises to the centre, alternating right and left.
 */
package com.zallanix.imagecleaner.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingProgress extends ImageView {
    private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mStateCounter;
    private int mAnimState;
    private int mMoveDir;
    private PointF mP1, mP2;
    private long mLastDrawTime;

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setColor(0xFF666666);
        mP1 = new PointF(0, 0);
        mP2 = new PointF(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFDDDDDD);

        // On the first frame the elapsed time is taken as zero rather than the time since the
        // epoch.
        if (0 == mLastDrawTime)
            mLastDrawTime = System.currentTimeMillis();

        long now = System.currentTimeMillis();
        float delta = (now - mLastDrawTime) / 1000f;
        mLastDrawTime = now;

        mStateCounter += delta;

        switch (mAnimState) {
            case 0:
                // Positions are reset on every pause, so movement errors never carry over from one
                // cycle to the next.
                mP1.x = getWidth() / 2;
                mP1.y = getHeight() / 2;
                mP2.x = mP1.x;
                mP2.y = getHeight() + getHeight() / 2;

                if (mStateCounter > 0.3f) {
                    mStateCounter = 0f;
                    // mMoveDir toggles between 0 and 1, so moves alternate right (state 1) and
                    // left (state 2).
                    mAnimState = 0 == mMoveDir ? 1 : 2;
                    mMoveDir = (mMoveDir + 1) % 2;
                }
                break;

            case 1:
                // At twice the width per second for about 0.5 s, the square travels about one
                // width, from the centre to 1.5 widths. Meanwhile the other square rises about one
                // height into the centre.
                mP1.x += delta * 2f * getWidth();
                mP2.y -= delta * 2f * getHeight();

                if (mStateCounter > 0.5f) {
                    mStateCounter = 0;
                    mAnimState = 0;
                }
                break;

            case 2:
                mP1.x -= delta * 2f * getWidth();
                mP2.y -= delta * 2f * getHeight();

                if (mStateCounter > 0.5f) {
                    mStateCounter = 0;
                    mAnimState = 0;
                }
                break;
        }

        mPaint.setColor(0xFF666666);
        float x = mP1.x - getWidth() / 4;
        float y = mP1.y - getHeight() / 4;
        canvas.drawRect(x, y, x + getWidth() / 2, y + getHeight() / 2, mPaint);

        x = mP2.x - getWidth() / 4;
        y = mP2.y - getHeight() / 4;
        canvas.drawRect(x, y, x + getWidth() / 2, y + getHeight() / 2, mPaint);

        // Requests another frame at once, which keeps the animation running while the view is
        // drawn.
        invalidate();
    }
}
