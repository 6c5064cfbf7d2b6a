/*
 * Defines a runnable download. Set a handler and the request headers before it runs on a pool,
 * then read its code, headers, body stream or exception once the handler is called; close aborts
 * it, and reset readies it for another run.
 */
package com.pelvitec.xiyousha.hezhitest.http;

import java.io.InputStream;
import java.util.Map;

/**
 * A request that a ConnectionPool runs off the caller's thread. Running it hands its result code
 * to its ResponseHandler.
 */
public interface DownloadRequest extends Runnable {
    void setResponseHandler(ResponseHandler handler);

    Headers getRequestHeaders();

    /**
     * The last response's headers, matched whatever the case of the name; each value is a String.
     */
    Map getResponseHeaders();

    /**
     * The last result passed to the handler, or 0 before the request has run.
     */
    int getResponseCode();

    InputStream getInputStream();

    /**
     * The cause of a failed attempt (-3 or -4).
     */
    Exception getException();

    /**
     * Ends a live connection. A request closed before its answer reports -2.
     */
    void close();

    /**
     * Forgets the last result, so that the request can run again.
     */
    void reset();
}
