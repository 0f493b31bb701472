/*
 * Config management driver for a wireless access point. Configuration is read from and sent to the
 * device through a new CmCli420wl session on each call, while hardware, boot ROM, OS and ROM
 * versions come from SNMP gets wrapped in open and close. A static mutex shared by every instance
 * lets only one get or send session run at a time. initialize may replace the version OIDs from
 * properties. The scpOption value picks TFTP only, SCP only, or SCP with a fallback to TFTP, and
 * waitForReboot polls SNMP until the device answers or the timeout passes.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.util.Mutex;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;

import java.io.IOException;

/**
 * Cm420wl is the Config Manager device driver for the 420wl access point.
 * Configuration data is read from and sent to the device through the
 * Cli driver; hardware, OS and ROM versions are read through SNMP.
 */
public class Cm420wl extends CfgMgrDevDriverObj {

    /* MIB-II variables */
    private static final String     OID_sysDescr            = ".1.3.6.1.2.1.1.1.0";
    private static final String     OID_sysObjectId         = ".1.3.6.1.2.1.1.2.0";

    /* Access point specific variables */
    private static final String     OID_420                 = ".1.3.6.1.4.1.11.2.3.7.11.37";
    /* Version table */
    private static final String     OID_swHardwareVer       = OID_420 + ".1.1.0";
    /**
     * The version OIDs are leaves under the access point subtree above: hardware is .1.1.0, boot
     * ROM is .1.2.0 and opcode is .1.3.0.
     */
    private static final String     OID_swBootRomVer        = OID_420 + ".1.2.0";
    private static final String     OID_swOpCodeVer         = OID_420 + ".1.3.0";

    /**
     * These are not final because initialize overwrites them, and they are static, so the last
     * driver initialized sets the OIDs for all instances.
     */
    private static String OID_swHardwareVersion        = OID_swHardwareVer;
    private static String OID_swBootRomVersion         = OID_swBootRomVer;
    private static String OID_swOpCodeVersion          = OID_swOpCodeVer;

    private static final int       DOWNLOAD_WAIT_MILLIS  = 3000;
    /**
     * Pause in milliseconds between reboot polls.
     */
    private static final int       TRY_PERIOD            = 1000;

    private static final String RUNNING_CONFIG_FILENAME = "syscfg";

    /**
     * Overrides are read from the "Properties" subkey, section "HardwareConfig", under the three
     * OID keys below.
     */
    private static final String PROPERTIES_KEY              = "Properties";
    private static final String HARDWARECFG_KEY             = "HardwareConfig";
    private static final String HARDWARE_VER_OID_KEY        = "OID_HARDWARE_VERSION";
    private static final String BOOTROM_VER_OID_KEY         = "OID_BOOTROM_VERSION";
    private static final String OPCODE_VER_OID_KEY          = "OID_OPCODE_VERSION";


    /**
     * Initialize must be called after instantiation before
     * any of a driver implementations assessor methods can be called.
     */
    @Override
    public void initialize(PropertyDB propDb) {
        // The base class is initialized first, before the properties are read.
        super.initialize(propDb);
        // Each lookup passes the built-in OID as its last argument.
        PropertyDB props = propDb.getSubkeyDB(PROPERTIES_KEY);
        OID_swHardwareVersion = props.getString(HARDWARECFG_KEY, HARDWARE_VER_OID_KEY, OID_swHardwareVer);
        OID_swBootRomVersion = props.getString(HARDWARECFG_KEY, BOOTROM_VER_OID_KEY, OID_swBootRomVer);
        OID_swOpCodeVersion = props.getString(HARDWARECFG_KEY, OPCODE_VER_OID_KEY, OID_swOpCodeVer);
    }

