/*
 * Sets up shared app state at process start. Pref is initialized first because the version check
 * and the first-run check both read and write it; then a main-thread Handler, a single TagsDB and
 * analytics are created. Other components reach the TagsDB, the Handler and an id-keyed object map
 * through this Application instance.
 */
package com.zallanix.imagecleaner;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.zallanix.imagecleaner.db.TagsDB;

import java.util.HashMap;

public class App extends Application {
    private TagsDB mTagsDB;

    private Handler mHandler;
    private HashMap<String, Object> mObjects = new HashMap<String, Object>();

    @Override
    public void onCreate() {
        super.onCreate();
        Pref.init(this);

        // Created inside onCreate, so it is bound to the main thread's looper and whatever it
        // posts runs on the UI thread.
        mHandler = new Handler();

        mTagsDB = new TagsDB(this);

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        setDefaultValuesForNewVersion();

        // The flag is written before onFirstTime runs, so later launches skip the first-run setup.
        if (!Pref.getPrefBoolean("handled_first_time")) {
            Pref.setPrefBoolean("handled_first_time", true);
            onFirstTime();
        }
    }

    public TagsDB getTagsDB() {
        return mTagsDB;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Object getObject(String id) {
        return mObjects.get(id);
    }

    /**
     * Returns the stored value and drops the entry, so a second call with the same id gets null.
     */
    public Object removeObject(String id) {
        Object retVal = getObject(id);
        clearObject(id);

        return retVal;
    }

    public void clearObject(String id) {
        mObjects.remove(id);
    }

    public void setObject(String id, Object obj) {
        mObjects.put(id, obj);
    }

    private void setDefaultValuesForNewVersion() {
        Logger.l("setDefaultValuesForNewVersion");
        int currVersion = -1;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            currVersion = pInfo.versionCode;
            Logger.l("currVersion=" + currVersion);
        } catch (Exception e) {
        }

        int savedVersion = Pref.getPrefInt("version_check");
        Logger.l("savedVersion=" + savedVersion);
        // Any mismatch between the saved and current version code triggers updateValues. The
        // current code is then saved, so the same version is not handled again.
        if (-1 == savedVersion || savedVersion != currVersion) {
            updateValues(savedVersion);
            Pref.setPrefInt("version_check", currVersion);
        }
    }

    private void updateValues(int savedVersion) {
    }

    private void onFirstTime() {
        Pref.setPrefLong("install_time", System.currentTimeMillis());
        Pref.setPrefBoolean("first_delete", true);
    }
}
