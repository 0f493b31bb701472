// Stands in for the host's class of this name: the base of every config manager driver. It keeps
// the driver's settings and tracer, opens the SNMP session to a device (m_snmp, m_ftarget) and
// reads single values on it, probes a device after a reboot, looks for a secure copy channel and
// names files in the host's download directory.
package com.hp.nis.drivers.cfgmgr;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.procurve.netmgmt.core.fsnmp.FTarget;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class CfgMgrDevDriverObj {
    private static final String DOWNLOAD_DIR = "./data/download/";
    private static final int SNMP_TIMEOUT_MILLIS = 2000;
    private static final int SNMP_RETRIES = 1;
    private static final int PROBE_TIMEOUT_MILLIS = 1000;
    private static final int SSH_PORT = 22;
    private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";

    protected PropertyDB m_privateData;
    protected SnmpSession m_snmp;
    protected FTarget m_ftarget;
    private TracerIF m_tracer;

    public void initialize(PropertyDB propDb) {
        m_privateData = propDb;
    }

    public void setTracer(TracerIF tracer) {
        m_tracer = tracer;
    }

    public TracerIF getTracer() {
        return m_tracer;
    }

    protected void trace(int severity, String content) {
        if (m_tracer != null) {
            m_tracer.trace(severity, content);
        }
    }

    protected void stackTrace(int severity, String msg, Throwable t) {
        if (m_tracer != null) {
            m_tracer.stackTrace(severity, msg, t);
        }
    }

    /** Opens the SNMP session to the device; a session already open is closed first. */
    protected void open(DevID devid) throws IOException {
        close();
        m_snmp = new SnmpSession();
        m_ftarget = new FTarget(devid.getAddress(), devid.getReadCommunity(),
                devid.getWriteCommunity(), SNMP_TIMEOUT_MILLIS, SNMP_RETRIES);
    }

    protected void close() {
        if (m_snmp != null) {
            m_snmp.close();
            m_snmp = null;
        }
    }

    protected String getString(String oid) throws IOException {
        return get(m_snmp, m_ftarget, oid).getPdu().getVal(0).asString();
    }

    protected long getLong(String oid) throws IOException {
        String value = getString(oid);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException(oid + " is not a number: " + value);
        }
    }

    /** One GET of sysObjectID on a session of its own; IOException when the device does not answer. */
    protected String getSysOID(DevID devid) throws IOException {
        SnmpSession session = new SnmpSession();
        try {
            FTarget target = new FTarget(devid.getAddress(), devid.getReadCommunity(),
                    devid.getWriteCommunity(), PROBE_TIMEOUT_MILLIS, 0);
            return get(session, target, OID_sysObjectID).getPdu().getVal(0).asString();
        } finally {
            session.close();
        }
    }

    private static Msg get(SnmpSession session, FTarget target, String oid) throws IOException {
        if (session == null) {
            throw new IOException("SNMP session is not open");
        }
        Msg req = session.createMsg(target);
        req.getPdu().addOid(oid);
        Msg resp = session.get(target, req);
        if (!resp.isOk()) {
            throw new IOException(resp.getErrString());
        }
        return resp;
    }

    /** A secure copy channel when the device accepts a connection on its SSH port, else null. */
    protected IFileTransferHandle getSecureFileTransferHandle(DevID devid) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(devid.getAddress(), SSH_PORT), SNMP_TIMEOUT_MILLIS);
            return new SCPTransfer(devid);
        } catch (IOException e) {
            return null;
        }
    }

    /** A file name not yet used in the download directory. */
    protected String getUniqueFilename() {
        String name;
        int n = 0;
        do {
            name = "cfg" + System.currentTimeMillis() + "_" + n++;
        } while (new File(DOWNLOAD_DIR + name).exists());
        return name;
    }

    public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

    public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
            throws CfgMgrException;

    public abstract String getHwConfig(DevID devid) throws CfgMgrException;

    public abstract String getOsVersion(DevID devid) throws CfgMgrException;

    public abstract String getRomVersion(DevID devid) throws CfgMgrException;

    public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

    public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

    public abstract String extractIpAddress(String config, String oldIpAddress);
}
