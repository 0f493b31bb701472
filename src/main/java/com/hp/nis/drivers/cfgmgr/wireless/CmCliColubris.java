/*
 * Driver that only passes the device ID, a Tracer and private property data on to
 * AbstractCliColubris, adding no methods.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliColubris;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

public class CmCliColubris extends AbstractCliColubris {
  
  public CmCliColubris(DevID devid, Tracer t, PropertyDB privateData) throws CfgMgrException {
      super(devid, t, privateData);
  }
  
}
