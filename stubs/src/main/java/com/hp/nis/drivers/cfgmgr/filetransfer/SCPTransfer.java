// Stands in for the host's class of this name: the secure copy channel to a device that accepts
// connections on its SSH port.
package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.doloader.DevID;

public class SCPTransfer implements IFileTransferHandle {
    private final DevID m_devid;

    public SCPTransfer(DevID devid) {
        m_devid = devid;
    }

    @Override
    public String toString() {
        return "SCPTransfer to " + m_devid;
    }
}
