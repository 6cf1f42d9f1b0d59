/*
 * Passes one screen to open from SplashActivity to MainActivity through private SharedPreferences.
 * A writer creates an instance, calls the setters and then apply; nothing reaches storage before
 * apply. takeBundle reads the stored values into a Bundle shaped like changeScreen arguments and
 * clears the store, so each stored screen is opened once.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * 起動時に開く画面のパラメータ。SplashActivityが保存し、MainActivityが一度だけ読んで消す
 */
public class SchemeParams {
    private static final String PREF_NAME = "SchemeParams";

    private final SharedPreferences.Editor mEditor;

    /**
     * An editor applies clear before its puts regardless of call order, so only the values set on
     * this instance survive apply.
     */
    public SchemeParams(Context context) {
        // Starts from an empty set, so values of an earlier apply never mix in.
        mEditor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear();
    }

    public void setMenuType(int menuType) {
        mEditor.putInt(Constants.MenuType, menuType);
    }
    public void setScreenId(int screenId) {
        mEditor.putInt(Constants.ScreenID, screenId);
    }
    public void setUrl(String url) {
        mEditor.putString(Constants.MenuUrl, url);
    }
    public void setBackScreenId(int backScreenId) {
        mEditor.putInt(Constants.BackScreenId, backScreenId);
    }
    public void setBackMenuType(int backMenuType) {
        mEditor.putInt(Constants.BackMenu, backMenuType);
    }
    public void setBranchID(int branchID) {
        mEditor.putInt(Constants.MenuBranchID, branchID);
    }
    public void setItemID(int itemID) {
        mEditor.putInt(Constants.MenuItemID, itemID);
    }

    public void apply() {
        mEditor.apply();
    }

    /**
     * Returns the stored screen as changeScreen arguments and clears it, or null when none is
     * stored. Unset values (null URL, -1 back ids, 0 branch or item id) are left out.
     */
    public static Bundle takeBundle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The presence of ScreenID decides whether anything is stored; a store holding only a URL
        // still returns null.
        if (!prefs.contains(Constants.ScreenID)) {
            return null;
        }
        Bundle bundle = new Bundle();
        // An absent MenuType becomes -1 in the returned Bundle.
        bundle.putInt(Constants.ScreenID, prefs.getInt(Constants.ScreenID, -1));
        bundle.putInt(Constants.MenuType, prefs.getInt(Constants.MenuType, -1));
        String url = prefs.getString(Constants.MenuUrl, null);
        if (url != null) {
            bundle.putString(Constants.MenuUrl, url);
        }
        putIfSet(bundle, prefs, Constants.BackScreenId, -1);
        putIfSet(bundle, prefs, Constants.BackMenu, -1);
        putIfSet(bundle, prefs, Constants.MenuBranchID, 0);
        putIfSet(bundle, prefs, Constants.MenuItemID, 0);
        // Clears the store after reading, so a second call returns null until a writer applies
        // again.
        prefs.edit().clear().apply();
        return bundle;
    }

    private static void putIfSet(Bundle bundle, SharedPreferences prefs, String key, int unset) {
        // For example, a stored BackScreenId of 5 is copied, while an absent one reads as -1 and
        // is left out, so goBack's containsKey check finds no fallback; a stored value equal to
        // unset is dropped the same way.
        int value = prefs.getInt(key, unset);
        if (value != unset) {
            bundle.putInt(key, value);
        }
    }
}
