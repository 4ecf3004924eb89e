/*
 * Checks the very first start: three pictures are put in the media store and the app starts with
 * no settings written. The test then expects the first-run flags, the install time and the version
 * check to be set.
 */
package com.zallanix.imagecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstStartShowsWelcomeThenThePictures() throws Exception {
        AppDriver.scanIntoMediaStore(AppDriver.writePictures(folder.getRoot(), 3));
        AppDriver app = AppDriver.start();

        assertTrue(Pref.getPrefBoolean("handled_first_time"));
        assertTrue(Pref.getPrefBoolean("first_delete"));
        assertTrue(Pref.getPrefLong("install_time") > 0);
        assertEquals(1, Pref.getPrefInt("version_check"));

        // Nothing has been swiped yet, so none of the three counts as handled, and the top card
        // still shows its details.
        assertEquals("0 of 3", ((TextView) app.view(R.id.pic_counter)).getText().toString());
        assertEquals(View.VISIBLE, app.cardView(R.id.details).getVisibility());
    }
}
