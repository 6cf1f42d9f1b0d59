/*
 * Receives a list of ShopLocation results through one callback.
 */
package com.ralvotro.es.fragments.common;

import com.ralvotro.es.common.ShopLocation;

import java.util.ArrayList;

public interface OnNearShopListCallback {
    void onNearShopList(ArrayList<ShopLocation> list);
}
