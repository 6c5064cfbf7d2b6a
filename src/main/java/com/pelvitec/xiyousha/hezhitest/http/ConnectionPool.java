/*
 * Hands each download request to a cached thread pool, so requests run in parallel on new or
 * reused threads and execute returns at once.
 */
package com.pelvitec.xiyousha.hezhitest.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on background threads, each on its own until it is done.
 */
public class ConnectionPool {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void execute(DownloadRequest request) {
        executor.execute(request);
    }
}
