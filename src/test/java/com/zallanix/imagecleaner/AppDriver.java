package com.zallanix.imagecleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.zallanix.imagecleaner.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.media.MediaStoreProvider;

/**
 * Starts the app as the phone would, on pictures in a folder, and drives its screen.
 */
public class AppDriver {
    public final MainActivity activity;

    private AppDriver(MainActivity activity) {
        this.activity = activity;
    }

    /** Writes count small PNG pictures into dir and returns them. */
    public static File[] writePictures(File dir, int count) throws IOException {
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(dir, "pic" + i + ".png");
            // An all-black 40x30 image; only a decodable PNG file is needed.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", files[i]);
        }
        return files;
    }

    /** Registers the media store stand-in and adds a row for each picture, as the media scanner would. */
    public static void scanIntoMediaStore(File[] pictures) {
        // "media" is the media store's authority, so EXTERNAL_CONTENT_URI reaches
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (File picture : pictures) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
            // Date taken is the file's modification time, which orders the feed and sets
            // last_read_image.
            values.put(MediaStore.Images.Media.DATE_TAKEN, picture.lastModified());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** Starts the main activity and waits until the feed shows. */
    public static AppDriver start() {
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
        app.waitFor(() -> app.view(R.id.content).getVisibility() == View.VISIBLE);
        return app;
    }

    public <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    public <T extends View> T cardView(int id) {
        return view(R.id.current).findViewById(id);
    }

    /** Runs the main thread, giving worker threads real time, until the condition holds (10 s at most). */
    public void waitFor(BooleanSupplier condition) {
        // 400 passes of 25 ms real sleep give the 10 s; each pass also moves the main looper's
        // clock on by 100 ms.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets animations and posted work finish. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drags the top card by the given share of its width and lets go. */
    public void swipe(float share) {
        View card = view(R.id.current);
        // The card is grabbed at its middle, a third down.
        float x = card.getWidth() / 2f, y = card.getHeight() / 3f;
        float dx = share * card.getWidth();
        touch(card, MotionEvent.ACTION_DOWN, x, y);
        // One move halfway, then release at the full distance: share 0.5 on a 400 px card goes
        // 200, 300, 400.
        touch(card, MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touch(card, MotionEvent.ACTION_UP, x + dx, y);
        settle();
    }

    private static void touch(View card, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        card.dispatchTouchEvent(event);
        // The card must not hold on to the event, as recycle returns it to the pool.
        event.recycle();
    }

    /** Taps a view, which a user can do only while it shows. */
    public void click(View view) {
        // Settling first lets a pending animation finish before visibility is judged.
        settle();
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + view);
        }
        view.performClick();
        settle();
    }
}
