/*
 * Application subclass holding the state shared by all screens: the setting and design objects,
 * the location and beacon-viewing flags, and a selected list index. onCreate prepares the beacon
 * history database before any activity starts.
 */
package com.ralvotro.es.common;

import android.app.Application;

import com.ralvotro.es.beacon.BeaconDB;

/**
 * アプリ全体で共有する設定と状態を保持する
 */
public class MMApplication extends Application {

    /**
     * Neither setting nor designSetting is assigned in this class.
     */
    public Setting setting;
    public DesignSetting designSetting;
    /** 位置情報の利用が許可されているか */
    public boolean mLocationGranted;
    /** ビーコン表示中か */
    public boolean isBeaconViewing;
    /** 店舗HP一覧で選択された位置 */
    public int shopHPListSelectedIndex;

    private TalkReceive mTalkReceive;

    @Override
    public void onCreate() {
        super.onCreate();
        // ビーコン履歴DBをこのApplicationで準備する
        BeaconDB.init(this);
    }

    /** Talk受信の通知先を設定する（nullで解除） */
    public void setTalkReceive(TalkReceive talkReceive) {
        mTalkReceive = talkReceive;
    }
}
