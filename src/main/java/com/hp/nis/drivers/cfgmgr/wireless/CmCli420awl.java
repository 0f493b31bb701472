/*
 * Drives a wireless device through its telnet CLI to read and deploy configuration over TFTP, with
 * this host as the TFTP server and ./data/download/ as the local file area. getSwConfig and
 * sendConfig search the show version reply for v2.0. and choose between two dialects: an older one
 * that answers prompts in one combined command and line-encodes the config with TextEncoder, and a
 * newer one that keeps the config as plain text and answers the device's menu prompts one read at
 * a time. Reading asks the device to push syscfg to this host, waits a fixed 10 s, then reads and
 * deletes the local copy. sendConfig transfers a file and resets the board on success, applyConfig
 * transfers without a reset, and resetDevice only resets. The newer dialogues switch the base
 * class's sentinel adding off with setAddSentinal(false) and switch it back on before each return.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCli420aWireless;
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
 * The telnet session, sentinel handling and CLI helpers come from AbstractCli420aWireless; this
 * class adds only static constants and no instance state of its own.
 */
public class CmCli420awl extends AbstractCli420aWireless {

    /**
     * Used both as the remote file name in the TFTP commands and as the local name under
     * ./data/download/; the read path expects the device's upload to land at
     * ./data/download/syscfg.
     */
    private static final String RUNNING_CONFIG_FILENAME = "syscfg";

    /**
     * A fixed pause after asking the device to upload its config; nothing polls, so the local file
     * is read once after 10 s whether or not the transfer has finished.
     */
    private static final int UPLOAD_WAIT_MILLIS = 10000;
    /**
     * Passed with the pre-Eurydice download command and used as the pause before each attempt to
     * delete a transferred file, so five attempts mean up to 50 s of waiting.
     */
    private static final int DOWNLOAD_WAIT_MILLIS = 10000;

