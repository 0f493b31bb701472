// Stands in for the host's SNMP library class of this name: the variable bindings of a message,
// over SNMP4J.
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class Pdu {
    private final PDU m_pdu;

    Pdu(PDU pdu) {
        m_pdu = pdu;
    }

    PDU getPDU() {
        return m_pdu;
    }

    public void addOid(String oid) {
        m_pdu.add(new VariableBinding(new OID(oid)));
    }

    public void addVB(String oid, AsnObj value) {
        add(oid, value.getVariable());
    }

    public void addVB(String oid, int value) {
        add(oid, new Integer32(value));
    }

    public void addVB(String oid, String value) {
        add(oid, new OctetString(value));
    }

    private void add(String oid, Variable value) {
        m_pdu.add(new VariableBinding(new OID(oid), value));
    }

    public AsnObj getVal(int index) {
        return new AsnObj(m_pdu.get(index).getVariable());
    }

    @Override
    public String toString() {
        return m_pdu.getVariableBindings().toString();
    }
}
