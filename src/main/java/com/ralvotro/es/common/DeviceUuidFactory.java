/*
 * Gives the device a stable random UUID. The constructor reads it from private SharedPreferences
 * and, on the first run, generates and stores one, so every later instance returns the same
 * string.
 */
package com.ralvotro.es.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 端末ID。初回に作ったUUIDをSharedPreferencesに保存し、以後同じ値を返す
 */
public class DeviceUuidFactory {
    private static final String PREF_NAME = "DeviceUuid";
    private static final String PREF_KEY = "DeviceUuidKey";

    private final String mUuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null here means nothing is stored yet. apply writes in the background, but the new
        // value is kept in memory and returned at once.
        String uuid = prefs.getString(PREF_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY, uuid).apply();
        }
        mUuid = uuid;
    }

    public String getDeviceUuid() {
        return mUuid;
    }
}