    /**
     * The device id, tracer and private properties go straight to the base class; nothing else is
     * set up here.
     */
    public CmCli420awl(DevID devid, TracerIF t, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, t, privateData);
    }

    // All the changes made are already in effect
    public String commit() throws CfgMgrException {
        return "";
    }

    /**
     * getSwConfig and sendConfig search this raw reply to pick a command dialect, so a change in
     * the device's version text changes which path runs.
     */
    public String getOsVersion() throws CfgMgrException {
        return sendCLICommand("show version");
    }

    public String getSwConfig() throws CfgMgrException {
        String version = getOsVersion();

        // The dots in v2.0. are regex wildcards, so text such as v2.0.4 or v2.0x1 matches and
        // selects the pre-Eurydice path; any other reply, an empty one included, selects the
        // Eurydice path.
        Matcher matcher = Pattern.compile("v2.0.").matcher(version);

        String result = "";

        try {
            if (matcher.find()) { // This is for the models before Eurydice
                result = getSwConfigForPreEurydice();
            } else { // This is for the models from Eurydice
                result = getSwConfigForEurydice();
            }
            return result;
        } catch (CfgMgrException ex) {
            throw ex;
        } catch (Exception e) {
            throw new CfgMgrException(e.getMessage());
        }
    }

    /**
     * Pulls the running config off an older device: the device pushes it to this host by TFTP,
     * then the local copy is read, deleted and line-encoded so the result can travel as text; it
     * returns the plain string Failure, with no colon, when the prompt does not come back.
     */
    private String getSwConfigForPreEurydice() throws CfgMgrException {
        Pattern[] termPattern = new Pattern[1];

        // This is the only pattern used here, and finding it in the reply is the sole test that
        // the copy command was accepted.
        termPattern[0] = Pattern.compile(getSentinal());

        // Acheiving tftpServerAddress for this transfer.
        InetAddress tftpServerAddress = null;
        String hostAddress = null;
        try {
            // This host's address is given to the device as the TFTP server; a failed lookup
            // throws with code 17 before any command is sent.
            tftpServerAddress = JCoreFramework.getLocalHost();
            hostAddress = tftpServerAddress.getHostAddress();
        } catch (UnknownHostException uhe) {
            stackTrace(5,
                    "CmCli420wl::getSwConfig: failed", uhe);
            throw new CfgMgrException(
                    "Scanning Device Configuration failed :",
                    17);
        }

        // The command and its two answers, the remote file name and then the server address, go
        // out as one carriage-return separated string, so they must match the order of the
        // device's prompts.
        String cliResult = termPatternSet("copy config tftp"
                + "\r"
                + RUNNING_CONFIG_FILENAME + "\r"
                + hostAddress + "\r", termPattern);

        Matcher matcher = termPattern[0].matcher(cliResult);

        if (!matcher.find()) {
            return "Failure"; // Should be some kind of an error message.
        }

        trace(5, "CmCli420wl::getSwConfig: result: ["
                + cliResult + "]");

        String localFileName = "./data/download/" + RUNNING_CONFIG_FILENAME;

        // Wait for the upload to complete before going any further.
        m_t.trace(8,
                "CmCli420wl::getSwConfig: wait for upload to compete");
        try {
            Thread.sleep(UPLOAD_WAIT_MILLIS);
        } catch (Exception e) {
        } // Don't throw exeption here. Allow for anything to have happened. We
          // will know in a second

        trace(5, "CmCli420wl::getSwConfig: local file: ["
                + localFileName + "]");

        // read the file.
        byte[] b = null; // This is our buffer to stuff the data into
        try {
            File f = new File(localFileName);
            FileInputStream fis = new FileInputStream(f);

            // The buffer is sized from the file length at this point; if the file is absent, the
            // FileInputStream constructor above has already thrown, and the catch below reports it
            // with code 0.
            b = new byte[(int) f.length()];
            trace(5, "CmCli420wl::getSwConfig: decoded size: ["
                    + f.length() + "]");
            fis.read(b);
            fis.close();

            // A failed delete is only traced, and the config just read is still returned.
            if (!f.delete())
                trace(5,
                        "CmCli420awl: getSwConfig failed: unable to delete file: "
                                + localFileName);

        } catch (Exception e) {
            stackTrace(8,
                    "CmCli420wl::getSwConfig: error", e);
            throw new CfgMgrException(
                    "Scanning Device Configuration failed :" + e.getMessage(), 0);
        }

        // TextEncoder is called with the argument 60 to turn the raw bytes into text;
        // sendConfigForPreEurydice reverses this with lineEncodedStringToByteArray, so the two
        // calls must stay paired.
        String encodedConfig = TextEncoder.byteArrayToLineEncodedString(
                b, 60);

        trace(5,
                "CmCli420wl::getSwConfig: encoded config size ["
                        + encodedConfig.length() + "]");

        return encodedConfig;
    }

    /**
     * Follows the same flow as the pre-Eurydice reader, but it sends copy config tftp text and
     * returns the file's bytes as a string with no encoding, so the result is the device's text
     * config itself.
     */
    private String getSwConfigForEurydice() throws CfgMgrException {
        Pattern[] termPattern = new Pattern[1];

        termPattern[0] = Pattern.compile(getSentinal());

        // Acheiving tftpServerAddress for this transfer.
        InetAddress tftpServerAddress = null;
        String hostAddress = null;
        try {
            tftpServerAddress = JCoreFramework.getLocalHost();
            hostAddress = tftpServerAddress.getHostAddress();
        } catch (UnknownHostException uhe) {
            stackTrace(5,
                    "CmCli420awl::getSwConfig: failed", uhe);
            throw new CfgMgrException(
                    "Scanning Device Configuration failed :",
                    17);
        }

        // The added word text is the only difference in the command from the older dialect; the
        // file name and address follow in the same order.
        String cliResult = termPatternSet("copy config tftp text"
                + "\r"
                + RUNNING_CONFIG_FILENAME + "\r"
                + hostAddress + "\r", termPattern);

        Matcher matcher = termPattern[0].matcher(cliResult);

        if (!matcher.find()) {
            trace(5,
                    "CmCli420awl::getSwConfig: returning Failure");
            return "Failure"; // Should be some kind of an error message.
        }

        trace(5, "CmCli420awl::getSwConfig: result: ["
                + cliResult + "]");

        String localFileName = "./data/download/" + RUNNING_CONFIG_FILENAME;

        // Wait for the upload to complete before going any further.
        trace(5,
                "CmCli420awl::getSwConfig: wait for upload to compete");
        try {
            Thread.sleep(UPLOAD_WAIT_MILLIS);
        } catch (Exception e) {
        } // Don't throw exeption here. Allow for anything to have happened. We
          // will know in a second

        trace(5, "CmCli420awl::getSwConfig: local file: ["
                + localFileName + "]");

        // read the file.
        byte[] b = null; // This is our buffer to stuff the data into
        try {
            File f = new File(localFileName);
            FileInputStream fis = new FileInputStream(f);

            b = new byte[(int) f.length()];
            trace(5, "CmCli420awl::getSwConfig: decoded size: ["
                    + f.length() + "]");
            fis.read(b);
            fis.close();

            if (!f.delete())
                trace(5,
                        "CmCli420awl: getSwConfig failed: unable to delete file: "
                                + localFileName);

        } catch (Exception e) {
            stackTrace(8,
                    "CmCli420awl::getSwConfig: error", e);
            throw new CfgMgrException(
                    "Scanning Device Configuration failed :" + e.getMessage(), 0);
        }

        // The bytes become a String in the platform default charset, so any non-ASCII content
        // depends on the JVM; no line encoding is applied, which matches sendConfigForEurydice
        // uploading its file unchanged.
        String encodedConfig = new String(b);

        trace(5,
                "CmCli420awl::getSwConfig: encoded config size ["
                        + encodedConfig.length() + "]");

        return encodedConfig;
    }

    /**
     * Picks the deploy path with the same version test as getSwConfig; both paths write reset
     * board after a successful transfer, so Success: here means the device was also told to
     * restart.
     */
    public String sendConfig(String fileName, String hostName)
            throws CfgMgrException {
        String version = getOsVersion();

        Matcher matcher = Pattern.compile("v2.0.").matcher(version);

        String result = "";

        try {
            if (matcher.find()) { // This is for the models before Eurydice
                result = sendConfigForPreEurydice(fileName, hostName);
            } else { // This is for the models from Eurydice
                result = sendConfigForEurydice(fileName, hostName);
            }
            return result;
        } catch (CfgMgrException ex) {
            // Both catch branches print the stack trace to standard error and then rethrow, on top
            // of any tracing done inside the helpers.
            ex.printStackTrace();
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CfgMgrException(e.getMessage());
        }
    }

    /**
     * Expects fileName in ./data/download/ to hold line-encoded text such as
     * getSwConfigForPreEurydice produces; it decodes that text to bytes, writes them as syscfg,
     * has the device fetch syscfg over TFTP, and resets the board on success.
     */
    private String sendConfigForPreEurydice(String fileName,
            String hostName) throws CfgMgrException {
        String decodedFileName = RUNNING_CONFIG_FILENAME;

        // Open the file. Decode the file
        String localFileName = "./data/download/" + fileName;
        String localDecodedFileName = "./data/download/" + decodedFileName;

        File decodedFile = null; // This will be tftp'd to the device

        // Decode the file and write it down
        try { // read in the file
            char[] cbuf = null;
            File f = new File(localFileName);
            cbuf = new char[(int) f.length()];

            FileReader reader = new FileReader(f);
            reader.read(cbuf);
            reader.close();

            // The decoded bytes, not the received text, are what the device is sent as syscfg.
            byte[] buf = TextEncoder
                    .lineEncodedStringToByteArray(new String(cbuf));

            // Write out the file
            decodedFile = new File(localDecodedFileName);
            FileOutputStream fos = new FileOutputStream(decodedFile);
            fos.write(buf);
            fos.close();
            trace(8,
                    "CmCli420wl: sendConfig: Decoded config size: "
                            + buf.length);
        } catch (FileNotFoundException fnfe) {
            stackTrace(5,
                    "CmCli420wl: sendConfig: Error retrieving tftp file: "
                            + localFileName, fnfe);
            // A missing source file and a read or write failure are both reported with code 18 and
            // differ only in their message text.
            throw new CfgMgrException(
                    "Error retrieving TFTP'd file: " + fnfe.toString(),
                    18);
        } catch (IOException ioe) {
            stackTrace(5,
                    "CmCli420wl: sendConfig: Error reading tftp'd file: "
                            + localFileName, ioe);
            throw new CfgMgrException(
                    "Error reading TFTP'd file: " + ioe.toString(),
                    18);
        }

        // Acheiving tftpServerAddress for this transfer.
        InetAddress tftpServerAddress = null;
        String hostAddress = null;
        try {
            tftpServerAddress = JCoreFramework.getLocalHost();
            hostAddress = tftpServerAddress.getHostAddress();
        } catch (UnknownHostException uhe) {
            stackTrace(5,
                    "CmCli420wl::sendConfig: failed", uhe);
            throw new CfgMgrException("Deploy Configuration failed :",
                    17);
        }

        m_t.trace(5,
                "CmCli420wl::sendConfig filename=" + decodedFile);

        String cliResult = null;

        // The check after the transfer relies on this order: indexes 0 and 1 are failure markers,
        // and index 2 is the prompt that shows the command came back.
        Pattern[] termPattern = new Pattern[3];

        termPattern[0] = Pattern.compile("Warning!!");
        termPattern[1] = Pattern.compile("Error");
        termPattern[2] = Pattern.compile(getSentinal());

        // The 2 answers the download-type prompt in this older dialect, where the Eurydice
        // dialogue sends 4; unlike the upload call, DOWNLOAD_WAIT_MILLIS is passed here as well.
        cliResult = termPatternSet("copy tftp file" + "\r"
                + "2" + "\r"
                + RUNNING_CONFIG_FILENAME + "\r"
                + hostAddress + "\r", termPattern, DOWNLOAD_WAIT_MILLIS);

        // Clean up file, allow some time before clean up.
        for (int tries = 1;; tries++) {
            try {
                Thread.sleep(DOWNLOAD_WAIT_MILLIS);
            } catch (Exception e) {
            }
            if (decodedFile.delete())
                break;
            // The decoded file gets one delete attempt after each 10 s sleep; if the fifth attempt
            // fails, the method throws with code 0 before the result is checked, so the board is
            // not reset even if the device took the file.
            if (tries == 5)
                throw new CfgMgrException(
                        "Deploy Configuration failed :Cannot delete temporary decoded file"
                                + decodedFile.getName(), 0);
        }

        // The received encoded file is removed as well, and a failure here is only traced.
        File f = new File(localFileName);
        if (!f.delete())
            trace(5,
                    "CmCli420awl: sendConfig failed: unable to delete file: "
                            + localFileName);

        // The find calls in the condition below short-circuit, so a reply containing Warning!!
        // fails at once and the other two patterns are never searched.
        Matcher matcher0 = termPattern[0].matcher(cliResult);
        Matcher matcher1 = termPattern[1].matcher(cliResult);
        Matcher matcher2 = termPattern[2].matcher(cliResult);

        // The result counts as good only when the prompt came back and the output holds neither
        // the warning nor the error pattern; a timeout is a failure.
        if (!matcher0.find() && !matcher1.find() && matcher2.find()) {
            // Use the telnetWrite here so that we don't have to wait for the
            // reply
            // (which is complicated due to the format on the reply screen).
            telnetWrite("reset board" + "\r" + "y" + "\r");

            return "Success:";
        } else
            return "Failure:";
    }

    /**
     * Deploys a file already in ./data/download/ exactly as it is: only its existence is checked,
     * and then the device is walked through the copy tftp file menu one prompt at a time.
     */
    private String sendConfigForEurydice(String fileName,
            String hostName) throws CfgMgrException {

        // Check that the file is present
        String localFileName = "./data/download/" + fileName;
        trace(5, "localFileName: " + localFileName);
        File f = null;
        try {
            f = new File(localFileName);
            // A missing file is turned into an IOException so that the catch below reports it with
            // code 18 before any command is sent.
            if (!f.exists())
                throw new IOException(localFileName + " is not present");
        } catch (FileNotFoundException fnfe) {
            stackTrace(5,
                    "CmCli420awl: sendConfig: Error retrieving tftp file: "
                            + localFileName, fnfe);
            throw new CfgMgrException(
                    "Error retrieving TFTP'd file: " + fnfe.toString(),
                    18);
        } catch (IOException ioe) {
            stackTrace(5,
                    "CmCli420awl: sendConfig: Error reading tftp'd file: "
                            + localFileName, ioe);
            throw new CfgMgrException("Error reading TFTP'd file: "
                    + localFileName, 18);
        }

        // Acheiving tftpServerAddress for this transfer.
        String hostAddress = null;
        String res = null;

        try {
            InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
            hostAddress = tftpServerAddress.getHostAddress();
        } catch (UnknownHostException uhe) {
            stackTrace(5,
                    "CmCli420awl::sendConfig: failed", uhe);
            throw new CfgMgrException("Deploy Configuration failed :",
                    17);
        }

        m_t.trace(5,
                "CmCli420awl::sendConfig filename=" + fileName);
        // From here on, every return first calls setAddSentinal(true), so the session goes back to
        // its usual mode whichever way the dialogue ends.
        setAddSentinal(false);

        Pattern[] currentPattern = new Pattern[1];

        // Each step writes one answer and then waits for the text of the next prompt; a null read
        // ends the dialogue with Failure: and nothing more is written.
        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*Select the type of download");

        telnetWrite("copy tftp file" + "\r");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            setAddSentinal(true);
            m_t.trace(5,
                    "CmCli420awl::sendConfig executed <copy tftp file>. Result is null ");
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::sendConfig executed <copy tftp file>. Result is "
                        + res);

        // This dialect answers the download-type menu with 4, where the older path sends 2.
        telnetWrite("4" + "\r");

        currentPattern = new Pattern[1];
        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP Source file name:");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            setAddSentinal(true);
            m_t.trace(5,
                    "CmCli420awl::sendConfig executed <4>. Result is null ");
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::sendConfig executed <4>. Result is " + res);

        // Only the bare name is sent, without the ./data/download/ prefix, so the device asks the
        // TFTP server for the file under that name.
        telnetWrite(fileName + "\r");

        currentPattern = new Pattern[1];
        currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*TFTP Server IP:");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            m_t.trace(5,
                    "CmCli420awl::sendConfig executed <filename>. Result is null");
            setAddSentinal(true);
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::sendConfig executed <filename>. Result is " + res);

        telnetWrite(hostAddress + "\r");

        // The success and failure messages are both awaited, so either one ends a read; the
        // failure message is checked first below.
        currentPattern = new Pattern[2];
        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP transfer succeeded!");
        currentPattern[1] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP transfer failed!");

        int i = 0;
        // Up to three reads, each after a 1 s sleep; an exception from a read is traced and
        // treated as null, so, for example, two null reads followed by a success message still
        // succeed.
        while (i++ < 3) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                res = telnetRawRead(currentPattern);
                m_t.trace(5,
                        "CmCli420awl::sendConfig executed <hostAddress>. Result is "
                                + res);
            } catch (Exception e) {
                m_t.trace(5,
                        "CmCli420awl::sendConfig exeption in  telnetRawRead "
                                + e.getMessage());
                res = null;
            }
            if (res != null)
                break;
        }
        // If none of the three reads returned text, res is null and the transfer counts as failed.
        if (res == null) {
            setAddSentinal(true);
            return "Failure:";
        }
        // Because the failure text is tested first, a reply holding both messages is reported as
        // Failure:.
        Matcher matcher = currentPattern[1].matcher(res);

        if (matcher.find()) {
            setAddSentinal(true);
            return "Failure:";
        }

        // On a match, res is replaced by the literal Success:, which is also the value returned
        // below.
        matcher = currentPattern[0].matcher(res);
        if (matcher.find())
            res = "Success:";

        // Only a success match reaches the reset; any other text is a failure.
        if (res.equals("Success:")) {
            // The reset is written without reading the reply, and the uploaded file is then
            // removed; unlike the pre-Eurydice path, a file that cannot be deleted is only traced
            // and Success: is still returned.
            telnetWrite("reset board" + "\r" + "y" + "\r");

            m_t.trace(5,
                    "CmCli420awl::sendConfig executed <reset board>. Result is "
                            + res);
            // Clean up file, allow some time before clean up.
            int tries = 0;
            // After five tries the file is left in place.
            while (true) {
                try {
                    Thread.sleep(DOWNLOAD_WAIT_MILLIS);
                } catch (Exception e) {
                }
                if (f.delete())
                    break;
                tries++;
                if (tries == 5) {
                    m_t.trace(5,
                            "CmCli420awl::sendConfig could not delete file "
                                    + f.getName());
                    break;
                }
            }
            setAddSentinal(true);
            return res;
        } else {
            setAddSentinal(true);
            return "Failure:";
        }
    }

    /**
     * Always uses the Eurydice dialogue whatever show version reports, and unlike sendConfig it
     * never writes reset board; resetDevice can be called separately to restart the device.
     */
    public String applyConfig(String fileName, String hostName)
            throws CfgMgrException {
        try {
            return applyConfigForEurydice(fileName, hostName);
        } catch (CfgMgrException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CfgMgrException(e.getMessage());
        }
    }

    /**
     * Follows the same file check and copy tftp file dialogue as sendConfigForEurydice step for
     * step, except that nothing is written after a successful transfer.
     */
    private String applyConfigForEurydice(String fileName,
            String hostName) throws CfgMgrException {
        // Check that the file is present
        String localFileName = "./data/download/" + fileName;
        trace(5, "localFileName: " + localFileName);
        File f = null;
        try {
            f = new File(localFileName);
            if (!f.exists())
                throw new IOException(localFileName + " is not present");
        } catch (FileNotFoundException fnfe) {
            stackTrace(5,
                    "CmCli420awl: applyConfig: Error retrieving tftp file: "
                            + localFileName, fnfe);
            throw new CfgMgrException(
                    "Error retrieving TFTP'd file: " + fnfe.toString(),
                    18);
        } catch (IOException ioe) {
            stackTrace(5,
                    "CmCli420awl: applyConfig: Error reading tftp'd file: "
                            + localFileName, ioe);
            throw new CfgMgrException("Error reading TFTP'd file: "
                    + localFileName, 18);
        }

        // Acheiving tftpServerAddress for this transfer.
        String hostAddress = null;
        String res = null;

        try {
            InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
            hostAddress = tftpServerAddress.getHostAddress();
        } catch (UnknownHostException uhe) {
            stackTrace(5,
                    "CmCli420awl::applyConfig: failed", uhe);
            throw new CfgMgrException("Deploy Configuration failed :",
                    17);
        }

        m_t.trace(5,
                "CmCli420awl::applyConfig filename=" + fileName);
        // Sentinel adding stays off until a return, and each return path below switches it back on
        // first.
        setAddSentinal(false);

        Pattern[] currentPattern = new Pattern[1];

        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*Select the type of download");

        telnetWrite("copy tftp file" + "\r");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            setAddSentinal(true);
            m_t.trace(5,
                    "CmCli420awl::applyConfig executed <copy tftp file>. Result is null ");
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::applyConfig executed <copy tftp file>. Result is "
                        + res);

        // Menu choice 4, then the bare file name, then this host's address answer the three
        // prompts in turn.
        telnetWrite("4" + "\r");

        currentPattern = new Pattern[1];
        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP Source file name:");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            setAddSentinal(true);
            m_t.trace(5,
                    "CmCli420awl::applyConfig executed <4>. Result is null ");
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::applyConfig executed <4>. Result is " + res);

        telnetWrite(fileName + "\r");

        currentPattern = new Pattern[1];
        currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*TFTP Server IP:");
        res = telnetRawRead(currentPattern);

        if (res == null) {
            m_t.trace(5,
                    "CmCli420awl::applyConfig executed <filename>. Result is null");
            setAddSentinal(true);
            return "Failure:";
        }

        m_t.trace(5,
                "CmCli420awl::applyConfig executed <filename>. Result is "
                        + res);

        telnetWrite(hostAddress + "\r");

        currentPattern = new Pattern[2];
        currentPattern[0] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP transfer succeeded!");
        currentPattern[1] = Pattern
                .compile("[a-zA-z_0-9 ]*TFTP transfer failed!");

        // Three tries with a 1 s pause before each; an exception from a read is traced and counted
        // as a null result.
        int i = 0;
        while (i++ < 3) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                res = telnetRawRead(currentPattern);
                m_t.trace(5,
                        "CmCli420awl::applyConfig executed <hostAddress>. Result is "
                                + res);
            } catch (Exception e) {
                m_t.trace(5,
                        "CmCli420awl::applyConfig exeption in  telnetRawRead "
                                + e.getMessage());
                res = null;
            }
            if (res != null)
                break;
        }
        // If none of the three reads returned text, res is null and the transfer counts as failed.
        if (res == null) {
            setAddSentinal(true);
            return "Failure:";
        }
        // The failure text is tested first, so a reply containing both messages counts as failed.
        Matcher matcher = currentPattern[1].matcher(res);

        if (matcher.find()) {
            setAddSentinal(true);
            return "Failure:";
        }

        matcher = currentPattern[0].matcher(res);
        if (matcher.find())
            res = "Success:";

        // Any text other than a success match is a failure, and the file is kept.
        if (res.equals("Success:")) {
            // Clean up file, allow some time before clean up.
            int tries = 0;
            // After five tries the file is left in place.
            while (true) {
                try {
                    Thread.sleep(DOWNLOAD_WAIT_MILLIS);
                } catch (Exception e) {
                }
                // On success the source file is deleted after at least one 10 s pause; if five
                // attempts all fail, the file is kept and Success: is still returned.
                if (f.delete())
                    break;
                tries++;
                if (tries == 5) {
                    m_t.trace(5,
                            "CmCli420awl::applyConfig could not delete file "
                                    + f.getName());
                    break;
                }
            }
            setAddSentinal(true);
            return res;
        } else {
            setAddSentinal(true);
            return "Failure:";
        }
    }

    /**
     * Writes reset board and the y confirmation in one write without reading any reply, then
     * sleeps a fixed 10 s before returning; Success: only means the text was written.
     */
    public String resetDevice() throws CfgMgrException {
        String res = "";

        try {
            setAddSentinal(false);
            telnetWrite("reset board" + "\r" + "y" + "\r");

            m_t.trace(5,
                    "CmCli420awl::applyConfig executed <reset board>. Result is "
                            + res);

            try {
                Thread.sleep(10000);
            } catch (Exception e) {
            }

            setAddSentinal(true);
            return "Success:";
        } catch (CfgMgrException ex) {
            setAddSentinal(true);
            throw ex;
        }
    }
}
