/*
 * Holds one row of the download table as public mutable fields, and names its columns in constants
 * that DownloadDao and DownloadDbHelper share. DownloadManager copies a DownloadTask into it for
 * every database write, and restored rows feed the DownloadTask constructor.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import com.pelvitec.xiyousha.hezhitest.Constants;

class DownloadInfo {
    /**
     * Used only by the schema: DownloadDao neither reads nor writes it.
     */
    public static final String COL_ID = Constants.DOWNLOAD_COLUMN_ID;
    public static final String COL_URL = Constants.DOWNLOAD_COLUMN_URL;
    public static final String COL_FILE = Constants.DOWNLOAD_COLUMN_FILE;
    public static final String COL_PROGRESS = Constants.DOWNLOAD_COLUMN_PROGRESS;
    public static final String COL_TOTAL = Constants.DOWNLOAD_COLUMN_TOTAL;
    public static final String COL_STATE = Constants.DOWNLOAD_COLUMN_STATE;
    public static final String COL_TAG = Constants.DOWNLOAD_COLUMN_TAG;
    public static final String COL_FILENAME = Constants.DOWNLOAD_COLUMN_FILE_NAME;
    public static final String COL_TYPE = Constants.DOWNLOAD_COLUMN_TYPE;
    public static final String COL_EXTRA = Constants.DOWNLOAD_COLUMN_EXTRA;

    public String url;
    public String file;
    public int progress;
    /**
     * -1 stands for an unknown total length, the same value DownloadTask keeps until a
     * Content-Range header arrives.
     */
    public int total = -1;
    /**
     * 4 marks a finished task and 5 a failed one. DownloadManager turns 1, 2 and 3 into 5 when it
     * reloads rows.
     */
    public int state;
    public String fileName;
    public String tag;
    public int type;
    public String extra;

    @Override
    public String toString() {
        // type is the one field left out.
        return "[" + url + " " + file + " " + state + " " + progress + " " + total + "  " + fileName + "  " + tag + " " + extra + "]";
    }

}