    /**
     * Gets running/startup configuration from device.  This involves using cli driver.
     * Returns configuration as String.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption)
    		throws CfgMgrException {
        // Each call builds its own CLI driver from the device id, the tracer and the inherited
        // private data.
        CmCli420wl cliDriver = new CmCli420wl(devid, getTracer(), m_privateData);
		IFileTransferHandle transferHandle = null;
		String res = "";

		// The option must equal one of the listed values exactly. Any other combination skips
		// every branch and returns the empty string without contacting the device.
		if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
	        try {
	            // The lock is taken before login, so a second thread blocks here until the first
	            // thread's session is done.
	            lock();
	            cliDriver.loginAuthenticate();
	            res = cliDriver.getSwConfig();
	            cliDriver.logout();
	        } catch (CfgMgrException e) {
	            // Logout is tried again after a failure, and its own errors are ignored so that
	            // the original exception is the one rethrown.
	            try { cliDriver.logout(); } catch (Exception ex) {}
	            throw e;
	        } finally {
	            // The one release of the lock taken above, on every path.
	            unlock();
	        }
		} else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
		   	// If no secure handle is available this throws. If a handle is returned, this branch
		   	// does no transfer and returns the empty string.
		   	transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
		   	if(transferHandle == null) {
		   		res = res + "SecureCopy not supported for this device.";
		   		throw new CfgMgrException(res);
		   	}
		} else if((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
				  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))||
				  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)))
		{
			// Fallback case. Without a handle the result is "SecureCopy not supported for this
			// device. proceeding with TFTP..$&$" followed by the configuration. With a handle it
			// is " proceeding with TFTP..$&$" followed by the configuration.
			transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null) {
				res = res + "SecureCopy not supported for this device.";
			}
			// The "$&$" marker ends the status text, and the CLI result follows it.
			res = res + " proceeding with TFTP..$&$";
			try {
				lock();
				cliDriver.loginAuthenticate();
				res = res + cliDriver.getSwConfig();
				cliDriver.logout();
			} catch (CfgMgrException e) {
				try { cliDriver.logout(); } catch (Exception ex) {}
				throw e;
			} finally {
				unlock();
	        }
		}

		if(res.equals("SecureCopy not supported for this device.")) {
			throw new CfgMgrException(res);
		}
		return res;
    }

    @Override
    public String extractIpAddress(String config, String oldIpAddress) {
        // The address is never parsed from the configuration; the old address is returned
        // unchanged.
        return oldIpAddress;
    }

    /**
     * Returns hardware version of device
     */
    @Override
    public String getHwConfig(DevID devid)
        throws CfgMgrException
    {
        String res = "";

        try {
            // The SNMP session is opened per call and closed in finally, whether the get succeeds
            // or fails.
            open(devid);
            res = getHwConfigFromDevice(devid);
        } catch (IOException ioe) {
            // An IOException here is turned into an error text returned as the result. A
            // CfgMgrException from the device query still propagates.
            res = "Error Initiating Snmp" + ioe.toString();
        } finally {
            close();
        }

        return res;
    }

    /**
     * Get hardware config on the device through SNMP
     */
    protected String getHwConfigFromDevice(DevID devid)
        throws CfgMgrException
    {
	    String hwVersion;
	    String bootRomVersion;
        try {
            // Hardware is read before boot ROM, and the first failure stops both and throws with
            // code 25.
            hwVersion = getString(OID_swHardwareVersion);
            bootRomVersion = getString(OID_swBootRomVersion);
        } catch (IOException e) {
            stackTrace(5, "CmCli420wl: getHwConfig: SNMP Get Failure: " + devid, e);
            throw new CfgMgrException("SNMP get Failure: " + e.toString(), 25);
        }
		// For example, with "A" and "B" the result is "H/W version: A\nBoot Rom verson: B".
		return "H/W version: " + hwVersion + "\nBoot Rom verson: " + bootRomVersion;
    }

    /**
     * Returns OS version of device
     */
    @Override
    public String getOsVersion(DevID devid)
        throws CfgMgrException
    {
        String res = null;

        try {
            open(devid);
            res = getOsVersionFromDevice(devid);
        } catch (IOException ioe) {
            // Unlike getHwConfig, an SNMP setup failure here is thrown, not returned as text.
            throw new CfgMgrException(ioe.toString());
        } finally {
            close();
        }

        return res;
    }

    /**
     * Get OS version on the device through SNMP
     */
    protected String getOsVersionFromDevice(DevID devid)
        throws CfgMgrException
    {
        try {
            return getString(OID_swOpCodeVersion);
        } catch (IOException e) {
            stackTrace(5, "CmCli420wl: getOsVersion: SNMP Get Failure: " + devid, e);
            throw new CfgMgrException("Accessing version table: SNMP get Failure: " + e.toString(), 25);
        }
    }


