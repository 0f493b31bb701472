package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import standin.AccessPoint;

/** Test helper: device stand-ins on loopback addresses, and drivers set up the way the host does. */
final class Devices {
    /** What a driver puts before the TFTP result when it falls back from secure copy. */
    static final String FALLBACK_NOTICE = "SecureCopy not supported for this device. proceeding with TFTP..$&$";
    /**
     * Drivers trace into this and everything is dropped, so test output shows only failures.
     */
    static final TracerIF QUIET = new TracerIF() {
        @Override
        public void trace(int severity, String content) {
        }

        @Override
        public void stackTrace(int severity, String msg, Throwable t) {
        }
    };

    private Devices() {
    }

    static AccessPoint start(String model, String address) throws IOException {
        Files.createDirectories(Paths.get(AccessPoint.DOWNLOAD_DIR));
        AccessPoint ap = new AccessPoint(model, address, null);
        ap.start();
        return ap;
    }

    static DevID devid(String address, String type) throws IOException {
        DevID devid = new DevID(InetAddress.getByName(address), type);
        devid.setCliParameters("admin", "admin", "admin", "admin", "admin");
        devid.setSnmpParameters("public", "private");
        return devid;
    }

    /**
     * Returns the same driver after giving it the quiet tracer and initialising it with props.
     */
    static <T extends CfgMgrDevDriverObj> T driver(T driver, Properties props) {
        driver.setTracer(QUIET);
        driver.initialize(new PropertyDB(props));
        return driver;
    }

    static <T extends CfgMgrDevDriverObj> T driver(T driver) {
        return driver(driver, new Properties());
    }

    /** Writes a file into the host's download directory, as the host does before a deploy. */
    static String download(String name, String content) throws IOException {
        // ISO-8859-1 maps each char to one byte, matching text(). Chars above U+00FF become '?'.
        Files.write(Paths.get(AccessPoint.DOWNLOAD_DIR, name), content.getBytes(StandardCharsets.ISO_8859_1));
        return name;
    }

    /** Whether the driver's SNMP session is still open. */
    static boolean snmpOpen(CfgMgrDevDriverObj driver) throws ReflectiveOperationException {
        // Reads the private field by reflection. Renaming m_snmp in CfgMgrDevDriverObj makes this
        // throw NoSuchFieldException.
        Field session = CfgMgrDevDriverObj.class.getDeclaredField("m_snmp");
        session.setAccessible(true);
        return session.get(driver) != null;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
