/*
 * One menu entry read from the design settings JSON; setup copies its type, title, image and URL,
 * and the getters return them unchanged.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * デザイン設定のメニュー1項目（メインメニュー・サイドメニュー・タブ）
 */
public class MenuDescription {
    private int mMenuType;
    private String mMenuTitle;
    private String mMenuImage;
    private String mMenuUrl;

    /**
     * MenuType is required; a missing title is "", a missing image or URL is null.
     */
    public void setup(JSONObject jsonObject) throws JSONException {
        // getInt throws JSONException when MenuType is missing or not a number; that happens
        // before any field is assigned, so the fields keep their earlier values.
        mMenuType = jsonObject.getInt("MenuType");
        mMenuTitle = jsonObject.optString("MenuTitle");
        mMenuImage = jsonObject.optString("MenuImage", null);
        mMenuUrl = jsonObject.optString("MenuUrl", null);
    }

    public int getMenuType() {
        return mMenuType;
    }
    public String getMenuTitle() {
        return mMenuTitle;
    }
    public String getMenuImage() {
        return mMenuImage;
    }
    public String getMenuUrl() {
        return mMenuUrl;
    }
}
