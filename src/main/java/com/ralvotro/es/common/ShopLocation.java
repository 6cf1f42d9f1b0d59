/*
 * Holds one shop's id, name, address and numeric position read from a JSON object. The constructor
 * throws JSONException on the first missing or unconvertible key. getDouble also accepts
 * coordinates sent as numeric strings.
 */
package com.ralvotro.es.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopLocation {

    private int mShopId;
    private String mName;
    private String mAddress;
    private double mLatitude;
    private double mLongitude;

    public int getShopId() {
        return mShopId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public ShopLocation(JSONObject jsonObject) throws JSONException {
        mShopId = jsonObject.getInt("ShopId");
        mName = jsonObject.getString("Shop");
        mAddress = jsonObject.getString("Address");
        mLatitude = jsonObject.getDouble("Latitude");
        mLongitude = jsonObject.getDouble("Longitude");
    }
}
