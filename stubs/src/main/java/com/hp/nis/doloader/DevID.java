// Stands in for the host's class of this name: a managed device, its address and credentials.
package com.hp.nis.doloader;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DevID {
    private InetAddress m_address;
    private final String m_type;
    private String m_loginName = "";
    private String m_password = "";
    private String m_readCommunity = "public";
    private String m_writeCommunity = "private";

    public DevID(InetAddress address, String type) {
        m_address = address;
        m_type = type;
    }

    /** The first two are the login name and the password; the others are not used here. */
    public void setCliParameters(String loginName, String password, String enableName,
                                 String enablePassword, String prompt) {
        m_loginName = loginName;
        m_password = password;
    }

    public void setSnmpParameters(String readCommunity, String writeCommunity) {
        m_readCommunity = readCommunity;
        m_writeCommunity = writeCommunity;
    }

    public String getLoginName() {
        return m_loginName;
    }

    public String getPassword() {
        return m_password;
    }

    public String getReadCommunity() {
        return m_readCommunity;
    }

    public String getWriteCommunity() {
        return m_writeCommunity;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public String getIpAddress() {
        return m_address.getHostAddress();
    }

    /** Takes a dotted address; a name that does not resolve leaves the address as it was. */
    public void setIpAddress(String ipAddress) {
        try {
            m_address = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            // keep the old address
        }
    }

    @Override
    public String toString() {
        return m_type + "@" + getIpAddress();
    }
}
