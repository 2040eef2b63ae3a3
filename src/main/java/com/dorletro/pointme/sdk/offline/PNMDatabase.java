/*
 * Room database holding one table for the configuration entity; Room generates the implementation
 * behind it.
 */
package com.dorletro.pointme.sdk.offline;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.dorletro.pointme.sdk.offline.dao.PNMConfigurationDao;
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity;

/**
 * The SDK's offline store ("pointme_database", built by PNMDatabaseFactory). Written in Java so that
 * javac's Room processor sees it after the Kotlin sources have been compiled.
 */
@Database(entities = {PNMConfigurationEntity.class}, version = 1, exportSchema = false)
public abstract class PNMDatabase extends RoomDatabase {
	// Room generates this DAO accessor. exportSchema false means no schema file is written for
	// version 1.
	public abstract PNMConfigurationDao configurationDao();
}
