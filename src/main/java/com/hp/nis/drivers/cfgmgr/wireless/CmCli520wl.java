/*
 * Driver for devices served by AbstractCli520Wireless; it adds only commit, which sends nothing to
 * the device and returns an empty string.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCli520Wireless;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public class CmCli520wl extends AbstractCli520Wireless
{

  
  public CmCli520wl(DevID devid, TracerIF t, PropertyDB privateData) throws CfgMgrException
  {
    super(devid, t, privateData);
  }

  public String commit() throws CfgMgrException
  {
    return "";
  }
  
}
