/*
 * Scans and deploys the configuration of a 530 AP over a telnet CLI, with the device moving files
 * to and from a TFTP server. getSwConfig asks the device to upload its startup configuration to
 * this host. It then confirms the transfer through "show copy", polling for up to 120 reads if the
 * first reply does not say so. It then reads the uploaded file from ./data/download and deletes
 * it. sendConfig has the device fetch a startup configuration over TFTP and reboot, and treats a
 * lost connection as success. main runs a scan against one device for manual testing.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCli530Wireless;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmCli530AP extends AbstractCli530Wireless 
{
  protected static final String STR_NOPAGE = "no page";

  private static final String RUNNING_CONFIG_FILENAME = "running-config";
  private static final String STARTUP_CONFIG_FILENAME = "startup-config";
  /**
   * Pause after the scan command itself throws, before polling for the copy status begins.
   */
  private static final int  UPLOAD_WAIT_MILLIS = 3000;
  /**
   * Interval between status polls in getSwConfig and between read retries in sendConfig.
   */
  private static final int  DOWNLOAD_WAIT_MILLIS = 500;
  /**
   * Label in the "show copy" output; the text after it is the copy status, compared
   * case-insensitively with "successful".
   */
  private static final String COPY_RESULT = "Last configuration file copy result:";
  private static final String CLI_CMD_TFTP_STARTUP_CONFIG = "copy tftp startup-config";
  private static final String SHOW_COPY = "show copy";
  private static final String CLI_CMD_COPY_RUNNING_CONFIG = "copy running-config startup-config";
  private static final String CLI_CMD_SCAN_CONFIG = "copy startup-config tftp";
  
  public CmCli530AP(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException {
    super(devid, t, privateData);
  }

  /**
   * Save the startup configuration file
   * @throws CfgMgrException
   */
  public String commit() throws CfgMgrException {
    // Unlike the upload and download paths, committing is a single CLI command whose raw reply is
    // returned as is.
    return sendCLICommand("write memory");
  }
  
  
  //-----------------getOsVersion ()---------------------------------------------------

  private String getOsVersion() throws CfgMgrException {
    return sendCLICommand("show version");
  }
    
    //-----------------getSwConfig ()---------------------------------------------------
  /**
   *   Scans the configuration of a 530 AP device via CLI and TFTP
   */
  public String getSwConfig(DevID devid) throws CfgMgrException {
        
        // Look up the local address the device sends the file to
        String hostAddress = null;
        // The device is told to send its file to this host's address, so the scan cannot go on
        // without it.
        try
        {
          InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
          hostAddress = tftpServerAddress.getHostAddress();
        }
        catch(UnknownHostException uhe)
        {
          stackTrace(5, "CmCli530AP::getSwConfig: failed", uhe);
          throw new CfgMgrException("Scanning Device Configuration failed :",17);
        }
                
       
        String remoteFilename = RUNNING_CONFIG_FILENAME;
        String remoteAddress=devid.getAddress().getHostAddress();
        String localFile=remoteAddress.trim()+remoteFilename;
        String localFilename = "./data/download/"+remoteAddress.trim()+remoteFilename;
        trace(5,"CmCli530AP::getSwConfig localFilename="
            +localFilename+"localFile="+localFile);

        //Now send a transfer for the file
        String res = null;
        String cliResult=null;
        
        // access becomes true once the device's "show copy" hint has been seen; count limits the
        // polling loop below to 120 reads.
        boolean access=false;
        int count=0;
        // The second pattern matches the device's hint to check the copy status
        Pattern[] termPattern = { Pattern.compile ( getSentinal() ), 
                                  Pattern.compile ("[a-zA-z_0-9 ]*Use \"show copy\" to see the status of the copy operation.")
                                  }; 
        
        Matcher matcher;
        try {
          // The device uploads its startup configuration to this host under localFile. The call
          // returns once the sentinel or the "show copy" hint appears in the output.
          cliResult = termPatternSet(CLI_CMD_SCAN_CONFIG + " " + hostAddress + " " + localFile,
                                     termPattern);
          trace(5,"CmCli530AP::getSwConfig"
              +" cliResult="+cliResult);
          matcher = termPattern [1].matcher(cliResult);
          // If the hint came back at once, the copy status is read now and the polling loop is
          // skipped. A status other than "successful" sets res, which later makes the method
          // throw.
          if (matcher.find()) {
            access = true;
            cliResult= sendCLICommand(SHOW_COPY);
            cliResult=cliResult.substring(cliResult.indexOf(COPY_RESULT)+
                                          COPY_RESULT.length(),cliResult.length());
            
            trace(5,"CmCli530AP::getSwConfig"
                +" status="+cliResult.trim());
            if(! cliResult.trim().equalsIgnoreCase("successful"))
              res="Failure:"+cliResult.trim();
          }
          
        } catch (Exception e) {
              // A failed or timed-out command is not treated as an error here; after the pause,
              // the loop below keeps reading raw output for the hint.
              try{
              Thread.sleep(UPLOAD_WAIT_MILLIS);
            }catch(InterruptedException ii){
              ;
            }
        
        }  

       // Each pass waits DOWNLOAD_WAIT_MILLIS and reads raw output. A failed status stops with res
       // set; a successful one stops with access set. Read errors are ignored and count toward the
       // 120 limit.
       while(access==false && count < 120) {
        	count++;
                try {
                	 Thread.sleep(DOWNLOAD_WAIT_MILLIS);
                	 cliResult = telnetRawRead(termPattern);
                	 System.out.println("cliResult is "+ cliResult);
                     matcher = termPattern[1].matcher(cliResult);
                     if (matcher.find()) {
                    	 cliResult= sendCLICommand(SHOW_COPY);
                         cliResult=cliResult.substring(cliResult.indexOf(COPY_RESULT)+
                                                         COPY_RESULT.length(),cliResult.length());
                         if( !cliResult.trim().equalsIgnoreCase("successful")){
                        	 res="Failure:"+cliResult.trim();
                        	 break;
                         }
                         else{
                        	 access=true;
                             break;
                        }
                     }
              }catch (Exception e) {
                }
        }
        // The file is read only when no failure status was recorded and polling did not run out.
        // Otherwise the method throws with error code 16, carrying res, which may be null.
        if(res==null && count!=120){
          trace(5, "CmCli530AP: getSwConfig: done with tftp. Now reading file: " + localFilename);
          
          res = "";
          try {
            FileInputStream f = new FileInputStream(localFilename);
            trace(5, "CmCli530AP: getSwConfig: opened file: " + localFilename);
            // The file is read in 512-byte chunks and appended as text until read returns -1. It
            // is then deleted; a failed delete is only traced.
            byte[] buffer = new byte[512];
            int numBytes;
            while ((numBytes = f.read(buffer)) >= 0) {
              String s = new String(buffer, 0, numBytes);
              res += s;
            }
            f.close();
            
            File fd = new File(localFilename);
                        
            trace(5, "CmCli530AP: getSwConfig: deleting file: " + localFilename);
            if (!fd.delete()) {
              trace(5, "CmCli530AP: getSwConfig: could not close file: " + localFilename );
            }
          }
          catch (FileNotFoundException e) {
            stackTrace(5, "CmCli530AP: getSwConfig: Error retrieving tftp'd file: " + localFilename, e);
            throw new CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
          }
          catch (IOException e) {
            stackTrace(5, "CmCli530AP: getSwConfig: Error reading tftp'd file: " + localFilename, e);
            throw new CfgMgrException("Error reading TFTP'd file: " + e.toString(), 18);
          }
          trace(5, "CmCli530AP: getSwConfig: done with scan. Returning from the method ");
          	 
        }
        else {
          trace(5,"CmCli530AP::getSwConfig status="+count+ "res ="+res);
          throw new CfgMgrException("Transferring tftp file: " + res, 16);
        }
        
        return res;
    }
    
    //-----------------sendConfig ()---------------------------------------------------

    public String sendConfig(String fileName, String hostName) throws CfgMgrException {
      String res = null;
      trace(5,"CmCli530AP::sendConfig filename=" + fileName );
      String cliResult = null;
      
      // The second pattern matches the device's reboot confirmation prompt
      Pattern[] termPattern = { Pattern.compile(getSentinal()),
                                Pattern.compile("The startup configuration file will be replaced and the device rebooted, continue [y/n]?")};
      try {
        // The trailing "\ry" answers the device's replace-and-reboot prompt, matched by the second
        // pattern. An exception here is swallowed after a short pause, so the outcome is decided
        // only by the reads below.
        cliResult = termPatternSet(CLI_CMD_TFTP_STARTUP_CONFIG + " " + hostName + " " + fileName  + "\ry", termPattern );
        trace(5,"CmCli530AP::sendConfig"
            +" cliResult="+cliResult);
      } catch (Exception e) {
        try{
          Thread.sleep(DOWNLOAD_WAIT_MILLIS);
        }catch(InterruptedException ii){
          ;
        }
      }
      // Stays "Success:" if all four attempts below end in exceptions without ever reading the
      // prompt.
      res = "Success:";
      String cliRes2="";
      Pattern[] tp2 = {Pattern.compile("[a-zA-z_0-9 ]*Connection to host lost.")};
      Pattern[] tp1= {Pattern.compile(getSentinal())};
      // At most four attempts. Each first reads for the lost-connection message that the reboot
      // causes. If that read returns at all, the method decides from it at once.
      int count=4;
      while(count>0){
        try{
          count--;
          cliRes2=telnetRawRead(tp2);
          trace(5,"CmCli530AP::sendConfig"
              +" cliRes2="+cliRes2);
          Matcher matcher = tp2[0].matcher(cliRes2);
          // A lost connection means the device accepted the file and rebooted. Any other text that
          // the read returns counts as failure.
          if (matcher.find()) {
            res = "Success:";
            break;
          } else {
            res = "Failure:";
            break;
          }
        }catch (Exception e){
          try {
            trace(5,"CmCli530AP::sendConfig"
                +" count="+count);
            // When the first read fails, seeing the CLI prompt instead means the device is still
            // connected and did not reboot. That case is reported as failure.
            cliRes2=telnetRawRead(tp1);
            trace(5,"CmCli530AP::sendConfig"
                +" cliRes2="+cliRes2);
            Matcher matcher = tp1[0].matcher(cliRes2);
            if (matcher.find()) {
            res = "Failure:";
            break; 
            }
          } catch (Exception e1) {// prompt not read
            // If neither message can be read, wait and retry while attempts remain.
            try {
              Thread.sleep(DOWNLOAD_WAIT_MILLIS);
            } catch (InterruptedException ex) {
            }
          }
        }
      }
      return res;
    }

    public static void main(String[] arg)
        throws Exception
    {
        // The device address comes from the first argument, or a fixed default when no argument is
        // given. Fixed CLI parameters are used, and a null tracer and null private data are passed
        // to the constructor.
        DevID devId = new DevID(InetAddress.getByName(arg.length > 0 ? arg[0] : "203.0.113.10"),"530AP");
        devId.setCliParameters("admin","admin","admin","admin","admin");
        CmCli530AP cli = new CmCli530AP(devId,null,null);
        cli.loginAuthenticate();
        try{
            // Login must come before these commands, and logout runs even when a command throws.
            String ver = cli.getOsVersion();
            System.out.println("version : " + ver.trim());
            ver = cli.getSwConfig(devId);
            System.out.println("get config result : " + ver.trim());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        cli.logout();
    }
}
