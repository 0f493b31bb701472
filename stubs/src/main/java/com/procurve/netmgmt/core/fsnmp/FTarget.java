// Stands in for the host's SNMP library class behind a driver's m_ftarget: a device's SNMP v2c
// address (port 161) and communities, over SNMP4J.
package com.procurve.netmgmt.core.fsnmp;

import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class FTarget {
    private final UdpAddress m_address;
    private final String m_readCommunity;
    private final String m_writeCommunity;
    private final long m_timeoutMillis;
    private final int m_retries;

    public FTarget(InetAddress address, String readCommunity, String writeCommunity,
                   long timeoutMillis, int retries) {
        m_address = new UdpAddress(address, 161);
        m_readCommunity = readCommunity;
        m_writeCommunity = writeCommunity;
        m_timeoutMillis = timeoutMillis;
        m_retries = retries;
    }

    CommunityTarget<UdpAddress> target(boolean write) {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(m_address,
                new OctetString(write ? m_writeCommunity : m_readCommunity));
        target.setVersion(SnmpConstants.version2c);
        target.setTimeout(m_timeoutMillis);
        target.setRetries(m_retries);
        return target;
    }
}
