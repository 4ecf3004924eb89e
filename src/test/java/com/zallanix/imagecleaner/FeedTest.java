/*
 * Drives the feed from start to finish. Each test puts freshly written pictures in the media
 * store, starts the main activity and swipes or taps cards through AppDriver. It then checks the
 * screen, the tags database, the preference store and the files on disk. Right swipes keep a
 * picture and left swipes delete it, after a confirmation the first time.
 */
package com.zallanix.imagecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.zallanix.imagecleaner.db.TagsDB;
import com.zallanix.imagecleaner.ui.views.FlowLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ads are kept in a static list of the ad SDK class, so clearing it after each test keeps one
     * test's ads from reaching the next.
     */
    @After
    public void noAds() {
        AppnextAPI.setAdsForTest(null);
    }

    /**
     * Written by start in order; the keep and delete tests expect pictures[0] on top first.
     */
    private File[] pictures;

    /** Puts count pictures in the media store and starts the app past the welcome card. */
    private AppDriver start(int count) throws Exception {
        // Marking the welcome as seen beforehand makes the first card a picture instead of the
        // welcome card with its details.
        Pref.setPrefBoolean("seen_welcome", true);
        pictures = AppDriver.writePictures(folder.getRoot(), count);
        AppDriver.scanIntoMediaStore(pictures);
        return AppDriver.start();
    }

    private static TagsDB tagsDB() {
        // Reached through the application, so the assertions read the same database the running
        // app writes.
        return ((App) RuntimeEnvironment.getApplication()).getTagsDB();
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private static int mediaStoreRows() {
        // Counts every image row; the delete test polls it to learn when a deletion has reached
        // the media store.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Starts twice on the same three pictures. The first start adds three unseen rows, records the
     * date of pictures[2] as the last one read and still shows the preparing text. The second
     * start leaves three unseen rows and shows 100% loaded.
     */
    @Test
    public void scanStoresNewPicturesOnceAndShowsThem() throws Exception {
        AppDriver app = start(3);

        assertEquals(3, tagsDB().getUnseenFiles().size());
        assertEquals(pictures[2].lastModified(), Pref.getPrefLong("last_read_image"));
        assertEquals("0 of 3", text(app, R.id.pic_counter));
        assertEquals(app.activity.getString(R.string.preparing_images), text(app, R.id.loading_progress_text));

        AppDriver again = AppDriver.start();
        assertEquals("0 of 3", text(again, R.id.pic_counter));
        assertEquals("100%", text(again, R.id.loading_progress_text));
        assertEquals(3, tagsDB().getUnseenFiles().size());
    }

    /**
     * Without seen_welcome the first card shows its details. Tapping ok records the flag, hides
     * the details and puts a picture in the card's image.
     */
    @Test
    public void welcomeOkShowsTheFirstPicture() throws Exception {
        AppDriver.scanIntoMediaStore(AppDriver.writePictures(folder.getRoot(), 2));
        AppDriver app = AppDriver.start();

        app.click(app.cardView(R.id.ok));

        assertTrue(Pref.getPrefBoolean("seen_welcome"));
        assertEquals(View.GONE, app.cardView(R.id.details).getVisibility());
        assertNotNull(((ImageView) app.cardView(R.id.image)).getDrawable());
    }

    /**
     * A swipe right by half the card's width keeps pictures[0]: its row gets non-null tags,
     * keep_count becomes 1 and the counter advances. The wait covers the row being written after
     * the swipe settles.
     */
    @Test
    public void keepStoresThePictureAsKept() throws Exception {
        AppDriver app = start(3);

        app.swipe(0.5f);
        app.waitFor(() -> tagsDB().getFiles(null).size() == 1);

        assertEquals(Collections.singletonList(pictures[0].getPath()), tagsDB().getFiles(null));
        assertEquals(1, Pref.getPrefInt("keep_count"));
        assertEquals("1 of 3", text(app, R.id.pic_counter));
    }

    /**
     * The first left swipe turns the card to its back face to ask for confirmation, and no leaves
     * the file and slides the front back to 0. After yes, the file, its media store row (3 to 2)
     * and its tags row are gone, its length lands in delete_size and first_delete is cleared. So
     * the third swipe deletes pictures[1] without asking, and remove_count reaches 2.
     */
    @Test
    public void firstDeleteAsksThenLaterDeletesDoNot() throws Exception {
        AppDriver app = start(3);

        app.swipe(-0.5f);
        assertEquals(1f, app.cardView(R.id.back).getAlpha(), 0f);
        app.click(app.cardView(R.id.no));
        assertTrue(pictures[0].exists());
        assertEquals(0f, app.cardView(R.id.front).getTranslationX(), 0f);

        app.swipe(-0.5f);
        // Read before yes, since the file no longer exists afterwards.
        long size = pictures[0].length();
        app.click(app.cardView(R.id.yes));
        app.waitFor(() -> mediaStoreRows() == 2);
        assertFalse(pictures[0].exists());
        assertFalse(tagsDB().isExists(pictures[0].getPath()));
        assertEquals(size, Pref.getPrefLong("delete_size"));
        assertFalse(Pref.getPrefBoolean("first_delete"));

        app.swipe(-0.5f);
        app.waitFor(() -> !pictures[1].exists());
        assertEquals(2, Pref.getPrefInt("remove_count"));
    }

    /**
     * A drag of a fifth of the width springs back without handling the picture; half the width
     * then keeps it.
     */
    @Test
    public void shortSwipeLeavesThePictureOnTop() throws Exception {
        AppDriver app = start(3);

        app.swipe(0.2f);
        assertEquals(0f, app.cardView(R.id.front).getTranslationX(), 0f);
        assertEquals("0 of 3", text(app, R.id.pic_counter));

        app.swipe(0.5f);
        assertEquals(1, Pref.getPrefInt("keep_count"));
    }

    /**
     * Two handled of four gives 2 / 4 = 50%.
     */
    @Test
    public void progressCountsHandledPictures() throws Exception {
        AppDriver app = start(4);

        app.swipe(0.5f);
        app.swipe(0.5f);

        assertEquals("2 of 4", text(app, R.id.pic_counter));
        assertEquals("50%", text(app, R.id.pic_progress));
    }

    /**
     * With no pictures the progress view's whole parent is GONE, not only the bar.
     */
    @Test
    public void progressIsHiddenWithoutPictures() throws Exception {
        AppDriver app = start(0);

        assertEquals(View.GONE, ((View) app.view(R.id.progress).getParent()).getVisibility());
    }

    /**
     * Each entry is submitted with the Done action. Neither the empty one nor BEACH adds a chip,
     * and the done button takes the text left in the field. Afterwards the file carries sunset,
     * the suggestions hold both tags and the field is disabled. Tapping the first chip removes it,
     * yet after the keep the file is still found under beach.
     */
    @Test
    public void tagEditorStoresTagsAndSuggestsThem() throws Exception {
        AppDriver app = start(2);
        String file = pictures[0].getPath();

        app.click(app.cardView(R.id.add_tag));
        assertEquals(View.VISIBLE, app.view(R.id.edit_tags).getVisibility());
        AutoCompleteTextView edit = app.view(R.id.edit);
        for (String tag : new String[]{"beach", "", "BEACH"}) {
            edit.setText(tag);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        edit.setText("sunset");
        app.click(app.view(R.id.done));

        FlowLayout tags = app.view(R.id.tags);
        assertEquals(2, tags.getChildCount());
        assertEquals(Collections.singletonList(file), tagsDB().getFiles("sunset"));
        assertEquals(Arrays.asList("beach", "sunset"), tagsDB().getTags());
        assertEquals(2, edit.getAdapter().getCount());
        assertFalse(edit.isEnabled());

        tags.getChildAt(0).performClick();
        assertEquals(1, tags.getChildCount());

        app.swipe(0.5f);
        assertEquals(1, Pref.getPrefInt("keep_count"));
        assertEquals(Collections.singletonList(file), tagsDB().getFiles("beach"));
    }

    @Test
    public void shareCardOffersTheFreedSize() throws Exception {
        // 30 * 1024 * 1024 = 31457280 bytes, which the tip and the shared text both show as 30MB.
        Pref.setPrefLong("delete_size", 30L * 1024 * 1024);
        AppDriver app = start(6);

        // Six keeps bring up the tip card that offers to share the freed size.
        for (int i = 0; i < 6; i++) {
            app.swipe(0.5f);
        }
        assertTrue(text(app, R.id.tip_msg).contains("30MB"));

        app.click(app.cardView(R.id.ok));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("30MB"));
        // Once ok is tapped, the tip card is no longer on top.
        assertEquals(null, app.cardView(R.id.tip_msg));
    }

    @Test
    public void adCardShowsAtTheFifteenthPictureAndReportsClicks() throws Exception {
        // The ad's image is written to a separate folder that is never scanned, so it is not among
        // the fifteen pictures.
        File image = AppDriver.writePictures(folder.newFolder(), 1)[0];
        AppnextAPI.setAdsForTest(Collections.singletonList(new AppnextAd("Ad title", "Ad text", "file://" + image.getPath())));
        AppDriver app = start(15);

        for (int i = 0; i < 15; i++) {
            app.swipe(0.5f);
        }
        assertEquals("Ad title", text(app, R.id.ad_title));
        // The impression is logged when the ad card shows, before any tap, so it is the first log
        // under that tag and the click is the second.
        assertTrue(ShadowLog.getLogsForTag("AppnextAPI").get(0).msg.startsWith("impression"));

        // Tapping the title's parent reports the click, and the ad card is then gone.
        app.click((View) app.cardView(R.id.ad_title).getParent());
        assertTrue(ShadowLog.getLogsForTag("AppnextAPI").get(1).msg.startsWith("click"));
        assertEquals(null, app.cardView(R.id.ad_title));
    }

    /**
     * After the only picture is kept, the finish card shows. Its ok starts a view intent for
     * images and finishes the activity.
     */
    @Test
    public void finishCardOpensTheGallery() throws Exception {
        AppDriver app = start(1);

        app.swipe(0.5f);
        app.click(app.cardView(R.id.ok));

        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(app.activity.isFinishing());
    }

    /**
     * Four kept pictures in rows of three give two list rows: the first filled up to image_3, the
     * second holding only image_1.
     */
    @Test
    public void galleryShowsKeptPicturesInRowsOfThree() throws Exception {
        AppDriver app = start(4);
        for (int i = 0; i < 4; i++) {
            app.swipe(0.5f);
        }
        app.waitFor(() -> tagsDB().getFiles(null).size() == 4);

        Activity activity = app.activity;
        // The options menu is built and selected by direct calls; item 0 is the gallery entry that
        // MainActivity adds.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        app.settle();
        ListView list = app.view(R.id.list);
        app.waitFor(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.image_1)).getDrawable() != null);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.image_3)).getDrawable());

        // Back pops the gallery: the feed's content shows again and the list is no longer in the
        // view tree.
        activity.onBackPressed();
        app.settle();
        assertEquals(View.VISIBLE, app.view(R.id.content).getVisibility());
        assertEquals(null, app.view(R.id.list));
    }
}
