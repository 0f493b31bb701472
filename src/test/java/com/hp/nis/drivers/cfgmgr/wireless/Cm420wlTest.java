/*
 * Runs the Cm420wl driver against an AccessPoint of model 420wl, started once for the class on a
 * loopback address, and checks scan, deploy, reboot wait, the secure copy fallback, SNMP versions,
 * settings-driven OIDs and the CLI session. The scan is line-encoded text of the device's binary
 * config, so decoding it with TextEncoder must give the device's bytes back, and deploying that
 * text restores them. The ap and devid fields are shared by every test, so a test that changes the
 * device has to leave it as the next test expects.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.util.TextEncoder;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AccessPoint;

public class Cm420wlTest {
    private static final String ADDRESS = "127.0.0.20";
    private static AccessPoint ap;
    private static DevID devid;
    /**
     * A fresh driver for each test, with the silent tracer and empty settings, so the default OIDs
     * apply.
     */
    private final Cm420wl driver = Devices.driver(new Cm420wl());

    @BeforeClass
    public static void startDevice() throws Exception {
        ap = Devices.start("420wl", ADDRESS);
        devid = Devices.devid(ADDRESS, "420wl");
    }

    @AfterClass
    public static void stopDevice() {
        ap.stop();
    }

    @Test
    public void scannedConfigDeploysBackAndTheDeviceRebootsWithIt() throws Exception {
        byte[] original = ap.getConfig();
        String scanned = driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertArrayEquals(original, TextEncoder.lineEncodedStringToByteArray(scanned));

        // Overwriting the config first means the later comparison can only pass if the deploy
        // wrote the scanned bytes back.
        ap.setConfig("changed".getBytes());
        assertEquals("Success:", driver.sendConfig(devid, Devices.download("scanned420", scanned),
                "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // waitForReboot must answer true within 20000 ms before the device's config is compared.
        assertTrue(driver.waitForReboot(devid, 20000));
        assertArrayEquals(original, ap.getConfig());
        // The scanned text gives no new address here, so extractIpAddress returns the one passed
        // in.
        assertEquals(ADDRESS, driver.extractIpAddress(scanned, ADDRESS));
    }

    @Test
    public void waitForRebootIsFalseWhenNothingAnswers() throws Exception {
        // Nothing listens at this address, so waitForReboot gives up after 1500 ms and returns
        // false instead of throwing.
        assertFalse(driver.waitForReboot(Devices.devid("127.0.0.29", "420wl"), 1500));
    }

    @Test
    public void secureCopyOnlyFailsAndTheFallbackGoesOnOverTftp() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY));
        assertEquals("SecureCopy not supported for this device.", e.getMessage());
        // With SCP_NOT_SUPPORTED added, the driver scans over TFTP instead of throwing and puts
        // FALLBACK_NOTICE before the usual line-encoded config.
        String scanned = driver.getSwConfig(devid,
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED);
        assertTrue(scanned.startsWith(Devices.FALLBACK_NOTICE));
        assertArrayEquals(ap.getConfig(), TextEncoder.lineEncodedStringToByteArray(
                scanned.substring(Devices.FALLBACK_NOTICE.length())));
    }

    @Test
    public void versionsComeFromSnmp() throws Exception {
        assertEquals("H/W version: A.01\nBoot Rom verson: 1.0.3", driver.getHwConfig(devid));
        assertEquals("2.2.1", driver.getOsVersion(devid));
        assertEquals("1.0.3", driver.getRomVersion(devid));
    }

    @Test
    public void initializeTakesTheVersionOidsFromSettings() throws Exception {
        Properties props = new Properties();
        // Pointing the OS version OID at the standard sysDescr object makes getOsVersion return
        // the device's description.
        props.setProperty("Properties.HardwareConfig.OID_OPCODE_VERSION", ".1.3.6.1.2.1.1.1.0");
        try {
            // The assertion uses the field's driver, not this new instance, so it holds only
            // because initialize sets state that every Cm420wl instance shares.
            Devices.driver(new Cm420wl(), props);
            assertEquals("Wireless Access Point 420wl, boot ROM v1.0.3", driver.getOsVersion(devid));
        } finally {
            // Re-initializing with empty settings brings back the default OIDs for the tests that
            // follow.
            Devices.driver(new Cm420wl());
        }
    }

    @Test
    public void sessionIsLoggedInAndCommitHasNothingToSave() throws Exception {
        AbstractDeviceCliSession session = driver.openSession(devid);
        try {
            // sendCLICommand returns the output before the prompt, so the version text arrives
            // without the prompt; commit on this model answers an empty string.
            assertTrue(session.sendCLICommand("show version").contains("v2.2.1"));
            assertEquals("", session.commit());
        } finally {
            session.logout();
        }
    }

    @Test
    public void deployOfAMissingFileFails() {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.sendConfig(devid, "no-such-file", "localhost",
                        CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // The message is passed as the assertion text so a failure shows what the driver reported.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Error retrieving TFTP'd file"));
    }
}
