package com.zallanix.imagecleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * One row a picture: its media store id, file path, date taken and tags. Tags are NULL while the
 * picture has not been seen, "" once it is kept without tags, and "a;b" once it is tagged.
 */
public class TagsDB extends SQLiteOpenHelper {
    private static final String TABLE = "files";

    private ArrayList<ContentValues> mBatch = new ArrayList<ContentValues>();

    public TagsDB(Context context) {
        super(context, "tags.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Since file is the primary key, inserting a path already stored fails; insert then
        // returns -1 rather than throwing, so the rest of the batch still goes in.
        db.execSQL("CREATE TABLE " + TABLE + " (file TEXT PRIMARY KEY, image_id INTEGER, date INTEGER, tags TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<String> getUnseenFiles() {
        return queryFiles("tags IS NULL", null);
    }

    public void startBatchInsert() {
        mBatch = new ArrayList<ContentValues>();
    }

    public void addToBatchInsert(long id, String file, long date) {
        ContentValues values = new ContentValues();
        values.put("image_id", id);
        values.put("file", file);
        values.put("date", date);
        mBatch.add(values);
    }

    public boolean hasBatchItems() {
        return !mBatch.isEmpty();
    }

    /**
     * Inserts the queued rows in one transaction and empties the queue.
     */
    public void executeBatchInsert() {
        // The queue is swapped out before writing, so it is empty afterwards even if the
        // transaction throws and those rows are lost.
        ArrayList<ContentValues> batch = mBatch;
        mBatch = new ArrayList<ContentValues>();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : batch) {
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isExists(String file) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "file=?", new String[]{file}) > 0;
    }

    public void update(String file, String tags) {
        ContentValues values = new ContentValues();
        values.put("tags", tags);
        // A file with no row changes nothing.
        getWritableDatabase().update(TABLE, values, "file=?", new String[]{file});
    }

    /**
     * Each tag of all rows once, in the order first met.
     */
    public ArrayList<String> getTags() {
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        // NULL <> '' is not true, so unseen rows are excluded along with untagged kept ones and
        // split never gets null.
        for (String row : queryColumn("tags", "tags<>''", null, null)) {
            for (String tag : row.split(";")) {
                tags.add(tag);
            }
        }
        return new ArrayList<String>(tags);
    }

    /**
     * Deletes the file's row and returns its media store id, or 0 when there was no row.
     */
    public long remove(String file) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {file};
        long imageId = 0;
        // The id is read before the delete, since the row is gone after it.
        Cursor c = db.query(TABLE, new String[]{"image_id"}, "file=?", args, null, null, null);
        try {
            if (c.moveToFirst()) {
                imageId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        db.delete(TABLE, "file=?", args);
        return imageId;
    }

    /**
     * The kept files, newest first; with a tag, only those that carry it.
     */
    public ArrayList<String> getFiles(String tag) {
        if (tag == null) {
            // "" counts as kept, so untagged kept pictures are included.
            return queryFiles("tags IS NOT NULL", null);
        }
        // Both sides are fenced with ';' so only whole tags match: "sea;summer" becomes
        // ";sea;summer;", which holds ";summer;" but not ";sum;". NULL tags make the whole test
        // NULL, so unseen rows never match.
        return queryFiles("instr(';' || tags || ';', ?) > 0", new String[]{";" + tag + ";"});
    }

    private ArrayList<String> queryFiles(String selection, String[] args) {
        return queryColumn("file", selection, args, "date DESC");
    }

    private ArrayList<String> queryColumn(String column, String selection, String[] args, String orderBy) {
        ArrayList<String> values = new ArrayList<String>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{column}, selection, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }
}
