/*
 * Reads and writes the configuration of one wireless device type over SNMP and TFTP, and reads its
 * hardware slots, OS version, ROM version and reboot state. Config transfer works by setting TFTP
 * server address, file name, file type and operation on the device in one SNMP set, then polling
 * the device's operation status until it reports done, fails or runs out of tries. An upload
 * brings the device's file into ./data/download/, where it is read, deleted and returned as an
 * encoded string. A download first decodes a stored encoded file into a "_dec" copy for the device
 * to fetch. The public methods open the SNMP session, call a private or protected worker that uses
 * m_snmp and m_ftarget, and close it again.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.hp.nis.util.TextEncoder;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Config Manager Driver specific methods for the HP ST Secure Access 520 w/ lib 
 */

public class Cm520wl extends CfgMgrDevDriverObj
{
	/**
	 * Opens the SNMP session before the fetch and closes it on every path, so no session is left
	 * open.
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption)
		throws CfgMgrException 
	{
		String res = null;
		try {
			open(devid);
			res = getSwConfigFromDevice(devid, scpOption);
		} catch (IOException ioe) {
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}

		return res;

    }    

	/**
	 * The config text is ignored and oldIpAddress comes back unchanged, so the device address is
	 * never taken from the config.
	 */
	@Override
	public String extractIpAddress(String config,String oldIpAddress)
	{
		return oldIpAddress;
    }    		
	
