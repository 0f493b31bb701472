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

public class Cm420awlTest {
    private static final String PRE_EURYDICE = "127.0.0.30";
    private static final String EURYDICE = "127.0.0.31";
    private static final String MOVED = "127.0.0.32";
    private static AccessPoint v20;
    private static AccessPoint later;
    private final Cm420awl driver = Devices.driver(new Cm420awl());

    @BeforeClass
    public static void startDevices() throws Exception {
        v20 = Devices.start("420awl-v2.0", PRE_EURYDICE);
        later = Devices.start("420awl", EURYDICE);
    }

    @AfterClass
    public static void stopDevices() {
        v20.stop();
        later.stop();
    }

    @Test
    public void scanReadsBinaryConfigOnV20AndTextConfigLater() throws Exception {
        String binary = driver.getSwConfig(Devices.devid(PRE_EURYDICE, "420awl"),
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertArrayEquals(v20.getConfig(), TextEncoder.lineEncodedStringToByteArray(binary));
        String text = driver.getSwConfig(Devices.devid(EURYDICE, "420awl"),
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertEquals(Devices.text(later.getConfig()), text);
    }

    @Test
    public void secureCopyOnlyFailsAndTheFallbackGoesOnOverTftp() throws Exception {
        CfgMgrException e = assertThrows(CfgMgrException.class,
                () -> driver.getSwConfig(Devices.devid(EURYDICE, "420awl"),
                        CfgMgrScpConstants.CFGMGR_SCP_ONLY));
        assertEquals("SecureCopy not supported for this device.", e.getMessage());
        assertEquals(Devices.FALLBACK_NOTICE + Devices.text(later.getConfig()),
                driver.getSwConfig(Devices.devid(EURYDICE, "420awl"),
                        CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED));
    }

    @Test
    public void v20DeployOverTheFallbackKeepsTheAddress() throws Exception {
        byte[] config = "\u0001binary 420awl config\u0000".getBytes();
        String file = Devices.download("v20cfg", TextEncoder.byteArrayToLineEncodedString(config, 60));
        DevID devid = Devices.devid(PRE_EURYDICE, "420awl");
        assertEquals(Devices.FALLBACK_NOTICE + "Success:", driver.sendConfig(devid, file, "localhost",
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP));
        assertTrue(driver.waitForReboot(devid, 20000));
        assertArrayEquals(config, v20.getConfig());
        assertEquals(PRE_EURYDICE, driver.extractIpAddress("", PRE_EURYDICE));
    }

    @Test
    public void deployThatGivesANewAddressFindsTheDeviceThere() throws Exception {
        String config = "hostname=moved\nDHCP=false\naddress=" + MOVED + "\nchannel=6\n";
        DevID devid = Devices.devid(EURYDICE, "420awl");
        try {
            assertEquals("Success:$:" + MOVED, driver.sendConfig(devid,
                    Devices.download("movecfg", config), "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
            assertEquals(MOVED, later.getAddress());
            assertEquals(MOVED, devid.getIpAddress());
            assertEquals(MOVED, driver.extractIpAddress(config, EURYDICE));
            assertEquals(config, Devices.text(later.getConfig()));
        } finally {
            later.stop();
            later = Devices.start("420awl", EURYDICE);
        }
    }

    @Test
    public void aDeployAfterOneWithAnAddressPoolLineSendsItsOwnFile() throws Exception {
        DevID devid = Devices.devid(EURYDICE, "420awl");
        String pooled = "hostname=pooled\naddress=" + EURYDICE + "\n" + EURYDICE + "\n";
        assertEquals("Success:", driver.sendConfig(devid, Devices.download("poolcfg", pooled), "localhost",
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        assertEquals("hostname=pooled\naddress=" + EURYDICE, Devices.text(later.getConfig()));
        assertTrue(driver.waitForReboot(devid, 20000));
        String plain = "hostname=plain\nchannel=11\n";
        assertEquals("Success:", driver.sendConfig(devid, Devices.download("plaincfg", plain), "localhost",
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        assertEquals(plain, Devices.text(later.getConfig()));
    }

    @Test
    public void noSnmpSessionIsLeftOpenWhenTheDeviceDoesNotAnswer() throws Exception {
        DevID silent = Devices.devid("127.0.0.39", "420awl");
        assertThrows(CfgMgrException.class, () -> driver.getOsVersion(silent));
        assertFalse(Devices.snmpOpen(driver));
        assertThrows(CfgMgrException.class, () -> driver.getHwConfig(silent));
        assertFalse(Devices.snmpOpen(driver));
        assertThrows(CfgMgrException.class, () -> driver.sendConfig(silent,
                Devices.download("silentcfg", "hostname=x\n"), "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        assertFalse(Devices.snmpOpen(driver));
    }

    @Test
    public void deviceReportingTftpTransferFailedGivesFailure() throws Exception {
        assertEquals("Failure:", driver.sendConfig(Devices.devid(EURYDICE, "420awl"),
                Devices.download("emptycfg", ""), "localhost", CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
    }

    @Test
    public void versionsAndSettingsComeFromSnmp() throws Exception {
        DevID devid = Devices.devid(EURYDICE, "420awl");
        assertEquals("H/W version: A.01\nBoot Rom verson: 1.0.3", driver.getHwConfig(devid));
        assertEquals("2.1.4", driver.getOsVersion(devid));
        assertEquals("1.0.3", driver.getRomVersion(devid));
        Properties props = new Properties();
        props.setProperty("Properties.HardwareConfig.OID_HARDWARE_VERSION", ".1.3.6.1.2.1.1.1.0");
        try {
            Devices.driver(new Cm420awl(), props);
            assertTrue(driver.getHwConfig(devid).startsWith("H/W version: Wireless Access Point 420awl"));
        } finally {
            Devices.driver(new Cm420awl());
        }
    }

    @Test
    public void sessionIsLoggedInAndCommitHasNothingToSave() throws Exception {
        AbstractDeviceCliSession session = driver.openSession(Devices.devid(PRE_EURYDICE, "420awl"));
        try {
            assertTrue(session.sendCLICommand("show version").contains("v2.0.7"));
            assertEquals("", session.commit());
        } finally {
            session.logout();
        }
    }
}
