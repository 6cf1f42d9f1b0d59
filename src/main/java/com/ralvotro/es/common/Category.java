/*
 * Holds one category's id and name, read from the CategoryId and Category keys of a JSON object; a
 * missing key makes the constructor throw JSONException.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    private int mCategoryId;
    private String mCategory;

    public int getCategoryId()
    {
        return mCategoryId;
    }

    public String getCategory()
    {
        return mCategory;
    }

    public Category( JSONObject shopObject) throws JSONException
    {
        mCategoryId = shopObject.getInt("CategoryId");
        mCategory   = shopObject.getString("Category");
    }
}