	/**
	 * Expects an open SNMP session and picks a branch by exact equality on scpOption. A value that
	 * matches no branch returns "". The TFTP-only branch and the fallback branch run the same set,
	 * poll and read steps, so a change to one must be made in both.
	 */
	protected String getSwConfigFromDevice(DevID devid,long scpOption)
		throws CfgMgrException 
	{
		String remoteAddress = devid.getAddress().getHostAddress();

		trace(8, "CfgMgrSnmp520: getSwConfig: [" + remoteAddress + "]");

		String fileName = remoteAddress + RUNNING_CONFIG_FILENAME;
		IFileTransferHandle transferHandle = null;
	    String res = "";
		
		if ( scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY ){
	    
			/* link status
			 Set oriTFTPServerIPAddress
			 Set oriTFTPFileName
			 Set oriTFTPOperation                     readFromServer
			 Set oriTFTPFileType                      config
			*/

			try {
				Msg req = m_snmp.createMsg(m_ftarget);
				Pdu pdu = req.getPdu();

				// the address is sent with the SNMP IpAddress tag (64)
				AsnObj addrOctObj = new AsnObj();
				// This host's address is given to the device as the TFTP server it sends the file
				// to.
				String ipaddr = JCoreFramework.getLocalHost().getHostAddress();
				addrOctObj.set((byte) 64, ipaddr); 
				pdu.addVB(OID_oriTFTPServerIPAddress, addrOctObj);
				pdu.addVB(OID_oriTFTPFilename, new AsnObj(fileName));
				pdu.addVB(OID_oriTFTPFileType, FILE_TYPE_CONFIG);
				pdu.addVB(OID_oriTFTPOperation, OPERATION_UPLOAD);

				trace(8, "CfgMgrSnmp520: getSwConfig: " + pdu.toString());
				Msg resp = m_snmp.set(m_ftarget, req);

				// A refused set stops here with code 22, before any waiting or polling.
				if ( !resp.isOk() )
				{
					stackTrace(5, "CfgMgrSnmp520: getSwConfig: SNMP Set Failure: " + devid,
							new IOException(resp.getErrString()));
					throw new CfgMgrException(
							"SNMP Set Failure: " + resp.getErrString(),
							22);
				}
			} catch (UnknownHostException uhe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Could not get IP Address: " + devid,
						uhe);
				throw new CfgMgrException(
						"Accessing TFTPServer IP address: " + uhe.toString(),
						17);
			}

			// The first wait gives the device time to start the transfer before its status is
			// first read.
			try { Thread.sleep(UPLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
			
			int tries=0;
			
			// Up to 30 reads spaced 1000 ms apart, so about 30 s of polling after the first 1 s
			// wait.
			for (tries = UPLOAD_WAIT_TRIES; 0 < tries; --tries) {
				long currStatus = 0;
	
				try {
					currStatus =  getLong(OID_oriTFTPOperationStatus);

					trace(5, "CfgMgrSnmp520: getSwConfig: " + devid +
							" status: " + currStatus);
				} catch (IOException e) {
					stackTrace(5, "CfgMgrSnmp520: getSwConfig: SNMP Get Failure: " + devid,
							e);
					throw new CfgMgrException(
							"SNMP Get Failure: " + e.toString(),
							25);
				}
	
				// Idle (1) and successful (3) both count as finished.
				if (   currStatus == OPERATION_STATUS_IDLE 
					|| currStatus == OPERATION_STATUS_SUCCESSFUL) 
				{
					trace(5, "CfgMgrSnmp520: getSwConfig: upload completed " + devid);
					break;
				}
	
				// Any status other than in-progress (2), such as failure (4) or an unknown value,
				// fails at once and puts the number in the message.
				if (OPERATION_STATUS_INPROGRESS != currStatus) {
					trace(5, "CfgMgrSnmp520: getSwConfig: upload failed " + devid);
					throw new CfgMgrException(
							"Transferring tftp file: Failure = " + currStatus,
							16);
				}
	
				try { Thread.sleep(UPLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
			}
	
			// tries only reaches 0 when every pass saw in-progress. A break on the last pass
			// leaves tries at 1.
			if (0 == tries) {
				trace(5, "CfgMgrSnmp520: getSwConfig: upload timeout " + devid);
				throw new CfgMgrException(
						"Transferring tftp file: tftp Timeout",
						16);
			}
			
			
			byte[] buf = null;
			// The uploaded file is looked for here under the same name that was sent to the
			// device.
			String localFileName = "./data/download/" + fileName;
        
			try {
				File f = new File(localFileName);
				// The buffer is sized from the file length. A file that is not there gives
				// FileNotFoundException when it is opened, which is reported with code 18.
				buf = new byte[(int) f.length()];
				FileInputStream fis = new FileInputStream(f);
				fis.read(buf);
				fis.close();
				// The file is deleted after reading, so the next fetch cannot pick up a stale
				// copy. A failed delete is only traced.
				if (!f.delete()) {
					trace(5, "CfgMgrSnmp520: getSwConfig: unable to delete file: " + localFileName);
				}
			} catch (FileNotFoundException fnfe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Error retrieving tftp file: " + localFileName,
						fnfe);
				throw new CfgMgrException(
					"Error retrieving TFTP'd file: " + fnfe.toString(),
					18);

			} catch (IOException ioe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Error reading tftp'd file: " + localFileName,
						ioe);
				throw new CfgMgrException(
					"Error reading TFTP'd file: " + ioe.toString(),
					18);
			}
		    
			trace(8, "CfgMgrSnmp520: getSwConfig: Decoded config size: " + buf.length);
			// The raw bytes become an encoded string. sendConfigToDevice turns such a string back
			// into bytes with encodedStringToByteArray.
			res = TextEncoder.byteArrayToEncodedString(buf);
	    }
	    else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
	    	// With SCP-only and no secure transfer handle, the fetch fails with the not-supported
	    	// text.
	    	transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null)
			{
				res += "SecureCopy not supported for this device.";
				throw new CfgMgrException(res);	
			}
	    }  
	    else if(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
		        || scpOption== (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
		        || scpOption== (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))
	    {
		    // Taken for SCP_ONLY combined with NOT_SUPPORTED, FAILED_OVER_TFTP, or both. The
		    // config is fetched over TFTP whether or not a secure handle exists.
		    transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null)
			{
				// With no handle, the result reads "SecureCopy not supported for this device.
				// proceeding with TFTP..$&$" followed by the encoded config. With a handle, it
				// starts at " proceeding".
				res += "SecureCopy not supported for this device.";
			}
			// The encoded config follows this prefix at the end of the branch.
			res += " proceeding with TFTP..$&$";
			
		    try {
				Msg req = m_snmp.createMsg(m_ftarget);
				Pdu pdu = req.getPdu();

				// the address is sent with the SNMP IpAddress tag (64)
				AsnObj addrOctObj = new AsnObj();
				String ipaddr = JCoreFramework.getLocalHost().getHostAddress();
				addrOctObj.set((byte) 64, ipaddr); 
				pdu.addVB(OID_oriTFTPServerIPAddress, addrOctObj);
				pdu.addVB(OID_oriTFTPFilename, new AsnObj(fileName));
				pdu.addVB(OID_oriTFTPFileType, FILE_TYPE_CONFIG);
				pdu.addVB(OID_oriTFTPOperation, OPERATION_UPLOAD);

				trace(8, "CfgMgrSnmp520: getSwConfig: " + pdu.toString());
				Msg resp = m_snmp.set(m_ftarget, req);

				if ( !resp.isOk() )
				{
					stackTrace(5, "CfgMgrSnmp520: getSwConfig: SNMP Set Failure: " + devid,
							new IOException(resp.getErrString()));
					throw new CfgMgrException(
							"SNMP Set Failure: " + resp.getErrString(),
							22);
				}
			} catch (UnknownHostException uhe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Could not get IP Address: " + devid,
						uhe);
				throw new CfgMgrException(
						"Accessing TFTPServer IP address: " + uhe.toString(),
						17);
			}

