/*
 * One program run is shared by the whole class, started once against a SOCKS test proxy that
 * requires a user name and password and refuses version 4. One test tunnels data and expects the
 * proxy to record a SOCKS5 request. The other changes the proxy's password and expects a direct
 * SOCKSProxyTCPConnection start to fail with the authentication message.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sollanor.bitsToGo.transport.SOCKSProxyTCPConnection;

/** With a secret: SOCKS5 with user name and password only. */
public class SOCKS5AuthTest {
    static TestProxies.SOCKS proxy;

    @BeforeClass
    public static void start() throws Exception {
        proxy = new TestProxies.SOCKS("alice", "s3cret");
        // A SOCKS4 request would get the rejection code, so only SOCKS5 can open a tunnel here.
        proxy.refuseVersion4 = true;
        Wire.start(new String[] { "B2G_PROTOCOL=socks", proxy.server(), "B2G_USER_NAME=alice", "B2G_SECRET=s3cret" });
    }

    @AfterClass
    public static void stop() throws Exception {
        Wire.endInput();
    }

    @Test
    public void authenticatesWithUserAndPassword() throws Exception {
        new Wire.Connection(7000).open(false).echo("over SOCKS5 with a password");
        assertEquals("5 127.0.0.1:7000", proxy.requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        proxy.password = "other";
        try {
            new SOCKSProxyTCPConnection().start();
            fail("the probe refuses bad credentials");
        } catch (IOException e) {
            assertEquals("Proxy fail to authenticate", e.getMessage());
        } finally {
            // Restored in finally because the proxy is shared with the other test, and JUnit fixes
            // no order between them.
            proxy.password = "s3cret";
        }
    }
}
