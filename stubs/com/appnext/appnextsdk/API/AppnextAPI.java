// Stand-in for Appnext's ad SDK, which no registry serves. There is no ad service: loadAds reports
// an error unless a test's own call to setAdsForTest has handed it ads, and then delivers up to the
// requested count of them. Impressions and clicks are written to the log.
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppnextAPI {
    private static final String TAG = "AppnextAPI";

    private static List<AppnextAd> sTestAds;

    private AppnextAdListener mListener;

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public AppnextAPI(Context context, String placementId) {
    }

    public static void setAdsForTest(List<AppnextAd> ads) {
        sTestAds = ads;
    }

    public void setWillShowLoadingAnimation(boolean show) {
    }

    public void setAdListener(AppnextAdListener listener) {
        mListener = listener;
    }

    public void loadAds(AppnextAdRequest request) {
        if (sTestAds == null || sTestAds.isEmpty()) {
            mListener.onError("no ad service");
        } else {
            mListener.onAdsLoaded(new ArrayList<AppnextAd>(sTestAds.subList(0, Math.min(request.getCount(), sTestAds.size()))));
        }
    }

    public void adImpression(AppnextAd ad) {
        Log.i(TAG, "impression: " + ad.getAdTitle());
    }

    public void adClicked(AppnextAd ad) {
        Log.i(TAG, "click: " + ad.getAdTitle());
    }
}
