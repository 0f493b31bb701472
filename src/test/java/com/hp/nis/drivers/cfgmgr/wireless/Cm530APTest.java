/*
 * Runs the Cm530AP driver against a 530AP AccessPoint started once for the class. The checks cover
 * scanning and deploying the startup config, the secure copy fallback, SNMP sessions closed after
 * a silent device, a copy that cannot be written, versions, commit, the two main runners, and the
 * CLI session class of one more model. The 530AP keeps a running config and a startup config
 * apart: a scan returns the startup config as text, a deploy followed by a reboot sets both, and
 * commit copies the running config to startup. Tests that block a path, capture standard output or
 * start a device undo that in a finally block.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AccessPoint;

public class Cm530APTest {
    private static final String ADDRESS = "127.0.0.50";
    /**
     * A second address, only for the device started inside colubrisSessionRunsACommand.
     */
    private static final String COLUBRIS = "127.0.0.51";
    private static AccessPoint ap;
    private static DevID devid;
    private final Cm530AP driver = Devices.driver(new Cm530AP());

    @BeforeClass
    public static void startDevice() throws Exception {
        ap = Devices.start("530AP", ADDRESS);
        devid = Devices.devid(ADDRESS, "530AP");
    }

    @AfterClass
    public static void stopDevice() {
        ap.stop();
    }

    @Test
    public void scannedConfigDeploysBackAsStartupConfig() throws Exception {
        // The scan compares to the startup config, not the running one.
        byte[] original = ap.getStartupConfig();
        String scanned = driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertEquals(Devices.text(original), scanned);

        ap.setStartupConfig("hostname changed\n".getBytes());
        // Both configs are changed so the checks below prove that the deploy and reboot restored
        // each of them.
        ap.setConfig("hostname changed\n".getBytes());
        assertEquals("Success:", driver.sendConfig(devid, Devices.download("scanned530", scanned),
                "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        // waitForReboot has to see the device again before both configs are compared.
        assertTrue(driver.waitForReboot(devid, 20000));
        assertArrayEquals(original, ap.getStartupConfig());
        assertArrayEquals(original, ap.getConfig());
    }

    @Test
    public void secureCopyOnlyFailsAndTheFallbackGoesOnOverTftp() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY));
        assertEquals("SecureCopy not supported for this device.", e.getMessage());
        // SCP_FAILED_OVER_TFTP without SCP_NOT_SUPPORTED is enough for this driver to fall back.
        assertEquals(Devices.FALLBACK_NOTICE + Devices.text(ap.getStartupConfig()), driver.getSwConfig(devid,
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP));
    }

    @Test
    public void noSnmpSessionIsLeftOpenWhenTheDeviceDoesNotAnswer() throws Exception {
        DevID silent = Devices.devid("127.0.0.49", "530AP");
        assertThrows(CfgMgrException.class, () -> driver.getOsVersion(silent));
        // snmpOpen reads the driver's m_snmp field by reflection; false means the failed lookup
        // left it null.
        assertFalse(Devices.snmpOpen(driver));
        assertThrows(CfgMgrException.class, () -> driver.getRomVersion(silent));
        assertFalse(Devices.snmpOpen(driver));
    }

    @Test
    public void scanWhoseCopyIsNotSuccessfulFails() throws Exception {
        // A directory at the path where the device's running-config copy lands keeps that copy
        // from being written, so the scan must fail.
        Path blocked = Paths.get(AccessPoint.DOWNLOAD_DIR, ADDRESS + "running-config");
        Files.createDirectories(blocked);
        try {
            CfgMgrException e = assertThrows(CfgMgrException.class,
                    () -> driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
            // The driver's message starts with "here " before the transfer status.
            assertEquals("here Transferring tftp file: Failure:failed", e.getMessage());
        } finally {
            // Deleting the directory lets later scans write the copy again.
            Files.delete(blocked);
        }
    }

    @Test
    public void versionsComeFromSnmp() throws Exception {
        assertEquals("Radio 1: 802.11b/g\nRadio 2: 802.11a\n", driver.getHwConfig(devid));
        assertEquals("2.1.5", driver.getOsVersion(devid));
        assertEquals("2.1.0", driver.getRomVersion(devid));
    }

    @Test
    public void commitWritesTheRunningConfigToStartup() throws Exception {
        // Only the running config is set, so the startup config afterwards shows what commit
        // copied.
        byte[] running = "hostname \"edited\"\n".getBytes();
        ap.setConfig(running);
        AbstractDeviceCliSession session = driver.openSession(devid);
        try {
            // The device answers with a CRLF line end, and commit returns that reply as it is.
            assertEquals("Configuration saved.\r\n", session.commit());
        } finally {
            session.logout();
        }
        assertArrayEquals(running, ap.getStartupConfig());
    }

    @Test
    public void manualRunnersReadTheDeviceAtTheGivenAddress() throws Exception {
        // Standard output is swapped for a buffer to capture what the two main methods print, and
        // is restored in the finally block even if one of them throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Each main method takes the device address as its only argument.
            Cm530AP.main(new String[] { ADDRESS });
            CmCli530AP.main(new String[] { ADDRESS });
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString();
        assertTrue(out, out.contains("os version : 2.1.5\n"));
        assertTrue(out, out.contains("rom version : 2.1.0\n"));
        assertTrue(out, out.contains("hardware config : Radio 1: 802.11b/g\nRadio 2: 802.11a\n"));
        assertTrue(out, out.contains("version : Firmware version v2.1.5"));
        // The printed config is compared trimmed, since the runner's output is matched after
        // trimming the device's text.
        assertTrue(out, out.contains("get config result : " + Devices.text(ap.getStartupConfig()).trim()));
    }

    @Test
    public void colubrisSessionRunsACommand() throws Exception {
        // This model's device is started here only and stopped in the finally block.
        AccessPoint colubris = Devices.start("colubris", COLUBRIS);
        // The session is built directly with a Tracer that prints to standard error and empty
        // settings, so loginAuthenticate must run before any command.
        CmCliColubris session = new CmCliColubris(Devices.devid(COLUBRIS, "colubris"), new Tracer(),
                new PropertyDB(new Properties()));
        try {
            session.loginAuthenticate();
            // The reply keeps the device's CRLF line ends because sendCLICommand cuts off only the
            // prompt.
            assertEquals("Firmware version v5.1.0\r\nBoot ROM v1.0.3\r\n",
                    session.sendCLICommand("show version"));
        } finally {
            session.logout();
            colubris.stop();
        }
    }
}
