// Stand-in for Appnext's ad SDK, which no registry serves: how many ads a request asks for.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    private int mCount = 1;

    public AppnextAdRequest setCount(int count) {
        mCount = count;
        return this;
    }

    public int getCount() {
        return mCount;
    }
}
