// Stands in for the host's SNMP library class of this name: a request or its response, over
// SNMP4J. A response is ok when it came, carries no error status and holds no exception value
// (noSuchObject, noSuchInstance, endOfMibView).
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

public class Msg {
    private final Pdu m_pdu;
    private final String m_error;

    Msg(PDU pdu, String error) {
        m_pdu = new Pdu(pdu);
        m_error = error;
    }

    /** A response, or the error text in its place when none came. */
    static Msg response(PDU response) {
        if (response == null) {
            return new Msg(new PDU(), "Timeout");
        }
        if (response.getErrorStatus() != PDU.noError) {
            return new Msg(response, response.getErrorStatusText()
                    + " (index " + response.getErrorIndex() + ")");
        }
        for (VariableBinding vb : response.getVariableBindings()) {
            if (vb.isException()) {
                return new Msg(response, vb.getOid() + ": " + vb.getVariable());
            }
        }
        return new Msg(response, null);
    }

    public Pdu getPdu() {
        return m_pdu;
    }

    public boolean isOk() {
        return m_error == null;
    }

    public String getErrString() {
        return m_error == null ? "" : m_error;
    }
}
