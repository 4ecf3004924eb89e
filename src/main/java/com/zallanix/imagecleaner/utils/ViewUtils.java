/*
 * Static helpers that read the display metrics from a context's resources, or reach the input
 * method service through a view.
 */
package com.zallanix.imagecleaner.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {
	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int dipToPixels(Context context, int dip) {
		// The cast truncates toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is found by the view's window token, so the view must belong to the window
		// that shows the keyboard.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
