// Stand-in for Appnext's ad SDK, which no registry serves: one ad's title, text and image address.
package com.appnext.appnextsdk.API;

public class AppnextAd {
    private final String mTitle, mDescription, mImageURL;

    public AppnextAd(String title, String description, String imageURL) {
        mTitle = title;
        mDescription = description;
        mImageURL = imageURL;
    }

    public String getAdTitle() {
        return mTitle;
    }

    public String getAdDescription() {
        return mDescription;
    }

    public String getImageURL() {
        return mImageURL;
    }
}
