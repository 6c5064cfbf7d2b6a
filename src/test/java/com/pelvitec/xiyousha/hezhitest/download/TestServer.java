/*
 * Runs a JDK HttpServer whose one handler records each request's Range header, takes one drop from
 * the drops counter, and streams body from the asked start in 1024-byte chunks. Tests set the
 * volatile switches and read ranges from their own thread while handler threads use them.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * A web server on 127.0.0.1 that serves random bytes at /file, honours "Range: bytes=N-" with a
 * 206, and can be told to ignore Range, to send slowly, to give a wrong Content-Range start, or to
 * drop the next connections mid-body. Any other path is a 404.
 */
class TestServer {
    final byte[] body;
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    volatile boolean ignoreRange;
    volatile int rangeShift;
    volatile int delayMillis;
    volatile int drops;
    private final HttpServer server;

    TestServer(int port, int size) throws IOException {
        body = new byte[size];
        // Seeding Random with the size gives the same body on every run for that size.
        new Random(size).nextBytes(body);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        boolean drop;
        // Checking and decrementing together keeps two concurrent requests from both taking the
        // last drop.
        synchronized (this) {
            drop = drops > 0;
            if (drop) drops--;
        }
        if (!exchange.getRequestURI().getPath().equals("/file")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        boolean partial = range != null && !ignoreRange;
        if (partial) {
            // Parses only the form bytes=N-, dropping the prefix and the trailing dash:
            // bytes=30000- gives 30000.
            start = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            // rangeShift moves only the stated start, not the bytes sent: 1 with start 100 states
            // bytes 101-99999/100000.
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + (start + rangeShift) + "-" + (body.length - 1) + "/" + body.length);
        }
        // The length is what remains, e.g. 70000 from start 30000; an ignored Range sends all
        // 100000.
        exchange.sendResponseHeaders(partial ? 206 : 200, body.length - start);
        OutputStream out = exchange.getResponseBody();
        try {
            // A dropped response leaves the loop once i passes the midpoint of start and the end,
            // about 50000 bytes from 0, and skips the close below.
            for (int i = start; i < body.length && !(drop && i > (start + body.length) / 2); i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
                Thread.sleep(delayMillis);
            }
            exchange.close();
        } catch (InterruptedException | IOException e) {
            // A dropped or closed connection.
        }
    }
}
