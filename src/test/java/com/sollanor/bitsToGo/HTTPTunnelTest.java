/*
 * Runs the program through the HTTP test proxy with a user name and secret. A tunnel's CONNECT
 * must carry Basic credentials, and a 407 from the proxy must leave the client's SYN unanswered
 * and logged.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HTTPTunnelTest {

    @Test
    public void connectsWithBasicAuthAndRefusalGetsNoSynAck() throws Exception {
        TestProxies.HTTP proxy = new TestProxies.HTTP();
        Wire.start(new String[] { "B2G_PROTOCOL=http", proxy.server(), "B2G_USER_NAME=alice", "B2G_SECRET=s3cret" });

        new Wire.Connection(7000).open(false).echo("through CONNECT");
        // The proxy joins a request's header lines with '|', so this is the CONNECT line followed
        // by the authorization line.
        assertEquals("CONNECT 127.0.0.1:7000 HTTP/1.0|Proxy-Authorization: Basic "
            + Base64.getEncoder().encodeToString("alice:s3cret".getBytes()), proxy.requests.poll(5, TimeUnit.SECONDS));

        Wire.send(new Wire.Connection(TestProxies.REFUSED_PORT).syn());
        Wire.expectNoReply();
        assertTrue(Wire.log().contains("Proxy refuse to connect (407)"));
        Wire.endInput();
    }
}
