/*
 * Receives the single result of each run of a DownloadRequest; it runs on the pool thread, so work
 * needing another thread must be posted there.
 */
package com.pelvitec.xiyousha.hezhitest.http;

public interface ResponseHandler {
    /**
     * Called on the request's thread once it has a result: 200 for content (HTTP 200 or 206), -2
     * when the request was closed first, -3 when the connection failed, -4 when it timed out, or
     * any other HTTP status as the server sent it.
     */
    void onResponse(DownloadRequest request, int statusCode);
}
