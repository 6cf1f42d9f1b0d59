/*
 * Holds one exchangeable item parsed from JSON: its name, image URL with width and height,
 * exchange unit and count, an exchange-right flag and a page URL.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeItem {
    private String mItemName;
    private String mItemImageURL;
    private int mItemImageWidth;
    private int mItemImageHeight;
    private int mExchangeUnit;
    private boolean mExchangeRight;
    private int mExchangeCount;
    private String mExchangeItemPageURL;
    /**
     * Call before any getter; until then strings are null, numbers 0 and the flag false. All eight
     * keys are required, and the first one that is missing or of the wrong type throws
     * JSONException, leaving the fields assigned before it set and those after it unchanged.
     */
    public void setup( JSONObject itemObject) throws JSONException
    {
        mItemName = itemObject.getString("ItemName");
        mItemImageURL = itemObject.getString("ItemImageURL");
        mItemImageWidth = itemObject.getInt("ItemImageWidth");
        mItemImageHeight = itemObject.getInt("ItemImageHeight");
        mExchangeUnit = itemObject.getInt("ExchangeUnit");
        mExchangeRight = itemObject.getBoolean("ExchangeRight");
        mExchangeCount = itemObject.getInt("ExchangeCount");
        mExchangeItemPageURL = itemObject.getString("ExchangeItemPageURL");
    }
    public String getItemName() {
        return mItemName;
    }
    public String getItemImageURL() {
        return mItemImageURL;
    }
    public int getItemImageWidth() {return mItemImageWidth;}
    public int getItemImageHeight() {return mItemImageHeight;}
    public int getExchangeUnit() {
        return mExchangeUnit;
    }
    public boolean isExchangeRight() {
        return mExchangeRight;
    }
    public int getExchangeCount() {
        return mExchangeCount;
    }
    public String getExchangeItemPageURL() {
        return mExchangeItemPageURL;
    }
}
