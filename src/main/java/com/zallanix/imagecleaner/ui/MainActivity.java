package com.zallanix.imagecleaner.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zallanix.imagecleaner.R;
import com.zallanix.imagecleaner.ui.fragments.FeedFragment;
import com.zallanix.imagecleaner.ui.fragments.GalleryFragment;

/**
 * Shows the feed; the action bar's gallery item lays the gallery over it until Back.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the feed itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new FeedFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.gallery).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The feed is hidden rather than replaced, so it keeps its cards for when Back returns.
        Fragment shown = getFragmentManager().findFragmentById(android.R.id.content);
        // Whatever is on top is hidden, so a second tap from the gallery lays another gallery over
        // it, each popped by one Back.
        getFragmentManager().beginTransaction()
                .hide(shown)
                .add(android.R.id.content, new GalleryFragment())
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Done here, not left to Activity, since not every host pops the fragment back stack on Back.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
