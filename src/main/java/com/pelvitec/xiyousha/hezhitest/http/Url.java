/*
 * Wraps a request address as given; toString returns it unchanged, and HttpConnection parses it
 * with java.net.URL on each run.
 */
package com.pelvitec.xiyousha.hezhitest.http;

/**
 * The address of a request. It is parsed when the request runs, so a malformed one fails that
 * attempt.
 */
public class Url {
    private final String address;

    public Url(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }
}
