/*
 * Checks the configuration table of the offline PNM database through
 * PNMConfigurationDao.refreshAndGetConfiguration. Passing null to an empty store returns the
 * defaults and stores nothing. Passing a configuration stores it in place of the last one and
 * returns it with its logger, BLE settings and scan angles intact. Before each test the SDK's data
 * module gets a supplier of the application context, and then the factory builds the database; it
 * is closed after each test.
 */
package com.dorletro.pointme.sdk.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorletro.pointme.sdk.api.dto.PNMBleScanAngle;
import com.dorletro.pointme.sdk.api.dto.PNMServerConfiguration;
import com.dorletro.pointme.sdk.offline.config.PNMSDK;
import com.dorletro.pointme.sdk.offline.dao.PNMConfigurationDao;
import com.dorletro.pointme.sdk.offline.utils.PNMDefaultValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PNMConfigurationStoreTest {
    private PNMDatabase database;
    private PNMConfigurationDao dao;

    @Before
    public void openStore() {
        Context context = RuntimeEnvironment.getApplication();
        PNMSDK.INSTANCE.initDataModule(() -> context);
        database = PNMDatabaseFactory.INSTANCE.invoke();
        dao = database.configurationDao();
    }

    @After
    public void closeStore() {
        // Closing the database after each test keeps one test's connection from carrying over into
        // the next.
        database.close();
    }

    @Test
    public void anEmptyStoreGivesTheDefaults() {
        PNMServerConfiguration configuration = dao.refreshAndGetConfiguration(null);
        // These values come from the defaults, since nothing is stored yet; the last line confirms
        // the store is still empty after the call.
        assertEquals(30, configuration.getPositionChangeThreshold());
        assertEquals(1000, configuration.getBleConfiguration().getLogicalPairCalculationInterval());
        assertEquals(16, configuration.getBleScanAngles().length);
        assertTrue(dao.getConfiguration().isEmpty());
    }

    @Test
    public void aStoredConfigurationReplacesTheLastAndComesBackWhole() {
        // A first configuration is stored so that the update below has one to replace.
        dao.refreshAndGetConfiguration(PNMDefaultValues.INSTANCE.getDefaultPNMServerConfiguration());

        PNMServerConfiguration update = PNMDefaultValues.INSTANCE.getDefaultPNMServerConfiguration();
        update.setDemoMode(true);
        update.setDemoCoordinates("51.5x-0.12");
        update.getLogger().setLogLevel(2);
        update.getBleConfiguration().setRssiThreshold(9);
        PNMBleScanAngle angle = new PNMBleScanAngle();
        angle.setId(7);
        angle.setStart(10);
        angle.setEnd(20);
        angle.setMid(15);
        // A new angle with id 7 goes first, followed by the first default angle, so that both the
        // order and the count can be checked once stored.
        update.setBleScanAngles(new PNMBleScanAngle[]{angle, update.getBleScanAngles()[0]});

        PNMServerConfiguration stored = dao.refreshAndGetConfiguration(update);

        // A single row after two writes shows that the update replaced the earlier configuration
        // instead of adding a second one.
        assertEquals(1, dao.getConfiguration().size());
        assertTrue(stored.isDemoMode());
        assertEquals("51.5x-0.12", stored.getDemoCoordinates());
        // The log level comes back boxed, so it is compared as an Integer.
        assertEquals(Integer.valueOf(2), stored.getLogger().getLogLevel());
        assertEquals(9, stored.getBleConfiguration().getRssiThreshold());
        assertEquals(2, stored.getBleScanAngles().length);
        assertEquals(7, stored.getBleScanAngles()[0].getId());
        assertEquals(15, stored.getBleScanAngles()[0].getMid());
        // The second angle is the default one with id 1, which shows the nested array comes back
        // in the order it was stored.
        assertEquals(1, stored.getBleScanAngles()[1].getId());
    }
}
