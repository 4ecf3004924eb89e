package com.zallanix.imagecleaner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start under Robolectric, which stands in for the phone: puts the pictures of the
 * folder named by -Dpictures in the media store, starts the main activity and prints what the
 * feed shows. Not a test: run it with -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // listFiles gives null when the folder is missing, and the sort then throws; subfolders
        // are skipped.
        File[] pictures = new File(System.getProperty("pictures", "example/pictures")).listFiles(File::isFile);
        // Sorting by path makes the media store rows follow file names.
        Arrays.sort(pictures);
        AppDriver.scanIntoMediaStore(pictures);
        AppDriver app = AppDriver.start();

        print(app.view(R.id.progress));
        print(app.view(R.id.current));
    }

    /** Prints the text of each view that shows. */
    private static void print(View view) {
        // A view that is not visible or fully transparent is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        // Only text is printed; other leaf views such as images give nothing.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
