// Stands in for the host's SNMP library class of this name: the rows that a walk of one or more
// table columns found, and the message that ended the walk.
package com.procurve.netmgmt.core.fsnmp;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class WalkTable {
    private final List<VariableBinding[]> m_rows;
    private final int m_cols;
    private final Msg m_endMsg;

    WalkTable(List<VariableBinding[]> rows, int cols, Msg endMsg) {
        m_rows = rows;
        m_cols = cols;
        m_endMsg = endMsg;
    }

    public int getNumRows() {
        return m_rows.size();
    }

    public int getNumCols() {
        return m_cols;
    }

    public String getOid(int row, int col) {
        return m_rows.get(row)[col].getOid().toDottedString();
    }

    public AsnObj getVal(int row, int col) {
        return new AsnObj(m_rows.get(row)[col].getVariable());
    }

    public Msg getEndMsg() {
        return m_endMsg;
    }
}
