/*
 * Room database whose single entity, BeaconHistory, defines the schema at version 1; Room
 * generates the implementations of the two abstract DAO getters.
 */
package com.ralvotro.es.common;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.ralvotro.es.beacon.BeaconDAO;
import com.ralvotro.es.beacon.BeaconHistory;
import com.ralvotro.es.beacon.BeaconHistoryDAO;

@Database(entities = {BeaconHistory.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    abstract public BeaconDAO beaconDao();
    abstract public BeaconHistoryDAO beaconHistoryDAO();
}