			try { Thread.sleep(UPLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
			
			int tries = 0;
			
			for (tries = UPLOAD_WAIT_TRIES; 0 < tries; --tries) {
				long currStatus = 0;
	
				try {
					currStatus =  getLong(OID_oriTFTPOperationStatus);

					trace(5, "CfgMgrSnmp520: getSwConfig: " + devid +
							" status: " + currStatus);
				} catch (IOException e) {
					stackTrace(5, "CfgMgrSnmp520: getSwConfig: SNMP Get Failure: " + devid,
							e);
					throw new CfgMgrException(
							"SNMP Get Failure: " + e.toString(),
							25);
				}
	
				if (   currStatus == OPERATION_STATUS_IDLE 
					|| currStatus == OPERATION_STATUS_SUCCESSFUL) 
				{
					trace(5, "CfgMgrSnmp520: getSwConfig: upload completed " + devid);
					break;
				}
	
				if (OPERATION_STATUS_INPROGRESS != currStatus) {
					trace(5, "CfgMgrSnmp520: getSwConfig: upload failed " + devid);
					throw new CfgMgrException(
							"Transferring tftp file: Failure = " + currStatus,
							16);
				}
	
				try { Thread.sleep(UPLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
			}
	
			if (0 == tries) {
				trace(5, "CfgMgrSnmp520: getSwConfig: upload timeout " + devid);
				throw new CfgMgrException(
						"Transferring tftp file: tftp Timeout",
						16);
			}
			
			byte[] buf = null;
			String localFileName = "./data/download/" + fileName;
        
			try {
				File f = new File(localFileName);
				buf = new byte[(int) f.length()];
				FileInputStream fis = new FileInputStream(f);
				fis.read(buf);
				fis.close();
				if (!f.delete()) {
					trace(5, "CfgMgrSnmp520: getSwConfig: unable to delete file: " + localFileName);
				}
			} catch (FileNotFoundException fnfe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Error retrieving tftp file: " + localFileName,
						fnfe);
				throw new CfgMgrException(
					"Error retrieving TFTP'd file: " + fnfe.toString(),
					18);

			} catch (IOException ioe) {
				stackTrace(5, "CfgMgrSnmp520: getSwConfig: Error reading tftp'd file: " + localFileName,
						ioe);
				throw new CfgMgrException(
					"Error reading TFTP'd file: " + ioe.toString(),
					18);
			}
		    
			trace(8, "CfgMgrSnmp520: getSwConfig: Decoded config size: " + buf.length);
			// Appended with += so the prefix text set above stays in front.
			res += TextEncoder.byteArrayToEncodedString(buf);
		    
	    }	    
	    
		// Only an exact match throws. The fallback branch always adds text after the message, so
		// it never matches here.
		if (res.equals("SecureCopy not supported for this device."))
			throw new CfgMgrException(res);
	    
		return res;
	}

	/**
	 * Unlike the other getters, an open failure becomes the returned text ("Error Initiating Snmp"
	 * plus the exception), not an exception.
	 */
	@Override
	public String getHwConfig(DevID devid)
		throws CfgMgrException 
    {
		String res = "";
		try {
			open(devid);
			res = getHwConfigFromDevice(devid);
		} catch (IOException ioe) {
			res = "Error Initiating Snmp" + ioe.toString();
		}

		close();
		return res;
	}

	/**
	 * Builds a two-row table for slots A and B. A slot whose name cannot be read shows
	 * "Available".
	 */
	protected String getHwConfigFromDevice(DevID devid)
		throws CfgMgrException
	{
		String res = "Slot\t\tDescription\n------\t----------------------------------\n";
		String card1 = "Available";
		String card2 = "Available";

		try {
			// Component indices 8 and 10 stand for slots A and B. If the first get fails, the
			// second is not tried and both stay "Available".
			card1 = getString(OID_oriComponentName + ".8");
			card2 = getString(OID_oriComponentName + ".10");
		} catch (IOException e) {
			trace(8, "CfgMgrSnmp520: getHwConfig: SNMP Get Failure: " + devid);
		}

		// For example, names X and Y give the header lines, then "Slot A\tX\n" and "Slot B\tY\n".
		res += "Slot A\t" + card1 + "\n"
		     + "Slot B\t" + card2 + "\n"; 

		return res;
	}
	
	/**
	 * Opens the session, reads the version, and closes the session on every path. An open failure
	 * is rethrown as CfgMgrException.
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
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}

		return res;

	}

	/**
	 * Prefers the three numeric version objects and falls back to parsing sysDescr.
	 */
	private String getOsVersionFromDevice(DevID devid)
		throws CfgMgrException
	{

		String res = null;
		try {
			long rel = getLong (OID_oriReleaseVersion);
			long major = getLong (OID_oriMajorVersion);
			long minor = getLong (OID_oriMinorVersion);
			// A release value of 1 is not used as a number. The version is parsed from sysDescr
			// instead.
			if (rel == 1) {
				res = getPrivateOsVersion(devid);
			} else
			{
				// For example, release 4, major 2 and minor 1 give "4.2.1".
				res = rel+"."+major+"."+minor;
			}
		} catch (IOException e) {
			// A failed get on any of the three objects also falls back to sysDescr.
			res = getPrivateOsVersion(devid);
		}

		return res;
	}

	/**
	 * Takes the text between the 'v' that follows "520" and the next '('. Any failure throws with
	 * code 25.
	 */
	private String getPrivateOsVersion(DevID devid)
		throws CfgMgrException
	{
		String failure = null;
		try {

			String res = getString(OID_sysDescr);
			int idx = res.indexOf("520");
			// idx > 0 rejects a "520" at the very start of the text as well as a missing one.
			if (idx > 0)
			{
				int idx2 = res.indexOf('v', idx);
				// The 'v' must sit no more than five characters after the start of "520".
				if(idx2 >= 0 && idx2 <= idx+5)
				{
					idx = res.indexOf('(',idx2);
					try {
						// For "Secure 520 v2.1.0(7)" this returns "2.1.0". With no '(', idx is -1
						// and substring throws, which is caught and leads to the failure below.
						res = res.substring(idx2+1, idx);
						return res;
					} catch (IndexOutOfBoundsException e)
					{
						stackTrace(5, "CfgMgrSnmp520: getPrivateOsVersion: "
							  + "Exception parsing sysDescriptor: " + devid, e);
					}
				}
			}
			// Reached whenever "520", the 'v' or the substring cannot be matched.
			failure = "Failure parsing sysDescriptor";
		} catch (IOException e) {
			stackTrace(5, "CfgMgrSnmp520: getPrivateOsVersion: "
				  + "SNMP Get Failure: " + devid, e);
			failure = "SNMP Get Failure: " + devid;
		}
		throw new CfgMgrException(
			"Accessing sysDescriptor: " + failure,
			25);
    }	

	protected String getRomVersionFromDevice(DevID devid)
		throws CfgMgrException
	{
		try {
			String res = getString(OID_sysDescr);
			// Keeps the trimmed text after the last 'v', so "abc v3.0 " gives "3.0". With no 'v',
			// lastIndexOf gives -1 and the whole text is kept, trimmed.
			res = res.substring(res.lastIndexOf("v")+1, res.length()).trim();
			return res;
		} catch (IOException e) {
			stackTrace(5, "CfgMgrSnmp520: getRomVersionFromDevice: SNMP Get Failure: " + devid, e);
			throw new CfgMgrException(
				"Accessing sysDescriptor: " +e.getMessage(),
				25);
		}
	}

	/**
	 * Uses the same scpOption branches as getSwConfigFromDevice. Only the TFTP branches open the
	 * SNMP session, and they close it in finally. An unmatched scpOption returns "".
	 */
	@Override
	public String sendConfig(DevID devid,String fileName,String hostName,long scpOption)	throws CfgMgrException
	{
		IFileTransferHandle transferHandle = null;
		String res = "";
		if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY){
			try {
				open(devid);
				res = sendConfigToDevice(devid,fileName,hostName);
			} 
			catch (IOException ioe) {
				throw new CfgMgrException(ioe.toString());
			} finally {
				close();
			}
		}
		else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
			// SCP-only with no secure handle fails with the not-supported text. No session is
			// opened on this path.
			transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null)
			{
				res += "SecureCopy not supported for this device.";
				throw new CfgMgrException(res);	
			}
		}
		else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
			    || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
			    || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY|CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED|CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))
		{
			// Fallback combinations send over TFTP regardless of the handle. The result starts
			// with the notice text and the "$&$" marker.
			transferHandle = (SCPTransfer) getSecureFileTransferHandle(devid);
			if(transferHandle == null)
			{
				res += "SecureCopy not supported for this device.";
			}
			res += " proceeding with TFTP..$&$";
			try {
				open(devid);
				// The send result follows the "proceeding with TFTP" text.
				res += sendConfigToDevice(devid,fileName,hostName);
			}
			catch (IOException ioe) {
				throw new CfgMgrException(ioe.toString());
			} finally {
				close();
			}
		}
		// Cannot match after the fallback branch, because that branch always appends more text.
		if (res.equals("SecureCopy not supported for this device."))
			throw new CfgMgrException(res);	
		
		return res;
	}
	
	
	/**
	 * Needs an open session. It decodes the stored file, has the device fetch the decoded copy
	 * over TFTP, polls until done, then removes the copy and returns "Success:".
	 */
	private String sendConfigToDevice(DevID devid,String fileName,String hostName) throws CfgMgrException
	{
		trace(8, "CfgMgrSnmp520: sendConfig");

    	// For fileName "a", the device is sent "a_dec" and the input is read from
    	// ./data/download/a.
    	String decodedFileName = fileName + "_dec";
		String localFileName = "./data/download/" + fileName;
        String localDecodedFileName = "./data/download/" + decodedFileName;
        
		devid.getAddress().getHostAddress();

		// decode the stored config into the file the device fetches
		try {
			char[] cbuf = null;
			File f = new File(localFileName);
			// The array is sized to the file length in bytes, and the whole text is read in one
			// call.
			cbuf = new char[(int) f.length()];
			FileReader reader = new FileReader(f);
			reader.read(cbuf);
			reader.close();
			byte[] buf = TextEncoder.encodedStringToByteArray((new String(cbuf)));
			FileOutputStream fos = new FileOutputStream(localDecodedFileName);
			fos.write(buf);
			fos.close();
			trace(8, "CfgMgrSnmp520: sendConfig: Decoded config size: " + buf.length);
		} catch (FileNotFoundException fnfe) {
			stackTrace(5, "CfgMgrSnmp520: sendConfig: Error retrieving tftp file: " + localFileName,
					fnfe);
			throw new CfgMgrException(
				"Error retrieving TFTP'd file: " + fnfe.toString(),
				18);

		} catch (IOException ioe) {
			stackTrace(5, "CfgMgrSnmp520: sendConfig: Error reading tftp'd file: " + localFileName,
					ioe);
			throw new CfgMgrException(
				"Error reading TFTP'd file: " + ioe.toString(),
				18);
		}

		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			Pdu pdu = req.getPdu();

			// the address is sent with the SNMP IpAddress tag (64)
			AsnObj addrOctObj = new AsnObj();
			// the TFTP server address is the local address reported by the operating system
			String tftpServerAddress =
				JCoreFramework.getLocalHost().getHostAddress();
			addrOctObj.set((byte) 64, tftpServerAddress); 
			pdu.addVB(OID_oriTFTPServerIPAddress, addrOctObj);
			// The device is given the decoded file's name, not the stored encoded one.
			pdu.addVB(OID_oriTFTPFilename, decodedFileName);
			pdu.addVB(OID_oriTFTPFileType, FILE_TYPE_CONFIG);
			// Download (2) has the device fetch the file, the reverse of the upload used when
			// reading the config.
			pdu.addVB(OID_oriTFTPOperation, OPERATION_DOWNLOAD);

			trace(8, "CfgMgrSnmp520: sendConfig: " + pdu.toString());
			Msg resp = m_snmp.set(m_ftarget, req);

			if ( !resp.isOk() )
			{
				stackTrace(5, "CfgMgrSnmp520: sendConfig: SNMP Set Failure: " + devid,
						new IOException(resp.getErrString()));
				// A refused set stops here with code 25, before any waiting.
				throw new CfgMgrException(
						"SNMP Set Failure: " + resp.getErrString(),
						25);
			}
		} catch (UnknownHostException uhe) {
			stackTrace(5, "CfgMgrSnmp520: sendConfig: Could not get IP Address: " + devid,
					uhe);
			throw new CfgMgrException(
					"Accessing TFTPServer IP address: " + uhe.toString(),
					17);
		}
		// The first wait is 250 ms, a quarter of the upload wait.
		try { Thread.sleep(DOWNLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
		
		int tries;
		for (tries = DOWNLOAD_WAIT_TRIES; 0 < tries; --tries) {
			long currStatus = 0;

			try {
				currStatus =  getLong(OID_oriTFTPOperationStatus);

				trace(5, "CfgMgrSnmp520: sendConfig: " + devid +
						" status: " + currStatus);
			} catch (IOException e) {
				stackTrace(5, "CfgMgrSnmp520: sendConfig: SNMP Get Failure: " + devid,
						e);
				throw new CfgMgrException(
						"SNMP Get Failure: " + e.toString(),
						25);
			}

			if (   currStatus == OPERATION_STATUS_IDLE 
					|| currStatus == OPERATION_STATUS_SUCCESSFUL) 
			{
				trace(5, "CfgMgrSnmp520: sendConfig: download completed " + devid);
				break;
			}

			// Any status other than in-progress fails at once with code 16.
			if (OPERATION_STATUS_INPROGRESS != currStatus) {
				trace(5, "CfgMgrSnmp520: sendConfig: download failed " + devid);
				throw new CfgMgrException(
						"Transferring tftp file: Failure = " + currStatus,
						16);
			}

			try { Thread.sleep(DOWNLOAD_WAIT_MILLIS); } catch(Exception e) { /* ignore */ }
		}

		// As in the upload loop, 0 means all 120 reads saw in-progress.
		if (0 == tries) {
			trace(5, "CfgMgrSnmp520: sendConfig: download timeout " + devid);
			throw new CfgMgrException(
					"Transferring tftp file: tftp Timeout",
					16);
		}
		//delete the file
		File f = new File(localDecodedFileName);
		// Only the decoded copy is removed, and only on this success path. The encoded input at
		// localFileName is left in place.
		if (!f.delete()) {
			trace(5, "CfgMgrSnmp520: sendConfig: unable to delete file: " + localDecodedFileName);
		}
		// The fallback branch of sendConfig appends this after the notice text.
		return "Success:";
	} 

	@Override
	public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException{
		return waitForDeviceReboot(devid,timeout);
	}
	
	/**
	 * Returns true once the device answers getSysOID. It returns false if timeout milliseconds
	 * pass first, measured from after the first 1 s sleep.
	 */
	private boolean waitForDeviceReboot(DevID devid, long timeout)
		throws CfgMgrException
	{
		// Both the first pause and the gap between probes are 1000 ms.
		int DELAY=1000;

		try { Thread.sleep(DELAY); } catch (InterruptedException ie) {}

		trace(7, "Cm520wl::waitForReboot devid=" + devid.toString()
				+ " \ttimeout=" + timeout
		);

		int loop = 0;

		boolean bDevReady = false;
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		long elapsed = t2-t1;
		
		// A zero or negative timeout skips the loop, so the method returns false after the first
		// sleep.
		while (!bDevReady && elapsed<timeout){
			loop++;

			try {
				// the device is back once it answers an SNMP get again
				getSysOID(devid);
				trace(5, "Cm520wl::waitForReboot returned ");
				bDevReady = true;
			} catch (IOException e) {
				trace(8, "Cm520wl::waitForReboot waiting for reboot: "
						+ "attempt=" + loop + " Elapsed=" + elapsed );
			}
			// The sleep also runs after a successful probe, so the method returns at least one
			// delay after the device answers.
			try { Thread.sleep(DELAY); } catch (InterruptedException ie) {}
			t2 = System.currentTimeMillis();
			elapsed = t2-t1;
		}

		trace(7, "Cm520wl::waitForReboot Complete bDevRead="+bDevReady+" \tElapsed=" + elapsed);
		return bDevReady;
	}

	/**
	 * The CLI session is logged in before it is returned, so callers receive an authenticated
	 * session or an exception.
	 */
	@Override
	public AbstractDeviceCliSession openSession (DevID devid) throws CfgMgrException {
		CmCli520wl cliDriver = new CmCli520wl (devid,  getTracer(), m_privateData);
		cliDriver.loginAuthenticate ();
		return cliDriver;
	}
	
	/**
	 * sysDescr is the standard MIB-II system description. getPrivateOsVersion and
	 * getRomVersionFromDevice parse their versions from it.
	 */
	public static final String OID_sysDescr = ".1.3.6.1.2.1.1.1.0";
	private static final String OID_sysObjectId = ".1.3.6.1.2.1.1.2.0";

	/**
	 * Prefix of the device's TFTP control objects. Each object below adds its own suffix and
	 * instance ".0".
	 */
	private static final String ORI_TFTP = ".1.3.6.1.4.1.11898.2.1.8";
	private static final String OID_oriTFTPServerIPAddress = ORI_TFTP + ".1.0";

	private static final String OID_oriTFTPFilename = ORI_TFTP + ".2.0";
	private static final String OID_oriTFTPFileType = ORI_TFTP + ".3.0";
	private static final String OID_oriTFTPOperation = ORI_TFTP + ".4.0";
	private static final String OID_oriTFTPFileMode = ORI_TFTP + ".5.0";
	private static final String OID_oriTFTPOperationStatus = ORI_TFTP + ".6.0";

	/**
	 * Prefix of the device's system objects. The three version objects use instance ".1", and
	 * component names take an index suffix such as ".8".
	 */
	private static final String ORI_SYS = ".1.3.6.1.4.1.11898.2.1.1.1.1.1";
	private static final String OID_oriReleaseVersion =
		 ORI_SYS + ".6.1";
	private static final String OID_oriMajorVersion =
		 ORI_SYS + ".7.1";
	private static final String OID_oriMinorVersion =
		 ORI_SYS + ".8.1";
	private static final String OID_oriComponentName =
		 ORI_SYS + ".3";

	/**
	 * File type codes. Only FILE_TYPE_CONFIG is sent by this class.
	 */
	private static final int FILE_TYPE_CONFIG = 1;
	private static final int FILE_TYPE_IMAGE = 2;
	private static final int FILE_TYPE_BOOTLOADER = 3;
	private static final int FILE_TYPE_LICENSE = 4;

	/**
	 * Upload makes the device send a file to the TFTP server, and download makes it fetch one.
	 */
	private static final int OPERATION_UPLOAD = 1;
	private static final int OPERATION_DOWNLOAD = 2;
	private static final int OPERATION_DOWNLOADANDREBOOT = 3;

	private static final int FILE_MODE_ASCII = 1;
	private static final int FILE_MODE_BIN = 2;

	/**
	 * Polling treats 1 and 3 as done and 2 as keep waiting. Any other value, including 4, is a
	 * failure.
	 */
	private static final int OPERATION_STATUS_IDLE = 1;
	private static final int OPERATION_STATUS_INPROGRESS = 2;
	private static final int OPERATION_STATUS_SUCCESSFUL = 3;
	private static final int OPERATION_STATUS_FAILURE = 4;
	private static final String RUNNING_CONFIG_FILENAME = "config";// Running config file in AP;
		

	/**
	 * The upload polls 30 times at 1000 ms, and the download polls 120 times at 250 ms.
	 */
	private static final int UPLOAD_WAIT_MILLIS = 1000;
	private static final int UPLOAD_WAIT_TRIES = 30;
	private static final int DOWNLOAD_WAIT_MILLIS = 250;
	private static final int DOWNLOAD_WAIT_TRIES = 120; // 120*.25 = 30s 

	private static final int TRY_PERIOD = 1000;
	
	
	private char[] getAddressBytes(String addr){
		
		char byteAddr[] = new char[4];
		
		int byteIndex = 0;
		StringTokenizer st = new StringTokenizer(addr,".");
		
		while (st.hasMoreTokens() && 4 > byteIndex) {
			byteAddr[byteIndex++] = (char)Integer.parseInt(st.nextToken());
		}
		
		return byteAddr;
	}


	/**
	 * Same open, work and close pattern as getOsVersion, so the session is closed even when
	 * parsing throws.
	 */
	public String getRomVersion(DevID devid)
		throws CfgMgrException
	{
		String res = null;
		try {
			open(devid);
			res = getRomVersionFromDevice(devid);
		} catch (IOException ioe) {
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}

		return res;
	}
	
	}
