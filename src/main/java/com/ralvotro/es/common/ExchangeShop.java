/*
 * Holds one branch that offers exchange items: its name, image URL with width and height, address,
 * and the list of ExchangeItem objects built from the ItemList array of the same JSON object.
 */
package com.ralvotro.es.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeShop {
    private String mBranchName;
    private String mBranchImageUrl;
    private int mBranchImageWidth;
    private int mBranchImageHeight;
    private String mBranchAddress;
    private ArrayList<ExchangeItem> mExchangeItems;

    /**
     * Each call starts a fresh item list, replacing any earlier one. All six keys are required; an
     * ItemList element that is not an object, or whose item setup throws, raises JSONException and
     * leaves the list partly filled.
     */
    public void setup( JSONObject fileSrcObject) throws JSONException
    {
        mBranchName = fileSrcObject.getString("BranchName");
        mBranchImageUrl = fileSrcObject.getString("BranchImageURL");
        mBranchImageWidth = fileSrcObject.getInt("BranchImageWidth");
        mBranchImageHeight = fileSrcObject.getInt("BranchImageHeight");
        mBranchAddress = fileSrcObject.getString("BranchAddress");
        mExchangeItems = new ArrayList<>();
        JSONArray array = fileSrcObject.getJSONArray("ItemList");
        for (int index = 0; index < array.length(); ++index) {
            JSONObject object = array.getJSONObject(index);
            ExchangeItem exchangeItem = new ExchangeItem();
            exchangeItem.setup(object);
            mExchangeItems.add(exchangeItem);
        }
    }
    public String getBranchName() {
        return mBranchName;
    }
    public String getBranchImageUrl() {
        return mBranchImageUrl;
    }
    public int getBranchImageWidth() {return mBranchImageWidth;}
    public int getBranchImageHeight() {return mBranchImageHeight;}
    public String getBranchAddress() {
        return mBranchAddress;
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this shop; it is null
     * until setup runs.
     */
    public ArrayList<ExchangeItem> getExchangeItems() {return mExchangeItems;}
}
