package com.ralvotro.es.beacon;

import androidx.room.Dao;

/**
 * AppDatabaseが提供するビーコン用DAO（現在は操作なし）
 */
@Dao
public interface BeaconDAO {
}
