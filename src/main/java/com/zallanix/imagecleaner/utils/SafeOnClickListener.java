/*
 * Forwards a click to handleOnClick only if more than a second has passed since the last forwarded
 * one.
 */
package com.zallanix.imagecleaner.utils;

import android.view.View;

public abstract class SafeOnClickListener implements View.OnClickListener {
	private static final long TIME_BETWEEN_CLICKS = 1000;
	private long mLastClickTime;

	@Override
	public void onClick(View view) {
		if (System.currentTimeMillis() - mLastClickTime > TIME_BETWEEN_CLICKS) {
			mLastClickTime = System.currentTimeMillis();
			handleOnClick(view);
		}
	}

	public abstract void handleOnClick(View view);
}
