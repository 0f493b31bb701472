// Device stand-in: a plain stand-in for the wireless access points themselves (420wl, 420awl on
// v2.0.x and later firmware, 520wl, 530AP, Colubris), not a device. It answers telnet (23) and
// SNMP v2c (161) on its own loopback address and holds a configuration that the drivers read and
// write. A TFTP transfer is done by writing or reading the file in ./data/download/ directly.
//
//   java standin.AccessPoint MODEL ADDRESS [CONFIG-FILE]
//   MODEL: 420wl, 420awl-v2.0, 420awl, 520wl, 530AP or colubris; login admin / admin
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AccessPoint {
    public static final String DOWNLOAD_DIR = "./data/download/";
    private static final String USER = "admin";
    private static final String PASSWORD = "admin";
    private static final long REBOOT_MILLIS = 3000;

    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    private static final String SYS_OBJECT_ID = "1.3.6.1.2.1.1.2.0";
    private static final String MAC_ADDRESS = "1.3.6.1.2.1.2.2.1.6.2";
    private static final String AP420 = "1.3.6.1.4.1.11.2.3.7.11.37";
    private static final String ORI_SYS = "1.3.6.1.4.1.11898.2.1.1.1.1.1";
    private static final String ORI_TFTP = "1.3.6.1.4.1.11898.2.1.8";
    private static final String WLAN_SW_VERSION = "1.3.6.1.4.1.11.2.14.11.6.4.1.2.2.1.1.1.0";
    private static final String WLAN_RADIO_DESCR = "1.3.6.1.4.1.11.2.14.11.6.4.1.2.3.1.1.1.1.11";
    private static final int TFTP_IDLE = 1;
    private static final int TFTP_SUCCESSFUL = 3;
    private static final int TFTP_FAILURE = 4;
    private static final Map<String, String> VERSIONS = Map.of("420wl", "v2.2.1", "420awl-v2.0",
            "v2.0.7", "420awl", "v2.1.4", "520wl", "v2.3.1", "530AP", "v2.1.5", "colubris", "v5.1.0");
    private static final Map<String, String> PROMPTS = Map.of("420wl", "420wl# ", "420awl-v2.0",
            "420awl# ", "420awl", "420awl# ", "520wl", "520wl> ", "530AP", "530AP# ", "colubris",
            "colubris> ");

    private final String m_model;
    private final String m_version;
    private final String m_prompt;
    private final TreeMap<OID, Variable> m_mib = new TreeMap<>();
    private final Set<Socket> m_sessions = ConcurrentHashMap.newKeySet();
    private volatile InetAddress m_address;
    private volatile byte[] m_config;
    private volatile byte[] m_startup;
    private volatile boolean m_rebooting;
    private volatile String m_lastCopyResult = "none";
    private ServerSocket m_telnet;
    private Snmp m_snmp;

    /** config null gives a small default configuration of the model's form. */
    public AccessPoint(String model, String address, byte[] config) throws IOException {
        m_model = model;
        m_address = InetAddress.getByName(address);
        m_version = VERSIONS.get(model);
        m_prompt = PROMPTS.get(model);
        m_config = config != null ? config : defaultConfig(address);
        m_startup = m_config;
        String descr;
        String objectId;
        switch (model) {
            case "420wl":
            case "420awl-v2.0":
            case "420awl":
                descr = "Wireless Access Point " + model + ", boot ROM v1.0.3";
                objectId = AP420;
                put(AP420 + ".1.1.0", new OctetString("A.01"));
                put(AP420 + ".1.2.0", new OctetString("1.0.3"));
                put(AP420 + ".1.3.0", new OctetString(m_version.substring(1)));
                byte[] mac = m_address.getAddress();
                put(MAC_ADDRESS, new OctetString(new byte[] { 0, 0x0b, (byte) 0xcd,
                        mac[1], mac[2], mac[3] }));
                break;
            case "520wl":
                descr = "Wireless Access Point 520 v2.3 (build 1024)";
                objectId = "1.3.6.1.4.1.11898.2.4.9";
                put(ORI_SYS + ".3.8", new OctetString("802.11b PC card"));
                put(ORI_SYS + ".3.10", new OctetString("802.11a PC card"));
                put(ORI_SYS + ".6.1", new Integer32(2));
                put(ORI_SYS + ".7.1", new Integer32(3));
                put(ORI_SYS + ".8.1", new Integer32(1));
                put(ORI_TFTP + ".1.0", new IpAddress("0.0.0.0"));
                put(ORI_TFTP + ".2.0", new OctetString(""));
                put(ORI_TFTP + ".3.0", new Integer32(1));
                put(ORI_TFTP + ".4.0", new Integer32(0));
                put(ORI_TFTP + ".5.0", new Integer32(2));
                put(ORI_TFTP + ".6.0", new Integer32(TFTP_IDLE));
                break;
            case "530AP":
                descr = "Wireless Access Point 530 v2.1.5, boot version 2.1.0";
                objectId = "1.3.6.1.4.1.11.2.3.7.11.79";
                put(WLAN_SW_VERSION, new OctetString(m_version.substring(1)));
                put(WLAN_RADIO_DESCR + ".1", new OctetString("Radio 1: 802.11b/g"));
                put(WLAN_RADIO_DESCR + ".2", new OctetString("Radio 2: 802.11a"));
                break;
            case "colubris":
                descr = "Colubris access controller " + m_version;
                objectId = "1.3.6.1.4.1.8744.1.1";
                break;
            default:
                throw new IllegalArgumentException("unknown model " + model);
        }
        put(SYS_DESCR, new OctetString(descr));
        put(SYS_OBJECT_ID, new OID(objectId));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: standin.AccessPoint MODEL ADDRESS [CONFIG-FILE]");
            System.exit(2);
        }
        byte[] config = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : null;
        AccessPoint ap = new AccessPoint(args[0], args[1], config);
        ap.start();
        System.out.println(args[0] + " stand-in on " + args[1] + " (telnet 23, SNMP 161), login "
                + USER + "/" + PASSWORD);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        m_telnet = new ServerSocket();
        m_telnet.setReuseAddress(true);
        m_telnet.bind(new InetSocketAddress(m_address, 23));
        ServerSocket server = m_telnet;
        Thread acceptor = new Thread(() -> accept(server), m_model + " telnet");
        acceptor.setDaemon(true);
        acceptor.start();
        m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(m_address, 161)));
        m_snmp.addCommandResponder(new Responder());
        m_snmp.listen();
    }

    public synchronized void stop() {
        dropSessions();
        try {
            m_telnet.close();
            m_snmp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String getAddress() {
        return m_address.getHostAddress();
    }

    /** The running configuration. */
    public byte[] getConfig() {
        return m_config;
    }

    public void setConfig(byte[] config) {
        m_config = config;
    }

    /** The startup configuration (530AP; the others have only the running one). */
    public byte[] getStartupConfig() {
        return m_startup;
    }

    public void setStartupConfig(byte[] config) {
        m_startup = config;
    }

    public void setMibValue(String oid, Variable value) {
        put(oid, value);
    }

    private byte[] defaultConfig(String address) {
        switch (m_model) {
            case "420awl":
                return text("hostname=ap420\nssid=wireless\nDHCP=true\naddress=" + address
                        + "\nnetmask=255.0.0.0\nchannel=6\n");
            case "530AP":
                return text("hostname \"ap530\"\nwlan 1 ssid wireless\nradio 1 channel 6\n");
            case "colubris":
                return text("hostname colubris\n");
            default:
                return text("\u0001\u0002CFG " + m_model + " ssid=wireless channel=6\u0000\u00ff");
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private void put(String oid, Variable value) {
        synchronized (m_mib) {
            m_mib.put(new OID(oid), value);
        }
    }

    private Variable get(String oid) {
        synchronized (m_mib) {
            return m_mib.get(new OID(oid));
        }
    }

    /** Drops the telnet connections and leaves SNMP silent for a few seconds. */
    private void reboot() {
        m_rebooting = true;
        dropSessions();
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(REBOOT_MILLIS);
            } catch (InterruptedException e) {
                // come back at once
            }
            if (m_model.equals("530AP")) {
                m_config = m_startup;
            }
            m_rebooting = false;
        }, m_model + " reboot");
        t.setDaemon(true);
        t.start();
    }

    /** Moves the device to another address: connections drop, telnet and SNMP bind there. */
    private synchronized void moveTo(InetAddress address) throws IOException {
        stop();
        m_address = address;
        start();
    }

    private void dropSessions() {
        for (Socket s : m_sessions) {
            try {
                s.close();
            } catch (IOException e) {
                // gone already
            }
        }
        m_sessions.clear();
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                if (m_rebooting) {
                    socket.close();
                    continue;
                }
                m_sessions.add(socket);
                Thread t = new Thread(() -> new Session(socket).run(), m_model + " session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private boolean hasTextConfig() {
        return m_model.equals("420awl");
    }

    private static boolean loadable(byte[] file) {
        return file != null && file.length > 0;
    }

    private static byte[] readDownload(String name) {
        try {
            return Files.readAllBytes(Paths.get(DOWNLOAD_DIR, name));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean writeDownload(String name, byte[] data) {
        try {
            Files.write(Paths.get(DOWNLOAD_DIR, name), data);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The address that a text configuration gives the device when DHCP is off, else null. */
    private static String staticAddress(String config) {
        String address = null;
        boolean dhcpOff = false;
        for (String line : config.split("\r?\n")) {
            String l = line.trim().toLowerCase();
            if (l.equals("dhcp=false")) {
                dhcpOff = true;
            } else if (l.startsWith("address=") && address == null) {
                address = l.substring("address=".length()).trim();
            }
        }
        return dhcpOff ? address : null;
    }

    /** One telnet connection: login, then one command a line; a reply and the prompt go out in one write. */
    private class Session {
        private final Socket m_socket;
        private InputStream m_in;
        private OutputStream m_out;
        private boolean m_skipLf;

        Session(Socket socket) {
            m_socket = socket;
        }

        void run() {
            try (Socket s = m_socket) {
                m_in = s.getInputStream();
                m_out = s.getOutputStream();
                String user = ask("login: ");
                String password = ask("Password: ");
                if (!USER.equals(user) || !PASSWORD.equals(password)) {
                    send("Login incorrect\r\n");
                    return;
                }
                send(m_prompt);
                String line;
                while ((line = readLine()) != null) {
                    String reply = handle(line.trim());
                    if (reply == null) {
                        return;
                    }
                    send(reply + m_prompt);
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                m_sessions.remove(m_socket);
            }
        }

        /** The reply to one command line, or null when the session ends. */
        private String handle(String cmd) throws IOException {
            if (cmd.isEmpty()) {
                return "";
            }
            if (cmd.equals("logout") || cmd.equals("exit")) {
                return null;
            }
            if (cmd.equals("show version")) {
                return "Firmware version " + m_version + "\r\nBoot ROM v1.0.3\r\n";
            }
            if (m_model.startsWith("420")) {
                return handle420(cmd);
            }
            if (m_model.equals("530AP")) {
                return handle530(cmd);
            }
            return "Unknown command: " + cmd + "\r\n";
        }

        private String handle420(String cmd) throws IOException {
            if (cmd.equals("copy config tftp") || (cmd.equals("copy config tftp text") && hasTextConfig())) {
                String file = ask("Destination file name: ");
                ask("TFTP server address: ");
                return writeDownload(file, m_config) ? "Upload complete.\r\n" : "Upload failed.\r\n";
            }
            if (cmd.equals("copy tftp file")) {
                String choice = ask("Select the type of download\r\n  1. Firmware image\r\n"
                        + "  2. Configuration file (binary)\r\n"
                        + (hasTextConfig() ? "  4. Configuration file (text)\r\n" : "")
                        + "Enter your choice: ");
                if (choice.equals("2")) {
                    byte[] file = readDownload(ask("Source file name: "));
                    ask("TFTP server address: ");
                    if (!loadable(file)) {
                        return "Error: the configuration file is missing or empty.\r\n";
                    }
                    m_config = file;
                    return "Configuration file loaded.\r\n";
                }
                if (choice.equals("4") && hasTextConfig()) {
                    byte[] file = readDownload(ask("TFTP Source file name: "));
                    ask("TFTP Server IP: ");
                    if (!loadable(file)) {
                        return "TFTP transfer failed!\r\n";
                    }
                    m_config = file;
                    String address = staticAddress(new String(file, StandardCharsets.ISO_8859_1));
                    if (address == null || address.equals(getAddress())) {
                        return "TFTP transfer succeeded!\r\n";
                    }
                    send("TFTP transfer succeeded!\r\n" + m_prompt);
                    moveTo(InetAddress.getByName(address));
                    return null;
                }
                return "Invalid choice.\r\n";
            }
            if (cmd.equals("reset board")) {
                if (ask("Reset the board (y/n)? ").equalsIgnoreCase("y")) {
                    reboot();
                    return null;
                }
                return "";
            }
            return "Unknown command: " + cmd + "\r\n";
        }

        private String handle530(String cmd) throws IOException {
            String[] words = cmd.split("\\s+");
            if (cmd.startsWith("copy startup-config tftp ") && words.length == 5) {
                m_lastCopyResult = writeDownload(words[4], m_startup) ? "successful" : "failed";
                return "Use \"show copy\" to see the status of the copy operation.\r\n";
            }
            if (cmd.equals("show copy")) {
                return "Last configuration file copy result: " + m_lastCopyResult + "\r\n";
            }
            if (cmd.startsWith("copy tftp startup-config ") && words.length == 5) {
                if (!ask("The startup configuration file will be replaced and the device rebooted,"
                        + " continue [y/n]? ").equalsIgnoreCase("y")) {
                    return "";
                }
                byte[] file = readDownload(words[4]);
                if (!loadable(file)) {
                    m_lastCopyResult = "failed";
                    return "Copy failed: " + words[4] + " could not be read.\r\n";
                }
                m_lastCopyResult = "successful";
                m_startup = file;
                reboot();
                return null;
            }
            if (cmd.equals("write memory")) {
                m_startup = m_config;
                return "Configuration saved.\r\n";
            }
            return "Unknown command: " + cmd + "\r\n";
        }

        private String ask(String question) throws IOException {
            send(question);
            String line = readLine();
            if (line == null) {
                throw new IOException("connection closed");
            }
            return line.trim();
        }

        private void send(String text) throws IOException {
            m_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            m_out.flush();
        }

        /** A line ends at CR or LF (CR LF counts once); telnet commands and NULs are skipped. */
        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = m_in.read();
                if (c < 0) {
                    return null;
                }
                if (c == 255) {
                    int op = m_in.read();
                    if (op >= 251 && op <= 254) {
                        m_in.read();
                    } else if (op == 250) {
                        while ((c = m_in.read()) >= 0 && c != 240) {
                            // skip the subnegotiation
                        }
                    }
                    continue;
                }
                boolean skipLf = m_skipLf;
                m_skipLf = c == '\r';
                if (c == '\n' && skipLf || c == 0) {
                    continue;
                }
                if (c == '\r' || c == '\n') {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }
    }

    /** Answers GET, GETNEXT and SET from the stand-in's MIB; silent while rebooting. */
    private class Responder implements CommandResponder {
        @Override
        public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
            PDU request = event.getPDU();
            if (m_rebooting || request == null) {
                return;
            }
            PDU response = new PDU(request);
            response.setType(PDU.RESPONSE);
            boolean tftp = false;
            synchronized (m_mib) {
                for (int i = 0; i < response.size(); i++) {
                    VariableBinding vb = response.get(i);
                    if (request.getType() == PDU.GET) {
                        Variable v = m_mib.get(vb.getOid());
                        vb.setVariable(v != null ? v : Null.noSuchObject);
                    } else if (request.getType() == PDU.GETNEXT) {
                        Map.Entry<OID, Variable> next = m_mib.higherEntry(vb.getOid());
                        if (next == null) {
                            vb.setVariable(Null.endOfMibView);
                        } else {
                            vb.setOid(next.getKey());
                            vb.setVariable(next.getValue());
                        }
                    } else if (request.getType() == PDU.SET && writable(vb.getOid())) {
                        m_mib.put(vb.getOid(), vb.getVariable());
                        tftp |= vb.getOid().equals(new OID(ORI_TFTP + ".4.0"));
                    } else {
                        response.setErrorStatus(request.getType() == PDU.SET ? PDU.notWritable : PDU.genErr);
                        response.setErrorIndex(i + 1);
                        break;
                    }
                }
            }
            if (tftp && response.getErrorStatus() == PDU.noError) {
                transfer();
            }
            try {
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                        event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                        response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                        new StatusInformation());
                event.setProcessed(true);
            } catch (MessageException e) {
                System.err.println(m_model + ": SNMP response not sent: " + e.getMessage());
            }
        }

        private boolean writable(OID oid) {
            return m_model.equals("520wl") && oid.startsWith(new OID(ORI_TFTP))
                    && !oid.equals(new OID(ORI_TFTP + ".6.0"));
        }

        /** The 520wl's TFTP operation on a config file: 1 writes the configuration to it, 2 loads it. */
        private void transfer() {
            String file = get(ORI_TFTP + ".2.0").toString();
            int operation = get(ORI_TFTP + ".3.0").toInt() == 1 ? get(ORI_TFTP + ".4.0").toInt() : 0;
            boolean ok = false;
            if (operation == 1) {
                ok = writeDownload(file, m_config);
            } else if (operation == 2) {
                byte[] data = readDownload(file);
                ok = loadable(data);
                if (ok) {
                    m_config = data;
                }
            }
            put(ORI_TFTP + ".6.0", new Integer32(ok ? TFTP_SUCCESSFUL : TFTP_FAILURE));
        }
    }
}
