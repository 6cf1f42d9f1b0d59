/*
 * Room queries over BeaconHistory that prune rows older than a cutoff time, list all rows newest
 * first and fetch a single row by id.
 */
package com.ralvotro.es.beacon;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BeaconHistoryDAO {

    /** time（ミリ秒）より前の履歴を削除する */
    @Query("DELETE FROM BeaconHistory WHERE time < :time")
    void deleteAllBeforeTime(long time);

    /** 新しい順 */
    @Query("SELECT * FROM BeaconHistory ORDER BY time DESC")
    List<BeaconHistory> findAll();

    /** 無ければnull */
    @Query("SELECT * FROM BeaconHistory WHERE id = :id")
    BeaconHistory findById(int id);
}
