// Stand-in for Flurry's analytics SDK, which no registry serves: it writes each event name to the
// log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, eventName);
    }
}
