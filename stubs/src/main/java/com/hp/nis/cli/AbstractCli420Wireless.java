// Stands in for the host's class of this name: the CLI session base of the 420wl; its prompt is the
// one the device stand-in (standin.AccessPoint) gives.
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractCli420Wireless extends AbstractDeviceCliSession {
    protected AbstractCli420Wireless(DevID devid, TracerIF t, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, t, privateData);
    }

    @Override
    public String getSentinal() {
        return "420wl# ";
    }
}
