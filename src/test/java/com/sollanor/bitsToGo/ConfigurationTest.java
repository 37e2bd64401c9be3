/*
 * Checks that a server setting splits at its colon into host and port, and that a server without a
 * port takes its port from the static Configuration.proxyType: 80, 1080, 22, or 0 for ftp.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void serverSplitsIntoHostAndPortWithEachTypesDefault() {
        assertEquals("proxy.example", Configuration.getHost("proxy.example:3128"));
        assertEquals(3128, Configuration.getPort("proxy.example:3128"));
        String[][] defaults = { { "http", "80" }, { "SOCKS", "1080" }, { "ssh", "22" }, { "ftp", "0" } };
        for (String[] d : defaults) {
            // proxyType is static and is not reset, so it stays "ftp" after the loop.
            Configuration.proxyType = d[0];
            assertEquals(d[0], Integer.parseInt(d[1]), Configuration.getPort("proxy.example"));
        }
    }
}
