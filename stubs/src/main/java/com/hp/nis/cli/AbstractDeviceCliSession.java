// Stands in for the host's class of this name: a telnet CLI session to a device (commons-net
// TelnetClient, port 23). What the device sends is gathered by a reader thread; a read takes it
// up to the end of the first pattern that matches, and a write drops what was waiting unread.
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractDeviceCliSession {
    private static final int TELNET_PORT = 23;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_WAIT_MILLIS = 10000;
    private static final String CONNECTION_LOST = "Connection to host lost.";
    private static final Pattern LOGIN_PROMPT = Pattern.compile("(?i)(login|user ?name):");
    private static final Pattern PASSWORD_PROMPT = Pattern.compile("(?i)password:");

    protected TracerIF m_t;
    private final DevID m_devid;
    private TelnetClient m_telnet;
    private OutputStream m_out;
    private final StringBuilder m_input = new StringBuilder();
    private boolean m_closed;
    private boolean m_addSentinal = true;

    protected AbstractDeviceCliSession(DevID devid, TracerIF t, PropertyDB privateData)
            throws CfgMgrException {
        m_devid = devid;
        m_t = t;
    }

    /** The regular expression of the model's prompt. */
    public abstract String getSentinal();

    /** Saves the device's configuration; returns what the device answered. */
    public abstract String commit() throws CfgMgrException;

    /** Connects, gives the user name and the password, and waits for the prompt. */
    public void loginAuthenticate() throws CfgMgrException {
        TelnetClient telnet = new TelnetClient();
        telnet.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        try {
            telnet.connect(m_devid.getAddress(), TELNET_PORT);
        } catch (IOException e) {
            throw new CfgMgrException("Cannot connect to " + m_devid + ": " + e.getMessage());
        }
        synchronized (this) {
            m_telnet = telnet;
            m_out = telnet.getOutputStream();
            m_input.setLength(0);
            m_closed = false;
        }
        startReader(telnet.getInputStream());
        Pattern sentinal = Pattern.compile(getSentinal());
        String res = readUntil(new Pattern[] { LOGIN_PROMPT }, READ_WAIT_MILLIS);
        if (res != null && LOGIN_PROMPT.matcher(res).find()) {
            telnetWrite(m_devid.getLoginName() + "\r");
            res = readUntil(new Pattern[] { PASSWORD_PROMPT }, READ_WAIT_MILLIS);
            if (res != null && PASSWORD_PROMPT.matcher(res).find()) {
                telnetWrite(m_devid.getPassword() + "\r");
                res = readUntil(new Pattern[] { sentinal, LOGIN_PROMPT }, READ_WAIT_MILLIS);
                if (res != null && sentinal.matcher(res).find()) {
                    trace(7, "logged in to " + m_devid);
                    return;
                }
            }
        }
        logout();
        throw new CfgMgrException("Login to " + m_devid + " failed: " + res);
    }

    /** Leaves the CLI and closes the connection; a connection already lost is no error. */
    public void logout() {
        TelnetClient telnet;
        synchronized (this) {
            telnet = m_telnet;
            m_telnet = null;
        }
        if (telnet == null) {
            return;
        }
        try {
            m_out.write("logout\r".getBytes(StandardCharsets.ISO_8859_1));
            m_out.flush();
        } catch (IOException e) {
            // the device is gone already
        }
        try {
            telnet.disconnect();
        } catch (IOException e) {
            trace(8, "disconnect from " + m_devid + ": " + e.getMessage());
        }
    }

    /** Runs one command; returns its output without the prompt. */
    public String sendCLICommand(String cmd) throws CfgMgrException {
        Pattern sentinal = Pattern.compile(getSentinal());
        String res = termPatternSet(cmd, new Pattern[] { sentinal });
        int start = -1;
        Matcher m = sentinal.matcher(res);
        while (m.find()) {
            start = m.start();
        }
        if (start < 0) {
            throw new CfgMgrException("No prompt after \"" + cmd + "\": " + res);
        }
        return res.substring(0, start);
    }

    protected String termPatternSet(String cmd, Pattern[] patterns) throws CfgMgrException {
        return termPatternSet(cmd, patterns, READ_WAIT_MILLIS);
    }

    /** Sends cmd and a carriage return; returns what came until one pattern matched, or in waitMillis. */
    protected String termPatternSet(String cmd, Pattern[] patterns, int waitMillis)
            throws CfgMgrException {
        telnetWrite(cmd + "\r");
        String res = readUntil(patterns, waitMillis);
        if (res == null) {
            synchronized (this) {
                res = m_input.toString();
                m_input.setLength(0);
            }
        }
        return res;
    }

    /** Writes text as it is, without reading. */
    protected synchronized void telnetWrite(String text) throws CfgMgrException {
        if (m_telnet == null) {
            throw new CfgMgrException("Not connected to " + m_devid);
        }
        m_input.setLength(0);
        try {
            m_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            m_out.flush();
        } catch (IOException e) {
            throw new CfgMgrException("Writing to " + m_devid + " failed: " + e.getMessage());
        }
    }

    /** Reads until a pattern (or, while the sentinal is added, the prompt) matches; null if none did in time. */
    protected String telnetRawRead(Pattern[] patterns) throws CfgMgrException {
        Pattern[] all = patterns;
        if (m_addSentinal) {
            all = Arrays.copyOf(patterns, patterns.length + 1);
            all[patterns.length] = Pattern.compile(getSentinal());
        }
        return readUntil(all, READ_WAIT_MILLIS);
    }

    protected void setAddSentinal(boolean addSentinal) {
        m_addSentinal = addSentinal;
    }

    protected void trace(int severity, String content) {
        if (m_t != null) {
            m_t.trace(severity, content);
        }
    }

    protected void stackTrace(int severity, String msg, Throwable t) {
        if (m_t != null) {
            m_t.stackTrace(severity, msg, t);
        }
    }

    /**
     * Takes what came up to the end of the earliest match; on a closed connection all that came
     * followed by "Connection to host lost."; null when nothing matched in waitMillis.
     */
    private synchronized String readUntil(Pattern[] patterns, long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            int cut = -1;
            for (Pattern p : patterns) {
                Matcher m = p.matcher(m_input);
                if (m.find() && (cut < 0 || m.end() < cut)) {
                    cut = m.end();
                }
            }
            if (cut >= 0) {
                String res = m_input.substring(0, cut);
                m_input.delete(0, cut);
                return res;
            }
            if (m_closed) {
                String res = m_input + CONNECTION_LOST;
                m_input.setLength(0);
                return res;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private void startReader(InputStream in) {
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    synchronized (this) {
                        m_input.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the connection is gone
            }
            synchronized (this) {
                m_closed = true;
                notifyAll();
            }
        }, "telnet " + m_devid);
        reader.setDaemon(true);
        reader.start();
    }
}
