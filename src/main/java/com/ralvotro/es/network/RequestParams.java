/*
 * Collects request parameters in insertion order and writes them as URL-encoded key=value pairs
 * joined by '&'. For example, put("a", "x y") then put("b", 2) gives "a=x+y&b=2".
 */
package com.ralvotro.es.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * APIのリクエストパラメータ。toStringがURLエンコード済みの "k=v&..." を返す（クエリ・POST本文兼用）
 */
public class RequestParams {
    /**
     * Keeps the order of each key's first put. Putting a key again replaces its value in place.
     */
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    /** A null value is not sent. */
    public void put(String key, String value) {
        if (value != null) {
            mParams.put(key, value);
        }
    }

    /**
     * The int is stored as its decimal string, so put("n", -5) sends "n=-5".
     */
    public void put(String key, int value) {
        mParams.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // An '&' goes before every pair except the first, so no parameters give an empty
                // string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset Java requires on every platform, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
