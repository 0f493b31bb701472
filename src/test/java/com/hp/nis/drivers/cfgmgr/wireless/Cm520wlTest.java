/*
 * Runs the Cm520wl driver against a 520wl AccessPoint started once for the class, checking scan
 * and deploy, the secure copy fallback, a failed transfer, the hardware slot table, version
 * lookups, reboot wait and the CLI session. The 520wl scan uses TextEncoder's plain encoded form,
 * not the line-encoded form of the 420 models, so both comparisons decode with
 * encodedStringToByteArray. The ap and devid fields are shared by all tests; the one test that
 * changes a MIB value restores it in a finally block.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.util.TextEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.Integer32;

import standin.AccessPoint;

public class Cm520wlTest {
    private static final String ADDRESS = "127.0.0.40";
    private static AccessPoint ap;
    private static DevID devid;
    /**
     * A new driver per test, initialized with empty settings and the silent tracer.
     */
    private final Cm520wl driver = Devices.driver(new Cm520wl());

    @BeforeClass
    public static void startDevice() throws Exception {
        ap = Devices.start("520wl", ADDRESS);
        devid = Devices.devid(ADDRESS, "520wl");
    }

    @AfterClass
    public static void stopDevice() {
        ap.stop();
    }

    @Test
    public void scannedConfigDeploysBack() throws Exception {
        byte[] original = ap.getConfig();
        String scanned = driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertArrayEquals(original, TextEncoder.encodedStringToByteArray(scanned));

        // Changing the config first lets the comparison below prove the deploy restored the
        // scanned bytes.
        ap.setConfig("changed".getBytes());
        assertEquals("Success:", driver.sendConfig(devid, Devices.download("scanned520", scanned),
                "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // Unlike the 420wl test, no waitForReboot comes between the deploy and the comparison.
        assertArrayEquals(original, ap.getConfig());
        assertEquals(ADDRESS, driver.extractIpAddress(scanned, ADDRESS));
    }

    @Test
    public void secureCopyOnlyFailsAndTheFallbackGoesOnOverTftp() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.sendConfig(devid, "any", "localhost", CfgMgrScpConstants.CFGMGR_SCP_ONLY));
        assertEquals("SecureCopy not supported for this device.", e.getMessage());
        // Even with all three flags set, the result is FALLBACK_NOTICE followed by the encoded
        // config.
        String scanned = driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY
                | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
                | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP);
        assertTrue(scanned.startsWith(Devices.FALLBACK_NOTICE));
        assertArrayEquals(ap.getConfig(), TextEncoder.encodedStringToByteArray(
                scanned.substring(Devices.FALLBACK_NOTICE.length())));
    }

    @Test
    public void transferEndingInFailureStatusIsAnError() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.sendConfig(devid, Devices.download("empty520", ""), "localhost",
                        CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // An empty file ends in a failure status that this driver throws as a CfgMgrException
        // carrying the status number, where the 420awl driver returns "Failure:".
        assertEquals("Transferring tftp file: Failure = 4", e.getMessage());
    }

    @Test
    public void hardwareShowsBothSlots() throws Exception {
        // Each slot is one tab-separated row under a header and a dashed rule.
        assertEquals("Slot\t\tDescription\n------\t----------------------------------\n"
                + "Slot A\t802.11b PC card\nSlot B\t802.11a PC card\n", driver.getHwConfig(devid));
    }

    @Test
    public void osVersionFromReleaseNumbersOrFromSysDescrForRelease1() throws Exception {
        assertEquals("2.3.1", driver.getOsVersion(devid));
        // With this MIB value set to 1, getOsVersion takes its text from the system description
        // instead, giving "2.3 " with a trailing space.
        ap.setMibValue("1.3.6.1.4.1.11898.2.1.1.1.1.1.6.1", new Integer32(1));
        try {
            assertEquals("2.3 ", driver.getOsVersion(devid));
        } finally {
            // Setting 2 back keeps other tests seeing "2.3.1".
            ap.setMibValue("1.3.6.1.4.1.11898.2.1.1.1.1.1.6.1", new Integer32(2));
        }
    }

    @Test
    public void romVersionOpensItsOwnSession() throws Exception {
        // The ROM version keeps its build number in parentheses.
        assertEquals("2.3 (build 1024)", driver.getRomVersion(devid));
    }

    @Test
    public void waitForRebootSeesTheDeviceAnswer() throws Exception {
        // With the device answering, waitForReboot returns true within the 5000 ms limit.
        assertTrue(driver.waitForReboot(devid, 5000));
    }

    @Test
    public void sessionIsLoggedInAndCommitHasNothingToSave() throws Exception {
        AbstractDeviceCliSession session = driver.openSession(devid);
        try {
            // This model's prompt ends in "> " rather than "# ", and sendCLICommand still cuts it
            // off.
            assertTrue(session.sendCLICommand("show version").contains("v2.3.1"));
            assertEquals("", session.commit());
        } finally {
            session.logout();
        }
    }
}
