/*
 * Checks how extractIpAddressFromCfg picks the address after a deploy: the config's address line
 * when DHCP is off, otherwise the old address, trimmed of its trailing space.
 */
package com.hp.nis.drivers.cfgmgr.wireless;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Cm420awlAddressTest {
    private final Cm420awl driver = new Cm420awl();

    @Test
    public void staticAddressWithDhcpOffIsTheNewAddress() {
        assertEquals("10.1.2.3",
                driver.extractIpAddressFromCfg("name=ap\nDHCP=False\naddress=10.1.2.3\n", "10.0.0.9 "));
    }

    @Test
    public void dhcpOnOrNoAddressKeepsTheOldAddress() {
        assertEquals("10.0.0.9",
                driver.extractIpAddressFromCfg("DHCP=true\naddress=10.1.2.3\n", "10.0.0.9 "));
        // DHCP off but no address line also keeps the old address.
        assertEquals("10.0.0.9", driver.extractIpAddressFromCfg("DHCP=false\n", "10.0.0.9"));
    }
}
