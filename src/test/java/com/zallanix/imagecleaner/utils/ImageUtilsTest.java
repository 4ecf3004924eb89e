/*
 * Checks that getKitKatGalleryImage gives an empty path when a downloads document id, here 1234,
 * has no colon.
 */
package com.zallanix.imagecleaner.utils;

import static org.junit.Assert.assertEquals;

import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Test
    public void documentIdWithoutColonGivesAnEmptyPath() {
        assertEquals("", ImageUtils.getKitKatGalleryImage(RuntimeEnvironment.getApplication(),
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "1234")));
    }
}
