// Stands in for the host's SNMP library class of this name: one SNMP value, over SNMP4J.
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class AsnObj {
    private Variable m_value;

    public AsnObj() {
        m_value = new Null();
    }

    public AsnObj(String value) {
        m_value = new OctetString(value);
    }

    AsnObj(Variable value) {
        m_value = value;
    }

    /** Sets the value from its text under the given ASN.1 tag; 64 is IpAddress. */
    public void set(byte tag, String value) {
        if (tag == SMIConstants.SYNTAX_IPADDRESS) {
            m_value = new IpAddress(value);
        } else {
            m_value = new OctetString(value);
        }
    }

    Variable getVariable() {
        return m_value;
    }

    public String asString() {
        if (m_value instanceof OctetString) {
            return new String(((OctetString) m_value).getValue());
        }
        return m_value.toString();
    }

    /** The octets as colon-separated hex pairs, such as 00:11:22:aa:bb:cc. */
    public String asMacString() {
        if (m_value instanceof OctetString) {
            return ((OctetString) m_value).toHexString(':');
        }
        return m_value.toString();
    }

    @Override
    public String toString() {
        return m_value.toString();
    }
}
