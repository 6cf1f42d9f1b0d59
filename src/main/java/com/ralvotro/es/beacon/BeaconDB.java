/*
 * Keeps a single application-wide Room database of beacon history, along with a retention period
 * in milliseconds, behind a static instance. init must run before getInstance, which otherwise
 * returns null. A second init closes the old database and opens a new one on the application
 * context.
 */
package com.ralvotro.es.beacon;

import android.content.Context;

import androidx.room.Room;

import com.ralvotro.es.common.AppDatabase;

/**
 * ビーコン履歴DB（Room）と履歴の保持期間。MMApplication.onCreateのinitで準備する
 */
public class BeaconDB {
    /**
     * File name of the Room database.
     */
    private static final String DB_NAME = "beacon.db";
    private static BeaconDB sInstance;

    private final AppDatabase mDatabase;
    /** 履歴の保持期間（ミリ秒） */
    private int mBeaconInterval;

    /**
     * Only init calls this constructor, and it passes the application context.
     */
    private BeaconDB(Context context) {
        // BeaconListView queries on the UI thread.
        mDatabase = Room.databaseBuilder(context, AppDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .build();
    }

    /** Binds the DB to this application; an earlier instance is closed. */
    public static void init(Context context) {
        if (sInstance != null) {
            sInstance.mDatabase.close();
        }
        sInstance = new BeaconDB(context.getApplicationContext());
    }

    public static BeaconDB getInstance() {
        return sInstance;
    }

    /**
     * The interval is not stored anywhere else; it is 0 until this is called.
     */
    public void setBeaconInterval(int interval) {
        mBeaconInterval = interval;
    }

    public int getBeaconInterval() {
        return mBeaconInterval;
    }

    public BeaconHistoryDAO getBeaconHistoryDAO() {
        return mDatabase.beaconHistoryDAO();
    }
}
