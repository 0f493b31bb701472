/*
 * Pulls and pushes device configuration through a CmCli420awl CLI session, and reads hardware,
 * boot ROM, OS and ROM versions over SNMP. getSwConfig and sendConfig branch on scpOption: the
 * plain TFTP value and the three combinations that carry a fallback flag go through the CLI, while
 * the SCP-only value only checks for a secure transfer handle. Before sending, scanFileForIPPool
 * may rewrite the file under ./data/download and record a new address in instance fields. If that
 * address differs, sendConfig applies the file, waits for the device, compares MAC addresses and
 * resets it. Every CLI exchange runs under one static mutex shared by all instances.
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
import com.procurve.netmgmt.core.fsnmp.Msg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides the configuration management functionality like SendConfig
 * through CLI/TFTP for an AWL 420 device.
 * This class is also responsible for getting device information through
 * Snmp like hardware, software and os version.
 *
 */
public class Cm420awl extends CfgMgrDevDriverObj {

	
/**
     * Initialize by reading object identifiers from config DB.
     */
    public void initialize(PropertyDB ptPd) {
        // The parent is initialized first. Each OID falls back to its built-in default when the
        // HardwareConfig subkey lacks it. The targets are static, so the most recent initialize
        // call sets them for every instance.
        super.initialize(ptPd);
        PropertyDB pt = ptPd.getSubkeyDB(PROPERTIES_KEY);
        OID_swHardwareVersion =
                pt.getString(HARDWARECFG_KEY, HARDWARE_VER_OID_KEY, OID_swHardwareVer);
        OID_swBootRomVersion =
                pt.getString(HARDWARECFG_KEY, BOOTROM_VER_OID_KEY, OID_swBootRomVer);
        OID_swOpCodeVersion =
                pt.getString(HARDWARECFG_KEY, OPCODE_VER_OID_KEY, OID_swOpCodeVer);
    }
    
	
	/**
	 * Returns the configuration text read over the CLI. For the fallback combinations the text is
	 * prefixed with a notice ending in "$&$", for example " proceeding with TFTP..$&$" followed by
	 * the config. An scpOption matching none of the branches returns "".
	 */
	public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {
		CmCli420awl cliDriver = new CmCli420awl(devid, getTracer(), m_privateData);
		
		IFileTransferHandle transferHandle = null;
		String res = "";
		
		// The lock is taken before login so that only one CLI session runs at a time. The finally
		// block unlocks on every exit, including a failed login.
		if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
   	        try {
	            trace(5, "Invoking lock for ip: " + devid.getIpAddress());
	            lock();
		        cliDriver.loginAuthenticate();
				res = cliDriver.getSwConfig();
				trace(5, "executed cliDriver.getSwConfig(): ");
				cliDriver.logout();
            }
            catch (CfgMgrException e) {
            	// Logout errors are swallowed so that the original CfgMgrException is the one
            	// rethrown.
            	try { cliDriver.logout(); } catch (Exception ex) {}
				throw e;
            } finally {
				trace(5, "Invoking unlock for ip: " + devid.getIpAddress());
            	unlock();
            }
		} else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
        	// No transfer happens in this branch. It throws when no secure handle exists and
        	// otherwise returns "".
        	transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
        	if (transferHandle == null) {
        		res += "SecureCopy not supported for this device.";
				throw new CfgMgrException(res);
        	}
		} else if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
        	transferHandle = (SCPTransfer)getSecureFileTransferHandle(devid);
        	if (transferHandle == null) {
        		res += "SecureCopy not supported for this device.";
        	}
        	// The notice is kept even when a handle exists, so the result always starts with the
        	// fallback text before the CLI output.
        	res += " proceeding with TFTP..$&$";
        	try {
	            trace(5, "Invoking lock for ip: " + devid.getIpAddress());
	            lock();
		        cliDriver.loginAuthenticate();
				res += cliDriver.getSwConfig();
				cliDriver.logout();
            }
            catch (CfgMgrException e) {
            	try { cliDriver.logout(); } catch (Exception ex) {}
				throw e;
            } finally {
				trace(5, "Invoking unlock for ip: " + devid.getIpAddress());
            	unlock();
            }
		}	
		if(res.equals("SecureCopy not supported for this device."))
		throw new CfgMgrException(res);
		return res;
	}
	
    
	
	/**
	 * A failure to open the SNMP session is returned as text starting with "Error Initiating Snmp"
	 * instead of being thrown. Get failures inside getHwConfigFromDevice still throw. close runs
	 * in every case.
	 */
	public String getHwConfig(DevID devid) throws CfgMgrException {
		String res = "";
		
		try {
            open(devid);
            res = getHwConfigFromDevice(devid);
		}
		catch (IOException ioe){
			res = "Error Initiating Snmp" + ioe.toString();
		} finally {
			close();
		}
		return res;
	}
	
	
	protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException {
		String hwVersion;
		String bootRomVersion;
		
		try {
			hwVersion = getString(OID_swHardwareVersion);
			bootRomVersion = getString(OID_swBootRomVersion);
		}
        catch (IOException e) {
            stackTrace(5,"CmCli420awl: getHwConfig: SNMP Get Failure: " + devid, e);
            // Code 25 accompanies SNMP get failures here and in the other SNMP readers of this
            // class.
            throw new CfgMgrException("SNMP get Failure: " + e.toString(), 25);
		}

		return "H/W version: " + hwVersion + "\nBoot Rom verson: " + bootRomVersion;
	}


	/**
	 * Unlike getHwConfig, a failure to open the SNMP session is thrown as a CfgMgrException.
	 */
	public String getOsVersion(DevID devid) throws CfgMgrException {
		String res = null;
		
		try {
            open(devid);
            res = getOsVersionFromDevice(devid);
		}
		catch (IOException ioe) {
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}
		return res;
	}
	
	    
	protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
		try {
			return getString(OID_swOpCodeVersion);
        }
        catch (IOException e) {
    		stackTrace(5,"CmCli420awl: getOsVersion: SNMP Get Failure: " + devid, e);
            throw new CfgMgrException("Accessing version table: SNMP get Failure: " + e.toString(),
	                                  25);
        }
	}
	
  
	/**
	 * Returns the CLI result. After an address change it returns the reset result with "$:" and an
	 * address appended, or "Failure:". It throws when SCP alone is requested and unavailable.
	 */
	public String sendConfig(DevID devid, String fileName, String hostName, long scpOption) throws CfgMgrException {
		
		CmCli420awl cliDriver = new CmCli420awl(devid, getTracer(), m_privateData);
		
		IFileTransferHandle transferHandle = null;
		String res = "";
		// On an address change the lock is released early, before the waits for the device.
		boolean released = false;
		// The MAC address and the file scan are read before locking, at the old address. A failed
		// MAC read gives "".
		String oldMacAddress = getMacAddress(devid);
		String oldIPAddress = devid.getIpAddress();
		// Besides returning the target address, the scan sets m_isFileModified, m_configFile and
		// m_newIPAddress.
		String newIPAddress = scanFileForIPPool(fileName, oldIPAddress);
		
		// When the scan wrote a rewritten copy, the downloaded original is deleted and the
		// unique-named copy is sent instead. A failed delete is only traced.
		if (isFileChanged()) {
			String localFileName = "./data/download/" + fileName;
			
		    File f = new File(localFileName); 		    
		    if(!f.delete()) {
		    	trace(5, "Cm420awl: sendConfig unable to delete file: " + localFileName);
		    }
			
			fileName = getCfgFileName();
		}
		
		if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
			try {
				lock();
				cliDriver.loginAuthenticate();
		    	// The apply-and-reboot path runs only when the address changes and isEurydice is
		    	// true. Otherwise the file is sent as a plain configuration.
		    	if (isIPAddressChanged(oldIPAddress, newIPAddress) && isEurydice(cliDriver)) {
					res = cliDriver.applyConfig(fileName, hostName);
					cliDriver.logout();
					// The lock is released before the waits because each pingDevice call can block
					// for up to 120000 ms, and resetDevice takes the lock again. released stops
					// the finally block from unlocking a second time.
					unlock();
					released = true;
					if (res.equals("Success:")){
						// Outcomes: the new address answers and has the same MAC, so the device is
						// reset there. The new address is silent but the old one answers, so it is
						// reset at the old address. Neither answers, giving "Failure:". The new
						// address answers with a different MAC, so devid reverts and the result is
						// "Failure:".
						if (!pingDevice(devid, newIPAddress, oldIPAddress)) {
				 			if(pingDevice(devid, oldIPAddress, oldIPAddress)) {
				 				res = resetDevice(devid, oldIPAddress);
				 			} else {
				 				res = "Failure:";
				 			}	
						} else {
							if(isSameDevice(devid, oldMacAddress, newIPAddress)) {
							 	res = resetDevice(devid, newIPAddress);
							} else {
								devid.setIpAddress(oldIPAddress);
								res = "Failure:";
							}
						}
					}
		    	} else {
		    		res = cliDriver.sendConfig(fileName, hostName);
			        cliDriver.logout();
		    	}
			} catch (CfgMgrException e) {
				try {
					// pingDevice and isSameDevice change devid, so the old address is restored
					// before rethrowing.
					devid.setIpAddress(oldIPAddress);
					cliDriver.logout(); 
				} catch (Exception ex) {}
				throw e;
			} finally {
				if (!released) {
					unlock();
				}
			}
		} else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
			// As in getSwConfig, nothing is sent here. The method throws without a handle and
			// returns "" with one.
			transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
	    	if (transferHandle == null) {
	    		res += "SecureCopy not supported for this device.";
				throw new CfgMgrException(res);
	    	}
		} else if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) || (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
	    	transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
	    	if (transferHandle == null) {
	    		res += "SecureCopy not supported for this device.";
	    	}
	    	res += " proceeding with TFTP..$&$";
	    	// The notice is saved because res is overwritten by the CLI or reset result below.
	    	String notice = res;
	    	
	    	try {
				lock();
				cliDriver.loginAuthenticate();
		    	if (isIPAddressChanged(oldIPAddress, newIPAddress) && isEurydice(cliDriver)) {
					res = cliDriver.applyConfig(fileName, hostName);
					cliDriver.logout();
					unlock();
					released = true;
					if (res.equals("Success:")) {
				 		if(!pingDevice(devid, newIPAddress, oldIPAddress)) {
				 			if(pingDevice(devid, oldIPAddress, oldIPAddress)) {
				 				res = resetDevice(devid, oldIPAddress);
				 			} else {
				 				res = "Failure:";
				 			}
				 		} else {
				 	 		if(isSameDevice(devid, oldMacAddress, newIPAddress)) {
				 		 		res = resetDevice(devid, newIPAddress);
				 		 	} else {
				 		 		devid.setIpAddress(oldIPAddress);
				 		 		res = "Failure:";
				 		 	}
				 		}
					}
		    	} else {
		    		res = cliDriver.sendConfig(fileName, hostName);
			        cliDriver.logout();
		    	}
			} catch (CfgMgrException e) {
				try {
					devid.setIpAddress(oldIPAddress);
					cliDriver.logout(); 
				} catch (Exception ex) {}
				throw e;
			} finally {
				if (!released) {
					unlock();
				}
			}
			// The fallback notice and its "$&$" marker come before the CLI result.
			res = notice + res;
		}
		
		if(res.equals("SecureCopy not supported for this device."))
			throw new CfgMgrException(res);
		
		return res;
	}
	
	
    public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException {
        return waitForDeviceReboot(devid, timeout);
    }
    
    
	/**
	 * Sleeps one second, then polls getSysOID, sleeping TRY_PERIOD after every attempt, including
	 * a successful one. It stops at the first success or once elapsed reaches timeout. With 120000
	 * ms this allows at most about 120 attempts, fewer if each SNMP get is slow. Interrupts are
	 * ignored.
	 */
	private boolean waitForDeviceReboot(DevID devid, long timeout) throws CfgMgrException {
		try{Thread.sleep(1000);}catch(InterruptedException ie){}
		trace(7,"Cm420awl::waitForReboot devid=" + devid.toString() + " " + "\ttimeout=" + timeout);
		int loop = 0;
		boolean bDevReady = false;
		
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		// elapsed starts at 0, so any positive timeout allows at least one attempt. A timeout of 0
		// or less returns false without trying.
		long elapsed = t2 - t1;
			
		while(!bDevReady && (elapsed < timeout)) {
			loop++;
			
	        try {
	        	getSysOID(devid);
	        	trace(5,"Cm420awl::waitForReboot returned ");
	        	bDevReady = true;
	        }
	        catch (IOException e) {
	        	trace(8,"Cm420awl::waitForReboot waiting for reboot: attempt=" + loop + " Elapsed=" + elapsed);
	        }
	        
			// Sleep for TRY_PERIOD
			try{Thread.sleep(TRY_PERIOD);}catch(InterruptedException ie){}
	        
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;
		}
				
		trace(7,"Cm420awl::waitForReboot Complete bDevRead=" + bDevReady + " " + "\tElapsed=" + elapsed);
		return bDevReady;
	}
	
	
	/**
	 * As in getHwConfig, an SNMP open failure comes back as text rather than an exception.
	 */
	public String getRomVersion(DevID devid) throws CfgMgrException {
		String res = "";
		
		try {
            open(devid);
            res = getRomVersionFromDevice(devid);
		}
		catch (IOException ioe){
			res = "Error Initiating Snmp" + ioe.toString();
		} finally {
			close();
		}
		return res;
	}
	
	private String getRomVersionFromDevice(DevID devid) throws CfgMgrException {
		try {
			String res = getString(OID_sysDescr);
			
			// Get substring after v(ersion) xyz
			res = res.substring(res.lastIndexOf("v")+1, res.length()).trim();
			return res;
		}
		catch (IOException e) {
			stackTrace(5 , "CfgMgrSnmp420: getRomVersionFromDevice: SNMP Get Failure: "
			                    + devid, e);
            throw new CfgMgrException("Accessing sysDescriptor: " + e.getMessage(),
                                      25);		
		}
	}
	
	
    /**
     * m_lock is static, so lock and unlock exclude callers across all instances of this driver.
     * Each lock must be matched by one unlock.
     */
    public void lock(){
        trace(5,"Inside Cm420awl::lock()");
        m_lock.waitForSignal();
    } 
	
	public void unlock(){
	    trace(5,"Inside Cm420awl::unlock()");
	    m_lock.releaseMutex();
	}
	
	
	/**
	 * Returns a logged-in session without taking the lock. The caller owns the session and its
	 * logout.
	 */
	public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
		CmCli420awl cliDriver = new CmCli420awl(devid, getTracer(), m_privateData);
		cliDriver.loginAuthenticate();
		return cliDriver;
	}
	
	
	/**
	 * Ignores config and returns the address recorded by this instance's last scanFileForIPPool,
	 * or oldIpAddress if none was recorded.
	 */
	public String extractIpAddress(String config, String oldIpAddress) {
		if(m_newIPAddress != null) {
			return m_newIPAddress;
		}
		return oldIpAddress;
	}
	
	
	public String extractIpAddressFromCfg(String config, String oldIpAddress) {
		String newIPAddress = null;
		
	    Pattern pattern = Pattern.compile("[Dd][Hh][Cc][Pp]=[Ff][Aa][Ll][Ss][Ee]");
	    boolean found = false;
	    try {
	    	
	    	Matcher m = pattern.matcher(config);
	    	if(m.find()) {
	    		found = true;
	    	}
	    	
	    	if(found) {
	    		pattern = Pattern.compile("([Aa][Dd][Dd][Rr][Ee][Ss][Ss])=([0-9]+.[0-9]+.[0-9]+.[0-9]+)");
	    		m = pattern.matcher(config);
	    		if(m.find()) {
	    			// The second match strips the "address=" prefix, leaving only the digits.
	    			String addPattern = config.substring(m.start(), m.end());
	    			pattern = Pattern.compile("([0-9]+.[0-9]+.[0-9]+.[0-9]+)");
	    			m = pattern.matcher(addPattern);
	    			if (m.find()) {
	    				newIPAddress = addPattern.substring(m.start(), m.end());
	    			}
	    		}
	    	}
	    	
	    	if(newIPAddress == null) {
	    		newIPAddress = oldIpAddress;
	    	}
	    } catch (Exception ex) {
	    	newIPAddress = oldIpAddress;
	    }
	    
	    return newIPAddress.trim();
	}
	
	
	/**
	 * Points devid at newIPAddress and waits up to 120000 ms for SNMP replies. On timeout or
	 * exception devid reverts to oldIPAddress, so after a false result it always holds
	 * oldIPAddress.
	 */
	private boolean pingDevice(DevID devId, String newIPAddress, String oldIPAddress) {
		boolean bOk = false;
		
		try{
 			devId.setIpAddress(newIPAddress);
 			bOk = waitForReboot(devId , 120000);
 			if(!bOk) {
 				devId.setIpAddress(oldIPAddress);
 			}
 			trace(7,"Cm420awl::ping devid=" + devId.toString() + " res "+bOk);
		}
 		catch (CfgMgrException e) {
 			devId.setIpAddress(oldIPAddress);
 		}	
 		
 		return bOk;
	}
	
	
 	/**
 	 * Exact string comparison, so any textual difference counts as a change. oldip must be
 	 * non-null.
 	 */
 	private boolean isIPAddressChanged(String oldip, String newip) {
 		if(oldip.equals(newip)) {
 			return false;
 		}
 		return true;
 	}
 	
 	
 	/**
 	 * Leaves devid pointing at ipaddress. A failed MAC read yields "", which is compared like any
 	 * other value.
 	 */
 	private boolean isSameDevice(DevID devid, String oldMacAddress, String ipaddress) {
 		devid.setIpAddress(ipaddress);
 		String newMacAddress = getMacAddress(devid);
 		
 		if(!oldMacAddress.equals(newMacAddress)){
 			return false;
 		}
 		return true;
 	}
	
	
	/**
	 * Issues one SNMP get on the session that open prepares in m_snmp and m_ftarget. A non-OK
	 * response becomes an IOException, and every IOException yields "". close always runs.
	 */
	private String getMacAddress(DevID devid) {
		String retValue = "";
		try {	
			open(devid);
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addOid(OID_macAddress);
			Msg resp = m_snmp.get(m_ftarget, req);
			if(!resp.isOk())
				throw new IOException(resp.getErrString());
			retValue =resp.getPdu().getVal(0).asMacString();
		} catch (IOException e) {
			return retValue; 
		} finally {
			close();
		}
		return retValue;
	}
	
	
	/**
	 * Points devid at ipaddress and resets the device under the lock. A CLI result R becomes R
	 * followed by "$:" and the address, for example R$:10.0.0.5.
	 */
	private String resetDevice(DevID devid, String ipaddress) throws CfgMgrException {
		devid.setIpAddress(ipaddress);
		CmCli420awl cliDriver = new CmCli420awl(devid, getTracer(), m_privateData);
		
		String res = "";
		try {
			lock();
			cliDriver.loginAuthenticate();
			res = cliDriver.resetDevice();
			cliDriver.logout();
	        res += "$:" + ipaddress;
		} catch (CfgMgrException e) {
			try { cliDriver.logout(); } catch (Exception ex) {}
			throw e;
		} finally {
			unlock();
		}	
		
		return res;
	}
	
	
	/**
	 * Needs an authenticated session because it reads the OS version over the CLI. Returns false
	 * whenever the version text matches the pattern, and true otherwise.
	 */
	private boolean isEurydice(CmCli420awl cliDriver) throws CfgMgrException {
		
		String version = cliDriver.getOsVersion();
		
		// A v2.0.x release is not treated as Eurydice
		Matcher matcher = Pattern.compile("v2.0.").matcher(version);
	
		if (matcher.find()) {
			return false;
		} 

		return true;
	}
	
	
	/**
	 * Lines holding a four-group address are kept, except the final line, which is set aside as
	 * lastline. If lastline has an address, the first address= entry is replaced with it and the
	 * result is written, trimmed, to a new unique file. Otherwise the address comes from
	 * extractIpAddressFromCfg or stays the old one. Any exception returns oldIpAddress and leaves
	 * m_newIPAddress unchanged.
	 */
	private String scanFileForIPPool(String localFileName, String oldIpAddress) {
		String filename = "./data/download/" + localFileName;
		// The flag is reset so that a rewrite from an earlier call on this instance is not reused.
		m_isFileModified = false;
		
	try{
			
	    	//Regular expression to search IP address pool and Ip address
		    Pattern pattern = Pattern.compile("([Aa][Dd][Dd][Rr][Ee][Ss][Ss])=([0-9]+.[0-9]+.[0-9]+.[0-9]+)");
		    Pattern pattern1 = Pattern.compile("([0-9]+.[0-9]+.[0-9]+.[0-9]+)");
		    File f = new File(filename);
		    
		    String filecfg = "";
		    String lastline = "";
		    String line = "";
		    String ipaddress = oldIpAddress;
		    String addressStr = "";
		    
		    //Retrieve the last line of the file if it holds an IP address and copy the rest of the file
		    Scanner s = new Scanner(f);
		    while (s.hasNextLine()){
		    	line = s.nextLine();
		    	Matcher m2 = pattern1.matcher(line);
		    	
		    	if (m2.find()){
		    		if(!(s.hasNextLine())) {
		    			lastline = line;
		    		}else{
		    			filecfg += line + "\n";
		    		}
		    	} else{
		    		filecfg += line + "\n";
		    	}	
		    }
		    s.close();
		    	
		    //Search for IP address pool and extract the Ip address
	    	Matcher m = pattern.matcher(filecfg);
		    // This find also positions the matcher m that appendReplacement uses below.
		    if(m.find()){
		    	ipaddress = extractIpAddressFromCfg(filecfg, oldIpAddress);
		    }
		    
		    //Extract IP address pool from the last line of the file
		    pattern = Pattern.compile("([0-9]+.[0-9]+.[0-9]+.[0-9]+)");
		    Matcher m1 = pattern.matcher(lastline);
		    String ippool = null;
			StringBuffer sb = new StringBuffer();
			if (m1.find()){
				ippool = lastline.substring(m1.start(),m1.end());
			}
			
			if (ippool != null) {
		       addressStr = "address=" + ippool;
		       m.appendReplacement(sb,addressStr);
		       m.appendTail(sb);
		       
		        String uName = getUniqueFilename();
			    String fName = "./data/download/" + uName;
			    
			    File ff = new File(fName);
			    String cfg = sb.toString();
			
			    FileWriter fOut = new FileWriter(ff);
			    PrintWriter out = new PrintWriter(fOut);
			    
			    try {
			        cfg = cfg.trim(); 
			    	out.print(cfg);
			    	fOut.close();
			    	m_isFileModified = true;
			    	setCfgFileName(uName);
			    	
			    } catch(IOException e){
			     
			    } finally {
			    	try { 
			    		out.close();
			    		fOut.close();    		
			    	} catch (IOException e1) {}
			    }
				
			    // The new address is recorded and returned even if writing failed. In that case
			    // m_isFileModified stays false and the original file is sent.
			    m_newIPAddress = ippool;
		       return ippool;
			} else {
		    	m_newIPAddress = ipaddress;
		    	return ipaddress;
		    }
	  } catch (Exception ex){
		  return oldIpAddress;
	  }
		    
	}
	
	
	private boolean isFileChanged() {
		return m_isFileModified;
	}
	
	
	private void setCfgFileName(String file) {
		m_configFile = file;
	}

	
	private String getCfgFileName() {
		return m_configFile;
	}
	
    
    private static final String OID_sysDescr = ".1.3.6.1.2.1.1.1.0";
    private static final String OID_sysObjectId = ".1.3.6.1.2.1.1.2.0";
    private static final String OID_420 = ".1.3.6.1.4.1.11.2.3.7.11.37";
    private static final String OID_swHardwareVer = OID_420 + ".1.1.0";
    private static final String OID_swBootRomVer = OID_420 + ".1.2.0";
    private static final String OID_swOpCodeVer = OID_420 + ".1.3.0";
    private static final String OID_macAddress = ".1.3.6.1.2.1.2.2.1.6.2";

	/**
	 * These static copies start at the defaults and are replaced by initialize.
	 */
	private static String OID_swHardwareVersion = OID_swHardwareVer;
	private static String OID_swBootRomVersion = OID_swBootRomVer;
	private static String OID_swOpCodeVersion = OID_swOpCodeVer;
    
    private static final int DOWNLOAD_WAIT_MILLIS = 3 * 1000;
    private static final int TRY_PERIOD = 1 * 1000;
    private static final String RUNNING_CONFIG_FILENAME = "syscfg";

    private static final String PROPERTIES_KEY = "Properties";
    private static final String HARDWARECFG_KEY = "HardwareConfig";
    
    private static final String HARDWARE_VER_OID_KEY = "OID_HARDWARE_VERSION";
    private static final String BOOTROM_VER_OID_KEY = "OID_BOOTROM_VERSION";
    private static final String OPCODE_VER_OID_KEY = "OID_OPCODE_VERSION";
    private static Mutex m_lock = new Mutex(false);
    
    /**
     * Per-instance state written by scanFileForIPPool and read by sendConfig and extractIpAddress.
     * Concurrent sendConfig calls on one instance would overwrite each other's values.
     */
    private String m_configFile = "";
    private boolean m_isFileModified = false;
    private String m_newIPAddress = null;
}
