/*
 * Performs one HTTP GET per run on a pool thread. run calls connect, which opens the URL, copies
 * the request headers, reads the status, stores the response headers case-insensitively and, for
 * 200 or 206, wraps the body in a length-checking stream. run turns exceptions and an early close
 * into negative codes and always reports to the handler. close may come from another thread, hence
 * the volatile fields; reset clears them for a retry.
 */
package com.pelvitec.xiyousha.hezhitest.http;

import android.content.Context;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP GET of a Url carrying the request headers set on it.
 */
public class HttpConnection implements DownloadRequest {
    /**
     * Thirty seconds for connecting and for each read; an expired one raises
     * SocketTimeoutException, which becomes -4.
     */
    private static final int TIMEOUT = 30000;

    private final Url url;
    private final Headers requestHeaders = new Headers();
    private ResponseHandler handler;
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private volatile Map responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    private volatile int responseCode;
    private volatile InputStream input;
    private volatile Exception exception;

    public HttpConnection(Context context, Url url) {
        this.url = url;
    }

    @Override
    public void run() {
        // Starts at -2 so that a request closed before running reports closed without opening a
        // socket.
        int code = -2;
        try {
            if (!closed) {
                code = connect();
            }
        } catch (SocketTimeoutException e) {
            exception = e;
            code = -4;
        } catch (Exception e) {
            exception = e;
            code = -3;
        }
        // A close during connect can still leave -3, -4 or even 200 here; this check turns any of
        // them into -2 and disconnects again in case connection was assigned after close had read
        // it.
        if (closed) {
            code = -2;
            close();
        }
        responseCode = code;
        // setResponseHandler must have been called before run, since handler is used unchecked.
        handler.onResponse(this, code);
    }

    private int connect() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Published before any blocking call so that a close from another thread can disconnect it
        // mid-connect.
        connection = c;
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        int code = c.getResponseCode();
        // Built apart and swapped in whole, so readers see either the old map or the complete new
        // one; where a name repeats, getHeaderField gives its last value.
        Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for (String name : c.getHeaderFields().keySet()) {
            // The status line is listed under a null name.
            if (name != null) {
                headers.put(name, c.getHeaderField(name));
            }
        }
        responseHeaders = headers;
        // 206 is folded into 200, so whether the body is partial must be read from the headers,
        // such as Content-Range.
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
            // getContentLengthLong is -1 when no length is sent, and the stream then never throws.
            input = new BodyStream(c.getInputStream(), c.getContentLengthLong());
            return HttpURLConnection.HTTP_OK;
        }
        return code;
    }

    @Override
    public void setResponseHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Map getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void close() {
        // Set before disconnecting so that run, checking it after connect, reports -2 even if
        // connection was not yet assigned here.
        closed = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public void reset() {
        // Clears every per-attempt field but keeps the handler and request headers, so the same
        // object can run again.
        closed = false;
        connection = null;
        responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        responseCode = 0;
        input = null;
        exception = null;
    }

    /**
     * Fails with an EOFException where the connection ends before Content-Length bytes came, which
     * HttpURLConnection would report as a normal end.
     */
    private static class BodyStream extends FilterInputStream {
        private long left;

        BodyStream(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = super.read(b, off, len);
            // Example: with Content-Length 100000 and 40000 bytes read, an early end throws,
            // naming the 60000 bytes still missing.
            if (count == -1 && left > 0) {
                throw new EOFException("The connection ended " + left + " bytes before the body did");
            }
            left -= count;
            return count;
        }
    }
}
