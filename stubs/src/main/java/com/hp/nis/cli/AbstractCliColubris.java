// Stands in for the host's class of this name: the CLI session of Colubris devices; its prompt is
// the one the device stand-in (standin.AccessPoint) gives.
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractCliColubris extends AbstractDeviceCliSession {
    protected AbstractCliColubris(DevID devid, TracerIF t, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, t, privateData);
    }

    @Override
    public String getSentinal() {
        return "colubris> ";
    }

    /** Changes take effect at once; there is nothing to save. */
    @Override
    public String commit() throws CfgMgrException {
        return "";
    }
}
