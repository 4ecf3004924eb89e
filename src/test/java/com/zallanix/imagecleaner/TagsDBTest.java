/*
 * Checks TagsDB on rows added one batch at a time: unseen against kept, newest-first order,
 * whole-tag matching, tag listing and removal.
 */
package com.zallanix.imagecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallanix.imagecleaner.db.TagsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TagsDBTest {
    private final TagsDB db = ((App) RuntimeEnvironment.getApplication()).getTagsDB();

    /**
     * Each call runs a whole batch of one row, so the queue is empty again once it returns, as the
     * first test checks.
     */
    private void add(long id, String file, long date) {
        db.startBatchInsert();
        db.addToBatchInsert(id, file, date);
        db.executeBatchInsert();
    }

    @Test
    public void keptFilesAreNoLongerUnseenAndFilterByWholeTag() {
        add(1, "/a", 10);
        add(2, "/b", 20);
        add(3, "/c", 30);
        assertFalse(db.hasBatchItems());
        db.update("/a", "");
        db.update("/b", "sea;summer");

        // An empty tags string already counts as kept, so only /c, still NULL, is unseen.
        assertEquals(Collections.singletonList("/c"), db.getUnseenFiles());
        // Kept files come newest first: /b dated 20 before /a dated 10.
        assertEquals(Arrays.asList("/b", "/a"), db.getFiles(null));
        assertEquals(Collections.singletonList("/b"), db.getFiles("summer"));
        // The tag is matched between semicolons, so ;sum; is not found in ;sea;summer;.
        assertEquals(Collections.emptyList(), db.getFiles("sum"));
    }

    @Test
    public void getTagsListsEachTagOnce() {
        add(1, "/a", 10);
        add(2, "/b", 20);
        db.update("/a", "sea;sun");
        db.update("/b", "sun");

        // sun appears in both rows but is listed once, after sea, in the order first met.
        assertEquals(Arrays.asList("sea", "sun"), db.getTags());
    }

    @Test
    public void removeReturnsTheMediaStoreId() {
        add(7, "/a", 10);

        assertEquals(7, db.remove("/a"));
        assertFalse(db.isExists("/a"));
        // A second remove finds no row and gives 0.
        assertEquals(0, db.remove("/a"));
        assertTrue(db.getUnseenFiles().isEmpty());
    }
}
