// Stands in for the host's SNMP library class behind a driver's m_snmp: an SNMP v2c session
// over SNMP4J. None of its calls throws a checked exception: a failure comes back as a Msg
// that is not ok, and a walk the device does not answer as null.
package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSession {
    private final Snmp m_snmp;

    public SnmpSession() throws IOException {
        m_snmp = new Snmp(new DefaultUdpTransportMapping());
        m_snmp.listen();
    }

    public Msg createMsg(FTarget target) {
        return new Msg(new PDU(), null);
    }

    public Msg get(FTarget target, Msg request) {
        return send(target, request.getPdu().getPDU(), PDU.GET, false);
    }

    public Msg set(FTarget target, Msg request) {
        return send(target, request.getPdu().getPDU(), PDU.SET, true);
    }

    /** Walks the columns named in the request with GETNEXT until the first one leaves its subtree. */
    public WalkTable walk(FTarget target, Msg request) {
        List<? extends VariableBinding> columns = request.getPdu().getPDU().getVariableBindings();
        int cols = columns.size();
        List<VariableBinding[]> rows = new ArrayList<>();
        VariableBinding[] last = columns.toArray(new VariableBinding[0]);
        while (true) {
            PDU next = new PDU();
            for (VariableBinding vb : last) {
                next.add(new VariableBinding(vb.getOid()));
            }
            Msg resp = send(target, next, PDU.GETNEXT, false);
            PDU pdu = resp.getPdu().getPDU();
            if (pdu.size() != cols) {
                // no answer: null when the device never answered
                return rows.isEmpty() ? null : new WalkTable(rows, cols, resp);
            }
            if (pdu.getErrorStatus() != PDU.noError) {
                return new WalkTable(rows, cols, resp);
            }
            VariableBinding[] row = pdu.getVariableBindings().toArray(new VariableBinding[0]);
            for (int c = 0; c < cols; c++) {
                if (row[c].isException() || !row[c].getOid().startsWith(columns.get(c).getOid())) {
                    return new WalkTable(rows, cols, new Msg(pdu, null));
                }
            }
            rows.add(row);
            last = row;
        }
    }

    public void close() {
        try {
            m_snmp.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private Msg send(FTarget target, PDU pdu, int type, boolean write) {
        PDU request = new PDU(pdu);
        request.setType(type);
        try {
            ResponseEvent<UdpAddress> event = m_snmp.send(request, target.target(write));
            return Msg.response(event == null ? null : event.getResponse());
        } catch (IOException e) {
            return new Msg(new PDU(), e.toString());
        }
    }
}