    /**
     * Sends configuration data to device.  This involves using cli driver.
     */
    @Override
    public String sendConfig(DevID devid, String fileName,
                            String hostName, long scpOption)
        throws CfgMgrException
    {
        CmCli420wl cliDriver = new CmCli420wl(devid, getTracer(), m_privateData);
		IFileTransferHandle transferHandle = null;
		String res = "";

		if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
	        try {
	            lock();
	            cliDriver.loginAuthenticate();
	            res = cliDriver.sendConfig(fileName, hostName);
	            cliDriver.logout();
	        } catch (CfgMgrException e) {
	            try { cliDriver.logout(); } catch (Exception ex) {}
	            throw e;
	        } finally {
	            unlock();
	        }
		} else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
		   	transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
		   	if(transferHandle == null) {
		   		res = res + "SecureCopy not supported for this device.";
		   		throw new CfgMgrException(res);
		   	}
		} else if((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
				  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
				  (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)))
		{
			transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null) {
				res = res + "SecureCopy not supported for this device.";
			}
			res = res + " proceeding with TFTP..$&$";
			try {
				lock();
				cliDriver.loginAuthenticate();
				res = res + cliDriver.sendConfig(fileName, hostName);
				cliDriver.logout();
			} catch (CfgMgrException e) {
				try { cliDriver.logout(); } catch (Exception ex) {}
				throw e;
			} finally {
				unlock();
	        }
		}

		if(res.equals("SecureCopy not supported for this device.")) {
			throw new CfgMgrException(res);
		}

	    return res;
    }

    /**
     *  This method will be called after the device reboots.
     *  return value must be true if it can actually know that
     *  device completed its reboot and ready for action.
     */
    @Override
    public boolean waitForReboot(DevID devid, long timeout)
        throws CfgMgrException
    {
		return waitForDeviceReboot(devid, timeout);
	}

	/**
	 * Sleeps one second before timing starts. Interrupts are ignored, so the total time can exceed
	 * the timeout by that second plus one poll period.
	 */
	private boolean waitForDeviceReboot(DevID devid, long timeout)
		throws CfgMgrException
	{
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ie) {}

        trace(7, "Cm420wl::waitForReboot devid=" + devid.toString() + " \ttimeout=" + timeout);
		int loop = 0;
		boolean bDevReady = false;

		// Both stamps are equal, so elapsed starts at zero. A positive timeout always gets at
		// least one poll, while zero or a negative timeout returns false with no poll.
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		long elapsed = t2 - t1;

		while (!bDevReady  &&  elapsed < timeout) {
			++loop;

			try {
				// the device is ready once it answers an SNMP query again
				getSysOID(devid);

				trace(5, "Cm420wl::waitForReboot returned ");

				bDevReady = true;
			}
			catch (IOException e) {
                trace(8, "Cm420wl::waitForReboot waiting for reboot: attempt="+loop+" Elapsed="+elapsed);
			}

			// one second wait in between
			try { Thread.sleep(TRY_PERIOD); } catch (InterruptedException ie) {}

			// Elapsed is measured after the pause, so the pause also follows a successful poll.
			// With a 5000 ms timeout and quick failures, about five attempts are made.
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;
		}

        trace(7, "Cm420wl::waitForReboot Complete bDevRead=" + bDevReady + " \tElapsed=" + elapsed);
		return bDevReady;
	}

    /**
     * Returns Rom version of device
     */
    public String getRomVersion(DevID devid)
        throws CfgMgrException
    {
        String res = "";

        try {
            open(devid);
            res = getRomVersionFromDevice(devid);
        } catch (IOException ioe) {
            res = "Error Initiating Snmp" + ioe.toString();
        } finally {
            close();
        }

        return res;
    }

    /**
     * Get ROM version on the device, this is performed by parsing
     * sysDescriptor
     */
    private String getRomVersionFromDevice(DevID devid)
        throws CfgMgrException
    {
        try {
            String res = getString(OID_sysDescr);
            // Needs to parse the sysDescr string
            res = res.substring(res.lastIndexOf("v")+1, res.length()).trim();

            return res;
        } catch (IOException e) {
            stackTrace(5, "CfgMgrSnmp420: getRomVersionFromDevice: SNMP Get Failure: " + devid, e);
            throw new CfgMgrException("Accessing sysDescriptor: " + e.getMessage(), 25);
        }
    }

	/**
	 * Acquire the CliDriver binary-semaphore.
	 */
	public void lock() {
		// Blocks until the shared mutex is free. Every lock must be matched by unlock, which the
		// get and send paths do in finally.
		m_lock.waitForSignal();
	}

	/**
	 * Release the CliDriver binary-semaphore.
	 */
	public void unlock() {
		m_lock.releaseMutex();
	}

    @Override
    public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
        // Returns an already authenticated session. This path neither takes the shared lock nor
        // logs out.
        CmCli420wl cliDriver = new CmCli420wl(devid, getTracer(), m_privateData);

        cliDriver.loginAuthenticate();

        return cliDriver;
    }

    /**
     * Static, so it is shared by every driver instance in the process.
     */
    private static Mutex m_lock = new Mutex(false);
}
