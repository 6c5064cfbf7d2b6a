/*
 * Stores download task rows in a SQLite table through DownloadDbHelper and converts between
 * DownloadInfo fields and table columns. Updates and deletes find rows by the pair of url and
 * file, not by the id column. Each method opens its own database handle and closes it before
 * returning, so no connection is held between calls. insert and update are synchronized on this
 * instance.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvitec.xiyousha.hezhitest.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * <br>Descrition:DownloadManager数据库访问层
 */
class DownloadDao {
    /**
     * The database file and the table both take their name from the same constant.
     */
    static final String DATABASE_NAME = Constants.DOWNLOAD_TABLE;
    static final String TABLE_NAME = Constants.DOWNLOAD_TABLE;
    /**
     * The helper opens the database lazily on each getReadableDatabase or getWritableDatabase
     * call, and creates or upgrades the schema then.
     */
    private DownloadDbHelper helper;

    public DownloadDao(Context context) {
        helper = new DownloadDbHelper(context);
    }

    /**
     * Returns a raw List of DownloadInfo, or an empty list when no row matches. Columns are looked
     * up by name, so the schema's column order does not matter. The id column is never read.
     */
    public List queryAll() {
        List result = new ArrayList();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Completed tasks (state 4) are skipped
        Cursor c = db.query(TABLE_NAME,
                null,
                "state!=?",
                new String[]{"4"},
                null,
                null,
                null);
        // Every matching row becomes a new DownloadInfo, in the order the query returns them.
        while (c.moveToNext()) {
            DownloadInfo t = new DownloadInfo();
            t.url = c.getString(c.getColumnIndex(DownloadInfo.COL_URL));
            t.file = c.getString(c.getColumnIndex(DownloadInfo.COL_FILE));
            t.progress = c.getInt(c.getColumnIndex(DownloadInfo.COL_PROGRESS));
            t.total = c.getInt(c.getColumnIndex(DownloadInfo.COL_TOTAL));
            t.state = c.getInt(c.getColumnIndex(DownloadInfo.COL_STATE));
            t.fileName = c.getString(c.getColumnIndex(DownloadInfo.COL_FILENAME));
            t.tag = c.getString(c.getColumnIndex(DownloadInfo.COL_TAG));
            t.type = c.getInt(c.getColumnIndex(DownloadInfo.COL_TYPE));
            t.extra = c.getString(c.getColumnIndex(DownloadInfo.COL_EXTRA));
            result.add(t);
        }
        // The cursor is closed before its database.
        c.close();
        db.close();
        return result;
    }

    /**
     * Every column except the id is written, and SQLite fills the INTEGER PRIMARY KEY itself. The
     * schema has no unique constraint, so inserting the same url and file twice leaves two rows,
     * and update and delete then act on both.
     */
    public synchronized void insert(DownloadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DownloadInfo.COL_URL, info.url);
        values.put(DownloadInfo.COL_FILE, info.file);
        values.put(DownloadInfo.COL_PROGRESS, info.progress);
        values.put(DownloadInfo.COL_TOTAL, info.total);
        values.put(DownloadInfo.COL_STATE, info.state);
        values.put(DownloadInfo.COL_FILENAME, info.fileName);
        values.put(DownloadInfo.COL_TAG, info.tag);
        values.put(DownloadInfo.COL_TYPE, info.type);
        values.put(DownloadInfo.COL_EXTRA, info.extra);

        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Removes every row whose url and file both equal the info's values.
     */
    public void delete(DownloadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, "url = ? and file = ?", new String[]{info.url, info.file});
        db.close();
    }

    /**
     * Rewrites all columns of the rows matching url and file. Because url and file are written
     * back with the same values, the key never moves. When no row matches, nothing is written and
     * no row is inserted.
     */
    public synchronized void update(DownloadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DownloadInfo.COL_URL, info.url);
        values.put(DownloadInfo.COL_FILE, info.file);
        values.put(DownloadInfo.COL_PROGRESS, info.progress);
        values.put(DownloadInfo.COL_TOTAL, info.total);
        values.put(DownloadInfo.COL_STATE, info.state);
        values.put(DownloadInfo.COL_FILENAME, info.fileName);
        values.put(DownloadInfo.COL_TAG, info.tag);
        values.put(DownloadInfo.COL_TYPE, info.type);
        values.put(DownloadInfo.COL_EXTRA, info.extra);
        db.update(TABLE_NAME, values, "url = ? and file = ?", new String[]{info.url, info.file});
        db.close();
    }
}
