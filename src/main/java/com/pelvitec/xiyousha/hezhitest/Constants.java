/*
 * Defines the names of the downloads database, its table and its columns, and the texts of two
 * download failures: a resumed body that does not line up with the saved bytes, and a server
 * without range support.
 */
package com.pelvitec.xiyousha.hezhitest;

/**
 * Names shared by the download table and the messages of download failures.
 */
public class Constants {
    /**
     * The name of both the database and its table.
     */
    public static final String DOWNLOAD_TABLE = "downloads";
    public static final String DOWNLOAD_COLUMN_ID = "_id";
    public static final String DOWNLOAD_COLUMN_URL = "url";
    public static final String DOWNLOAD_COLUMN_FILE = "file";
    public static final String DOWNLOAD_COLUMN_PROGRESS = "progress";
    public static final String DOWNLOAD_COLUMN_TOTAL = "total";
    public static final String DOWNLOAD_COLUMN_STATE = "state";
    public static final String DOWNLOAD_COLUMN_TAG = "tag";
    public static final String DOWNLOAD_COLUMN_FILE_NAME = "file_name";
    public static final String DOWNLOAD_COLUMN_TYPE = "type";
    public static final String DOWNLOAD_COLUMN_EXTRA = "extra";

    /**
     * The text says the answer's Content-Range start differs from the temp file's length, so
     * appending that body would misplace its bytes.
     */
    public static final String RANGE_MISMATCH = "Content-Range does not start at the end of the temp file";
    public static final String RANGE_NOT_SUPPORTED = "The server does not support ranges";
}
