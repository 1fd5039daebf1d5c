/*
 * Defines the SQLite schema for queued downloads: column names live in the nested BaseColumns
 * type, and the create and drop statements are built from them so the helper can create or rebuild
 * the single table.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

import android.provider.BaseColumns;

/**
 * Database configuration for download service
 */
public final class DownloadServiceDbContract {

    /**
     * The type fragments carry their own surrounding spaces, so joining them with column names
     * gives valid SQL without extra separators.
     */
    private static final String TEXT_TYPE = " TEXT ";
    private static final String LONG_TYPE = " INTEGER ";
    /**
     * Timestamps are stored as INTEGER; the created column holds milliseconds since the epoch, as
     * written by the helper's addTask.
     */
    private static final String DATE_TYPE = LONG_TYPE;
    private static final String PRIMARY_KEY = " PRIMARY KEY ";
    private static final String NOT_NULL = " NOT NULL ";
    private static final String COMMA_SEP = ",";
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DownloadEntry.TABLE_NAME + " (" +
                    DownloadEntry._ID + LONG_TYPE + PRIMARY_KEY + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_KEY + TEXT_TYPE + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_URL + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_DEST_PATH + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_MD5 + TEXT_TYPE + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_SIZE + LONG_TYPE + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_RETRIES + LONG_TYPE + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_GENERATE_TOKEN + LONG_TYPE + COMMA_SEP +
                    DownloadEntry.COLUMN_NAME_CREATED + DATE_TYPE + NOT_NULL +
                    " )";
    /**
     * Used on schema upgrade; IF EXISTS keeps it from failing when the table was never created.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DownloadEntry.TABLE_NAME;

    /**
     * Inheriting BaseColumns supplies _ID, which becomes the INTEGER PRIMARY KEY row id.
     */
    public static abstract class DownloadEntry implements BaseColumns {
        public static final String TABLE_NAME = "downloadEntry";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_DEST_PATH = "destPath";
        public static final String COLUMN_NAME_MD5 = "md5";
        public static final String COLUMN_NAME_SIZE = "size";
        public static final String COLUMN_NAME_RETRIES = "retriesCount";
        public static final String COLUMN_NAME_GENERATE_TOKEN = "generateToken";
        public static final String COLUMN_NAME_CREATED = "created";
    }
}
