/*
 * Creates the download table on first open and rebuilds it empty whenever the schema version
 * changes.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DownloadDbHelper extends SQLiteOpenHelper {

    DownloadDbHelper(Context context) {
        // Raising version 3 makes existing installs run onUpgrade, which discards every saved
        // task.
        super(context, DownloadDao.DATABASE_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
        String sql = "CREATE TABLE " + DownloadDao.TABLE_NAME + " ("
                + DownloadInfo.COL_ID + " INTEGER PRIMARY KEY,"
                + DownloadInfo.COL_URL + " TEXT,"
                + DownloadInfo.COL_FILE + " TEXT,"
                + DownloadInfo.COL_PROGRESS + " INTEGER,"
                + DownloadInfo.COL_TOTAL + " INTEGER,"
                + DownloadInfo.COL_STATE + " INTEGER,"
                + DownloadInfo.COL_FILENAME + " TEXT,"
                + DownloadInfo.COL_TAG + " TEXT,"
                + DownloadInfo.COL_TYPE + " INTEGER, "
                + DownloadInfo.COL_EXTRA + " TEXT );";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old rows are dropped, not migrated, before onCreate builds the new table.
        db.execSQL("DROP TABLE IF EXISTS " + DownloadDao.TABLE_NAME);
        onCreate(db);
    }

}
