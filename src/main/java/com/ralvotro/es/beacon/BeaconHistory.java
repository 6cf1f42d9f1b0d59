/*
 * Room entity for one received beacon: its title, URL and receive time, one row for each
 * reception.
 */
package com.ralvotro.es.beacon;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 受信したビーコンの履歴1件
 */
@Entity
public class BeaconHistory {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String title;
    public String url;
    /** 受信日時（ミリ秒） */
    public long time;
}
