/*
 * Persists the download queue in SQLite using the schema in DownloadServiceDbContract. addTask
 * inserts tasks with a creation timestamp and zero retries; getFirstTask and getAllTasks read them
 * back oldest first; rows are matched by key for removal and by url for retry updates. Every
 * public method opens the database itself and closes it before returning, so callers hold no
 * connection between calls.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps DB operations
 */
public class DownloadServiceDbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "downloadSvc.db";
	/**
	 * Raising this number triggers onUpgrade, which discards all stored tasks.
	 */
	public static final int DATABASE_VERSION = 5;

	public DownloadServiceDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DownloadServiceDbContract.SQL_CREATE_ENTRIES);
    }

    /**
     * Drops and recreates the table instead of migrating it, so any pending downloads are lost
     * when the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DownloadServiceDbContract.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    public void addTask(DownloadTask task) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Creation time in epoch milliseconds sets the queue order used by getFirstTask and
        // getAllTasks.
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_CREATED, new Date().getTime());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_DEST_PATH, task.getDestPath());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_URL, task.getUrl());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_KEY, task.getDownloadKey());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_MD5, task.getMd5());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_SIZE, task.getSize());
        // The boolean is bound as 1 or 0, which convertCursorToDownloadTask reads back with a
        // greater-than-zero test.
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_GENERATE_TOKEN, task.isGenerateTooken());
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_RETRIES, 0);

        db.insert(DownloadServiceDbContract.DownloadEntry.TABLE_NAME, null, cv);
        db.close();
    }

    public DownloadTask getFirstTask() {
        DownloadTask ret = null;
        SQLiteDatabase db = getReadableDatabase();
        // With no selection and ascending order on the created column, the first row is the oldest
        // task; on an empty table the cursor is after the last row and the method returns null.
        Cursor c = db.query(DownloadServiceDbContract.DownloadEntry.TABLE_NAME, null, null, null, null, null, DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_CREATED);
        c.moveToFirst();

        if (!c.isAfterLast()) {
            ret = convertCursorToDownloadTask(c);
        }
        c.close();
        db.close();

        return ret;
    }

    public List<DownloadTask> getAllTasks() {
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DownloadServiceDbContract.DownloadEntry.TABLE_NAME, null, null, null, null, null, DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_CREATED);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            tasks.add(convertCursorToDownloadTask(c));
            c.moveToNext();
        }

        c.close();
        db.close();

        return tasks;
    }

    /**
     * Rebuilds a task from the current cursor row; errorId and state are not stored, so they come
     * back as 0 and null.
     */
    private DownloadTask convertCursorToDownloadTask(Cursor c) {
        return new DownloadTask(
                c.getString(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_KEY)),
                c.getString(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_URL)),
                c.getString(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_DEST_PATH)),
                c.getString(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_MD5)),
                c.getLong(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_SIZE)),
                0,
                null,
                c.getInt(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_RETRIES)),
                c.getInt(c.getColumnIndex(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_GENERATE_TOKEN)) > 0);
    }

    public void removeTask(DownloadTask task) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row whose key equals the task's key, so rows that share a key are removed
        // together.
        db.delete(DownloadServiceDbContract.DownloadEntry.TABLE_NAME, DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_KEY + " = ? ",
                new String[]{task.getDownloadKey()});

        db.close();
    }

    public void incrementRetriesCount(DownloadTask task) {
        // The new count comes from the in-memory task, not the stored row: a task holding 2
        // retries writes 3 whatever the database holds.
        updateRetriesCount(task.getUrl(), task.getRetriesCount() + 1);
    }

    public void resetRetriesCount(DownloadTask task) {
        updateRetriesCount(task.getUrl(), 0);
    }

    /**
     * Updates every row with the given url, so tasks that share a url share the count.
     */
    private void updateRetriesCount(String url, int count) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_RETRIES, count);

        db.update(DownloadServiceDbContract.DownloadEntry.TABLE_NAME, cv,
                DownloadServiceDbContract.DownloadEntry.COLUMN_NAME_URL + " = ? ", new String[]{url});
        db.close();
    }

    public boolean isDownloadingToDestFile(String destPath) {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even
        // when nothing matches.
        Cursor mCount = db.rawQuery("select count(*) from " + DownloadServiceDbContract.DownloadEntry.TABLE_NAME + " where destPath = ?", new String[]{destPath});
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        db.close();
        return count > 0;
    }

}
