package com.dorletro.pointme.sdk.offline

import androidx.room.Room
import com.dorletro.pointme.sdk.offline.config.PNMSDK

/**
 * Object: PNMDatabaseFactory : () -> PNMDatabase
 * - A class which instantiate the PNMDatabase, the abstract database class required for the offline storage
 * - Called as a lambda when needed to instantiate the PNMDatabase
 */
internal object PNMDatabaseFactory : () -> PNMDatabase {

	/**
	 * invoke : () -> PNMDatabase
	 * Function which creates the global, offline storage database using the Room builder and PointMe SDK context
	 */
	override fun invoke(): PNMDatabase =
		Room.databaseBuilder(
			PNMSDK.context,
			PNMDatabase::class.java,
			"pointme_database"
		)
			.allowMainThreadQueries()
			.build()

}
