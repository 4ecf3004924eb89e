/*
 * Item-click counterpart: passes adapter, view, position and id to handleOnClick only when over
 * 1000 ms separates it from the last forwarded click; quicker clicks are ignored.
 */
package com.zallanix.imagecleaner.utils;

import android.view.View;
import android.widget.AdapterView;

public abstract class SafeOnItemClickListener implements AdapterView.OnItemClickListener {
	private static final long TIME_BETWEEN_CLICKS = 1000;
	private long mLastClickTime;

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id){
		if (System.currentTimeMillis() - mLastClickTime > TIME_BETWEEN_CLICKS) {
			mLastClickTime = System.currentTimeMillis();
			handleOnClick(a, v, position, id);
		}		
	}
	public abstract void handleOnClick(AdapterView<?> a, View v, int position, long id);
}
