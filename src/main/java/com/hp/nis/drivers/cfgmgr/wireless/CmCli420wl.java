package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCli420Wireless;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.util.TextEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Config manager driver for the 420wl access point; configuration moves through the local TFTP
 * download directory and is exchanged with callers line-encoded.
 */
public class CmCli420wl extends AbstractCli420Wireless 
{
  /**
   * The 420wl saves and loads its configuration under this fixed name, so the same local file is
   * used for both scan and deploy.
   */
  private static final String RUNNING_CONFIG_FILENAME = "syscfg";
  private static final int UPLOAD_WAIT_MILLIS = 10000;
  private static final int DOWNLOAD_WAIT_MILLIS = 10000;
  
  public CmCli420wl(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException {
    super(devid, t, privateData);
  }


  /**
   * Nothing to save on this device; returns an empty string
   * @throws CfgMgrException
   */
  public String commit() throws CfgMgrException {
    // The device keeps changes without a separate save step, so success is an empty string.
    return "";
  }

  /**
   * Return the device configuration. This is used to implement 'scan'
   * @return device configuration
   * @throws CfgMgrException
   */
  public String getSwConfig() throws CfgMgrException {
    String encodedConfig = "";
    try {
      // Compile the regular expression (sentinal) once in order
      // to improve the performance of the matching function.
      Pattern[] termPattern = { Pattern.compile(getSentinal()) };
        
      // Look up the local address the device sends the file to
      String hostAddress = null;
      try
      {
        InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
        hostAddress = tftpServerAddress.getHostAddress();
      }
      catch(UnknownHostException uhe)
      {
        stackTrace(5, "CmCli420wl::getSwConfig: failed", uhe);
        // Code 17 marks a failed local host lookup; the device cannot be told where to send the
        // file without it.
        throw new CfgMgrException("Scanning Device Configuration failed :",17);
      }
        
      // Copy the device configuration to the local tftp server
      String cliResult = termPatternSet("copy config tftp\r" + RUNNING_CONFIG_FILENAME + "\r" + hostAddress + "\r", termPattern );
        
      // We have to verify that the command executed
      Matcher matcher = termPattern[0].matcher(cliResult);
      // No prompt in the output means the copy command did not finish, and the caller gets
      // "Failure" rather than an exception.
      if ( !matcher.find() ) {
        return "Failure";
      }
                
      m_t.trace(8, "CmCli420wl::getSwConfig: result: [" + cliResult + "]");
        
      String localFileName = "./data/download/" + RUNNING_CONFIG_FILENAME;
                
      m_t.trace(8,"CmCli420wl::getSwConfig: wait for upload to compete" );

      try{
        // The CLI returns before the TFTP transfer ends, so this fixed 10 second wait is all that
        // keeps the file from being read half-written.
        Thread.sleep( UPLOAD_WAIT_MILLIS );
      }catch(Exception e){
      }
        
      m_t.trace(8, "CmCli420wl::getSwConfig: local file: [" + localFileName + "]" );
                
      // Read the uploaded config file
      byte b[] = null;
      try {
        File f = new File(localFileName);
        FileInputStream fis = new FileInputStream(f);
        // The whole file is read into one buffer sized from its length, so a file over 2 GB would
        // overflow the int cast.
        b = new byte[(int)f.length()];
                
        m_t.trace(8, "CmCli420wl::getSwConfig: decoded size: [" + f.length() + "]" );
        fis.read(b);
        fis.close();
                
        // Delete the temporary file we have just read for the configuration
        if(!f.delete()) {
          trace(5, "CmCli420wl: getSwConfig failed: unable to delete file: " + localFileName);
        }
      }
      catch(Exception e) {
        stackTrace(8, "CmCli420wl::getSwConfig: error", e );
        throw new CfgMgrException("Scanning Device Configuration failed :" + e.getMessage(),0);
      }
        
      // The bytes are turned into text lines of 60 characters, so a binary config can travel as a
      // string.
      encodedConfig = TextEncoder.byteArrayToLineEncodedString( b, 60 );
        
      m_t.trace(8, "CmCli420wl::getSwConfig: encoded config size [" + encodedConfig.length() + "]");
      return encodedConfig;
    } catch (Exception e) {
      // Every failure, including the coded ones above, is rethrown here with only its message, so
      // the error codes are lost.
      throw new CfgMgrException(e.getMessage());
    }
  }
  
  /**
   * Deploys a line-encoded config file from the download directory and resets the device; returns
   * "Success:" or "Failure:".
   */
  public String sendConfig(String fileName, String hostName) throws CfgMgrException {
    try {
      String decodedFileName = RUNNING_CONFIG_FILENAME;
        
      // Retrieve the (non-decoded) binary image
      String localFileName = "./data/download/" + fileName;
      String localDecodedFileName = "./data/download/" + decodedFileName;    
      File decodedFile = null;
      // Retrieve the file that the device wishes to download
      // In the case of the 420wl, the device wishes to download
      // the decoded file
      String hostAddress;
      try {
                
        char[] cbuf = null;
        File f = new File(localFileName);
        cbuf = new char[(int)f.length()];
        FileReader reader = new FileReader(f);
        reader.read(cbuf);
        reader.close();
        // The caller supplies the text form; the device needs the raw bytes, so they are decoded
        // back and written under the device's own file name.
        byte[] buf = TextEncoder.lineEncodedStringToByteArray(new String(cbuf));
        //Write a the byte array representation into the specified decoded file name
        decodedFile = new File(localDecodedFileName);
        FileOutputStream fos = new FileOutputStream(decodedFile);
        fos.write(buf);
        fos.close();
        trace(8, "CmCli420wl: sendConfig: Decoded config size: " + buf.length);
        hostAddress = null;
      }
      catch (FileNotFoundException fnfe) {
        stackTrace(5, "CmCli420wl: sendConfig: Error retrieving tftp file: " + localFileName, fnfe);
        throw new CfgMgrException("Error retrieving TFTP'd file: " + fnfe.toString(), 18);
      }
      catch (IOException ioe) {
        stackTrace(5, "CmCli420wl: sendConfig: Error reading tftp'd file: " + localFileName, ioe);
        throw new CfgMgrException("Error reading TFTP'd file: " + ioe.toString(), 18);
      }
    
    try
    {
      InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
      hostAddress = tftpServerAddress.getHostAddress();
    }
    catch(UnknownHostException uhe)
    {
      stackTrace(5, "CmCli420wl::sendConfig: failed", uhe);
      throw new CfgMgrException("Deploy Configuration failed :",17);
    }
    
    m_t.trace(5,"CmCli420wl::sendConfig filename=" + decodedFile );
    String cliResult = null;
    // The two warning patterns end the read early on a device complaint; the prompt pattern ends
    // it on normal completion.
    Pattern[] termPattern = { Pattern.compile("Warning!!"),Pattern.compile("Error"),Pattern.compile(getSentinal()) };
        
    // The "2" answers a device prompt between the command and the file name and must stay in that
    // position.
    String parms = "copy tftp file\r2\r" + decodedFileName + "\r" + hostAddress + "\r";
    cliResult = termPatternSet(parms, termPattern, DOWNLOAD_WAIT_MILLIS);
                
    // Delay to give the connection the chance to go away
    // We have to retry deleting the file as well since it could
    // be open and will throw and exception
        
    int tries=0;
    // The TFTP session may still hold the file open, so deletion is retried after 10 second waits,
    // up to 5 tries (about 50 seconds) before failing.
    while(true)
    {
      try
      {
        Thread.sleep(DOWNLOAD_WAIT_MILLIS);
      }
      catch(Exception e)
      {
      }
            
      if(decodedFile.delete())
      {
        break;
      }
            
      if(++tries == 5)
      {
        throw new CfgMgrException("Deploy Configuration failed to delete temporary decoded file" + decodedFile.getName(),0);
      }
    }
    
    // We have to verify that the command executed
    Matcher matcher0 = termPattern[0].matcher(cliResult);
    Matcher matcher1 = termPattern[1].matcher(cliResult);
    
    // A warning or error anywhere in the output means the device refused the file, and no reset is
    // sent.
    if ( matcher0.find() || matcher1.find()) {
      return "Failure:";
    }
    
    // Ok, so we have set the command.. now we have to reset the box
    telnetWrite("reset board\ry\r");
    
    } catch( CfgMgrException ex ) {
      // Coded exceptions pass through unchanged so the caller keeps their error codes.
      throw ex;
    } catch (Exception e) {
      throw new CfgMgrException(e.getMessage());
    }
    
    return "Success:";
  }
}
