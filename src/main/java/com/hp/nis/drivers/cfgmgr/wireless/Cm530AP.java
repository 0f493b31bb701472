package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class contains the methods used to get and set the configuration from a
 * HP ProCurve Access point 530 device.
 * 
 */

public class Cm530AP extends CfgMgrDevDriverObj {

  // 530AP software version
  public static final String OID_hpWlanSystem = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2.2";

  public static final String OID_hpWlanSystemMIB = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2.2.1";

  public static final String OID_hpWlanSystemSoftware = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2.2.1.1";

  public static final String OID_hpWlanSystemSWVersion = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2.2.1.1.1.0";

  public static final String OID_hpWlanIap = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2";

  public static final String OID_hpWlanApRadioDescription = ".1.3.6.1.4.1.11.2.14.11.6.4.1.2.3.1.1.1.1.11";

  private static final String OID_sysDescr = ".1.3.6.1.2.1.1.1.0";

  private static final long TRY_PERIOD = 2000; // 2 seconds between attempts

  private static final long INITIAL_WAIT = 1000 * 10; // 10 seconds

  /**
   * Retrieves the software configuration from the device.
   * 
   * @param devid DevID for the device to retrieve the configuration from
   * @param scpOption preferred scp option
   * @return String response for displaying success/failure of request
   * @exception CfgMgrException
   */
  @Override
  public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {
    IFileTransferHandle transferHandle = null;
    String res = "";

    // TFTP ONLY
    if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
      CmCli530AP cliDriver = new CmCli530AP(devid, getTracer(), m_privateData);

      try {
        cliDriver.loginAuthenticate();
        res = cliDriver.getSwConfig(devid);
        cliDriver.logout();
      }
      catch (Exception e) {
        cliDriver.logout();
        throw new CfgMgrException("here " + e.getMessage());
      }
      // SCP ONLY
    }
    else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {

      // On SCP_ONLY with a handle, nothing is fetched and "" is returned. The handle is only
      // checked for null and is never used for a transfer here.
      transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
      if (transferHandle == null) {
        res = res + "SecureCopy not supported for this device.";
        throw new CfgMgrException(res);
      }
      // SCP PREFERRED
    }
    else {
      // Only these three flag combinations reach the TFTP fallback. Any other scpOption value
      // falls through with res still "", and the method returns an empty string without
      // transferring anything.
      if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED))
          || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))
          || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
              | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {

        transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
        if (transferHandle == null) {
          res = res + "SecureCopy not supported for this device.";
        }

        // "$&$" is appended after the SCP notice, and the CLI result follows it.
        res = res + " proceeding with TFTP..$&$";

        CmCli530AP cliDriver = new CmCli530AP(devid, getTracer(), m_privateData);

        try {
          cliDriver.loginAuthenticate();
          res = res + cliDriver.getSwConfig(devid);
          cliDriver.logout();

        } catch (Exception e) {
          cliDriver.logout();
          throw new CfgMgrException("here " + e.getMessage());
        }
      }
    }
    // A result equal to this exact text can only come from the SCP-preferred branch when no secure
    // handle exists. Every other path either has already thrown or has added the CLI result to
    // res. Changing the message literal in either place breaks this check.
    if (res.equals("SecureCopy not supported for this device.")) {
      throw new CfgMgrException(res);
    }
    return res;
  }

  /**
   * Gets the Hardware Configuration details. Uses the SNMP
   * 
   * @param devid DevID for the device to retrieve the configuration from
   * @return String response
   * @exception CfgMgrException
   */
  @Override
  public String getHwConfig(DevID devid) throws CfgMgrException {

    String res = "";

    try {
      open(devid);
      res = getHwConfigFromDevice(devid);
    }
    catch (IOException ioe) {
      // IO failures are returned as text, not thrown, so callers must inspect the string. close()
      // runs on both paths.
      res = "Error Initiating Snmp" + ioe.toString();
    }
    close();
    return res;
  }

  /**
   * Gets the Hardware Configuration details from the device.
   * 
   * @param devid DevID for the device to retrieve the hardware configuration from
   * @return String response
   * @exception CfgMgrException
   */
  protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException {

    String res = "";
    Msg req = m_snmp.createMsg(m_ftarget);
    Pdu pdu = req.getPdu();
    // adds the radio description oid for first radio. will get the walk for the table
    // (first oid in the table)
    pdu.addOid(OID_hpWlanApRadioDescription);

    WalkTable walk = m_snmp.walk(m_ftarget, req);

    // A null walk means the device did not answer. "Timeout" is returned as text rather than
    // thrown.
    if (walk == null) {
      stackTrace(5, "Cm530AP: getHwConfig: Device Timeout: Failure: "
          + devid.toString(), null);
      res = res + "Timeout";
      return res;
    }

    // Check for errors
    // checking the endMsg for errors.
    if (!walk.getEndMsg().isOk()) {
      stackTrace(5, "Cm530AP: getHwConfig: "
          + "Accessing Hardware Info: Failure: " + devid.toString(), new IOException(
          walk.getEndMsg().getErrString()));
      res = res + "Exception";
    }

    int rows = walk.getNumRows();
    int cols = walk.getNumCols();

    for (int r = 0; r < rows; r++) {

      // c advances only inside getVal(r, c++). The two calls before it read the same cell and
      // discard the result. Every column of every row is appended, one value per line.
      for (int c = 0; c < cols;) {
        walk.getOid(r, c);
        walk.getVal(r, c);
        String sDesc = walk.getVal(r, c++).asString();
        res = res + sDesc + "\n";
      }
    }
    return res;
  }

  /**
   * Method for getting the OS Version information from the hpWlanSystemSWVersion MIB
   * using SNMP session.
   * 
   * @param devid DevID for the device to retrieve the OS version information from
   * @return String response
   * @exception CfgMgrException
   */
  @Override
  public String getOsVersion(DevID devid) throws CfgMgrException {
    String res = null;
    // No retry logic here: a failure to connect is caught and reported as an exception.
    try {
      open(devid);
      res = getOsVersionFromDevice(devid);
    } catch (IOException ioe) {
      throw new CfgMgrException(ioe.toString());
    } finally {
      // The SNMP session does not stay open when open() or the get fails.
      close();
    }
    return res;
  }

  /**
   * Method for getting the OS Version information from the hpWlanSystemSWVersion MIB
   * using SNMP session.
   * 
   * @param devid DevID for the device to retrieve the OS version information from
   * @return String response
   * @exception CfgMgrException
   */
  protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
    String res = null;

    try {
      res = getString(OID_hpWlanSystemSWVersion); // get the hpWlanSystemSWVersion

      trace(5, "Cm530AP: getOsVersion: "
          + "Accessing hpWlanSystemSWVersion: " + devid.toString() + " hpWlanSystemSWVersion: "
          + res);

      return res;
    }
    catch (IOException e) {
      stackTrace(5, "Cm530AP: getOsVersion: "
          + "Accessing hpWlanSystemSWVersion: Failure: " + devid.toString(), e);
      // IO failures become CfgMgrException with code 25. getRomVersionFromDevice uses the same
      // code.
      throw new CfgMgrException("Retrieving OS Version: SNMP Get Failure: " + e.toString(),
          25);
    }
  }

  /**
   * Retrieves the rom version information from the sysDescription MIB using SNMP session.
   * 
   * @param devid DevID for the device to retrieve the ROM version information from
   * @return String response
   * @exception CfgMgrException
   */
  public String getRomVersion(DevID devid) throws CfgMgrException {
    String res = null;

    try {
      open(devid);
      res = getRomVersionFromDevice(devid);
    }
    catch (IOException ioe) {
      throw new CfgMgrException(ioe.toString());
    } finally {
      close();
    }
    return res;
  }

  /**
   * Retrieves the Rom Version information from the sysDescription MIB using SNMP session.
   * 
   * @param devid DevID for the device to retrieve the ROM version information from
   * @return String response
   * @exception CfgMgrException
   */
  protected String getRomVersionFromDevice(DevID devid) throws CfgMgrException {
    String res = null;

    try {
      res = getString(OID_sysDescr); // get the sysDescr
      res = parseRomVersionInSysDescr(res);

      trace(5, "Cm530AP: getRomVersion: "
          + "Accessing OID_sysDescr: " + devid.toString() + " RomVersion: " + res);
      return res;
    }
    catch (IOException e) {
      stackTrace(5, "Cm530AP: getRomVersion: "
          + "Accessing OID_sysDescr: Failure: " + devid.toString(), e);
      throw new CfgMgrException("Retrieving Rom Version: SNMP Get Failure: " + e.toString(),
          25);
    }
  }

  /**
   * Takes the text after the first "boot version" in sysDescr, trimmed. For "... boot version
   * 2.1.0" it returns "2.1.0". If the key is absent, it returns "".
   */
  private String parseRomVersionInSysDescr(String response) {
    String key = "boot version", res = "";
    int ind = response.indexOf(key);
    if (ind < 0) {
      return res;
    }
    res = response.substring(ind + key.length(), response.length()).trim();
    return res;
  }

  /**
   * Sends the configuration file on the device through the TFTP session
   * 
   * @param devid DevID for the device to retrieve the configuration from
   * @param fileName filename cotaining the configuration information
   * @param hostName host to transfer the configuration from
   * @param scpOption preferred scp option
   * @return String response message for displaying the success/failure status.
   * @exception CfgMgrException
   */
  @Override
  public String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
      throws CfgMgrException {

    IFileTransferHandle transferHandle = null;
    String res = "";

    // TFTP ONLY
    if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
      // Unlike getSwConfig, only CfgMgrException is caught. Any other exception skips logout and
      // leaves the CLI session open.
      CmCli530AP cliDriver = new CmCli530AP(devid, getTracer(), m_privateData);

      try {
        cliDriver.loginAuthenticate();
        res = cliDriver.sendConfig(fileName, hostName);
      }
      catch (CfgMgrException e) {
        cliDriver.logout();
        throw new CfgMgrException(e.getMessage());
      }
      cliDriver.logout();

      // SCP ONLY
    }
    else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
      // A non-null handle ends the branch with res "", so no file is sent over SCP here.
      transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
      if (transferHandle == null) {
        res = res + "SecureCopy not supported for this device.";

        throw new CfgMgrException(res);
      }

      // SCP PREFERRED
    }
    else {

      // Same three accepted combinations as in getSwConfig. Any other value returns "" without
      // sending.
      if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED))
          || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))
          || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY
              | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {

        transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
        if (transferHandle == null) {
          res = res + "SecureCopy not supported for this device.";
        }

        res = res + " proceeding with TFTP..$&$";

        CmCli530AP cliDriver = new CmCli530AP(devid, getTracer(), m_privateData);

        try {
          cliDriver.loginAuthenticate();
          res = res + cliDriver.sendConfig(fileName, hostName);
        }
        catch (CfgMgrException e) {
          cliDriver.logout();
          throw new CfgMgrException(e.getMessage());
        }
        cliDriver.logout();
      }
    }
    if (res.equals("SecureCopy not supported for this device.")) {
      throw new CfgMgrException(res);
    }
    return res;
  }

  /**
   * Waits until the device answers SNMP again after a reboot.
   */
  @Override
  public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException {
    // FIXME: Need to add the check for send operation status before
    // returning true.
    // Check for SNMP availability
    // This requires SNMP is turned on for waitForReboot
    return waitForDeviceReboot(devid, timeout);
  }

  /**
   * Sleeps INITIAL_WAIT (10 s) before the first probe. It then polls getSysOID every TRY_PERIOD (2
   * s) until it succeeds or timeout ms have passed since polling began. With timeout 60000, the
   * total wait is about 70 s plus the probe time. An interrupt only cuts the current sleep short,
   * and the loop keeps going.
   */
  private boolean waitForDeviceReboot(DevID devid, long timeout) throws CfgMgrException {
    trace(7, "Cm530AP::waitForReboot" + " devid=" + devid.toString()
        + " \ttimeout=" + timeout);
    try {
      Thread.sleep(INITIAL_WAIT);
    }
    catch (InterruptedException ie) {
      // do nothing
    }
    int loop = 0;
    boolean bDevReady = false;
    long t1 = System.currentTimeMillis();
    long t2 = System.currentTimeMillis();
    long elapsed = t2 - t1;
    // A timeout of 0 or less skips the loop, so the method returns false without probing.
    while ((!bDevReady) && (elapsed < timeout)) {
      loop++;
      try {
        // try to GET sysObjectId
        getSysOID(devid);
        trace(5, "Cm530AP::waitForReboot returned");
        bDevReady = true;
      }
      catch (IOException e) {
        trace(8, "Cm530AP::waitForReboot waiting for reboot: attempt="
            + loop + " Elapsed=" + elapsed);
      }
      // This sleep also runs after a successful probe, adding 2 s before returning true.
      try {
        Thread.sleep(TRY_PERIOD);
      }
      catch (InterruptedException ie) {
        // nothing
      }
      t2 = System.currentTimeMillis();
      elapsed = t2 - t1;
    }
    trace(7, "Cm530AP::waitForReboot Complete bDevRead=" + bDevReady
        + " \tElapsed=" + elapsed);
    return bDevReady;
  }

  /**
   * The IP address is not read from the configuration of this device; the old
   * address is returned unchanged.
   * 
   * @param config String representation of the config file
   * @param oldIpAddress old IP address for the device
   * @return the old IP address
   */
  @Override
  public String extractIpAddress(String config, String oldIpAddress) {
    return oldIpAddress;
  }

  /**
   * Manual runner that prints OS version, ROM version and hardware config for one device. Any
   * exception is printed and not rethrown.
   */
  public static void main(String[] arg) throws Exception {
    DevID devId = new DevID(InetAddress.getByName(arg.length > 0 ? arg[0] : "203.0.113.10"), "530AP");
    devId.setCliParameters("admin", "admin", "admin", "admin", "admin");
    devId.setSnmpParameters("public", "public");

    Cm530AP cm = new Cm530AP();
    TracerIF tr = new RunnerTracer();
    cm.setTracer(tr);
    try {

      String ver = cm.getOsVersion(devId);
      System.out.println("os version : " + ver.trim());

      ver = cm.getRomVersion(devId);
      System.out.println("rom version : " + ver.trim());

      ver = cm.getHwConfig(devId);
      System.out.println("hardware config : " + ver.trim());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Console tracer for main. stackTrace prints the stack only when t is given.
   */
  private static class RunnerTracer implements TracerIF {
    @Override
    public void trace(int severity, String content) {
      System.out.println(content);
    }

    @Override
    public void stackTrace(int severity, String msg, Throwable t) {
      System.out.println(msg);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  @Override
  public AbstractDeviceCliSession openSession(DevID devId) throws CfgMgrException {
    CmCli530AP cli = new CmCli530AP(devId, getTracer(), m_privateData);
    cli.loginAuthenticate();
    return cli;
  }

} // end Cm530AP
