/*
 * Without a secret, the first tunnel must be recorded as a SOCKS4 request whose user id is the
 * user name. Once the proxy rejects version 4, the next connection must show a SOCKS4 attempt and
 * then a SOCKS5 request for the same destination, in that order.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Without a secret: SOCKS4 with the user name as user id, and SOCKS5 when version 4 is refused. */
public class SOCKSTunnelTest {

    @Test
    public void triesSOCKS4ThenFallsBackToSOCKS5() throws Exception {
        TestProxies.SOCKS proxy = new TestProxies.SOCKS(null, null);
        Wire.start(new String[] { "B2G_PROTOCOL=socks", proxy.server(), "B2G_USER_NAME=alice" });

        new Wire.Connection(7000).open(false).echo("over SOCKS4");
        assertEquals("4 alice 127.0.0.1:7000", proxy.requests.poll(5, TimeUnit.SECONDS));

        proxy.refuseVersion4 = true;
        new Wire.Connection(7003).open(false).echo("over SOCKS5");
        // Each poll takes the oldest recorded request, so these two polls check the order of the
        // attempts.
        assertEquals("4 alice 127.0.0.1:7003", proxy.requests.poll(5, TimeUnit.SECONDS));
        assertEquals("5 127.0.0.1:7003", proxy.requests.poll(5, TimeUnit.SECONDS));
        Wire.endInput();
    }
}
