package com.dorletro.pointme.sdk.offline.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration
import com.dorletro.pointme.sdk.offline.mapper.PNMMapper
import com.dorletro.pointme.sdk.offline.table.PNMConfigurationEntity
import com.dorletro.pointme.sdk.offline.utils.PNMDefaultValues

/**
 * Interface: PNMConfigurationDao
 * - Data access object for the configuration table of the Room database
 */
@Dao
interface PNMConfigurationDao {

	/**
	 * addConfiguration : PNMConfigurationEntity?
	 * Function to add the configuration object to database.
	 */
	@Insert(onConflict = OnConflictStrategy.IGNORE)
	fun addConfiguration(configuration: PNMConfigurationEntity?): Long

	/**
	 * deleteAll
	 * Function to delete all configurations from the database.
	 */
	@Query(value = "DELETE FROM configuration")
	fun deleteAll()

	/**
	 * getConfiguration => List<PNMConfigurationEntity>
	 * Function to retrieve the list of configurations in the database.
	 */
	@Query(value = "SELECT * FROM configuration LIMIT 1")
	fun getConfiguration(): List<PNMConfigurationEntity>

	/**
	 * Replaces the stored configuration with the given one (if any) and returns the stored
	 * configuration, falling back to the defaults when none is stored.
	 */
	fun refreshAndGetConfiguration(serverConfiguration: PNMServerConfiguration?): PNMServerConfiguration{
		// A null argument skips the write, so whatever is already stored, or the defaults, is
		// returned.
		serverConfiguration?.let {
			val pnmConfigurationEntity = PNMMapper.toPNMServerConfigurationEntity(it)
			// Clearing first keeps the table at one row; addConfiguration ignores conflicts, so an
			// insert alone could leave a clashing old row in place.
			deleteAll()
			addConfiguration(
				pnmConfigurationEntity
			)
		}
		val configurations = getConfiguration()
		// An empty table, such as on first run with no server configuration yet, gives the
		// defaults.
		return if (configurations.isEmpty()) {
			PNMDefaultValues.defaultPNMServerConfiguration
		} else {
			PNMMapper.toPNMServerConfiguration(configurations.first())
		}
	}
}
