/*
 * Holds a title and URL read from the ListTitle and ListUrl keys of a JSON object. The constructor
 * throws JSONException if either key is missing.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

public class WebInfo {
    private static final String TAG = "WebInfo";

    private String mTitle; // タイトル
    private String mUrl; // URL

    public WebInfo(JSONObject jsonObject) throws JSONException {
        mTitle = jsonObject.getString("ListTitle");
        mUrl = jsonObject.getString("ListUrl");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
