// Stands in for the host's class of this name: the error a config manager driver reports.
package com.hp.nis.doloader;

public class CfgMgrException extends Exception {
    private final int m_code;

    public CfgMgrException(String message) {
        this(message, 0);
    }

    public CfgMgrException(String message, int code) {
        super(message);
        m_code = code;
    }

    @Override
    public String toString() {
        return "CfgMgrException(" + m_code + "): " + getMessage();
    }
}
