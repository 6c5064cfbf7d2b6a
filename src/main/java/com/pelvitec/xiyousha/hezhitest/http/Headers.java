/*
 * Keeps request headers in insertion order with one value per name, since set is a plain map put.
 */
package com.pelvitec.xiyousha.hezhitest.http;

import java.util.LinkedHashMap;

/**
 * Request headers by name; setting a name again replaces its value.
 */
public class Headers extends LinkedHashMap<String, String> {
    public void set(String name, String value) {
        put(name, value);
    }
}
