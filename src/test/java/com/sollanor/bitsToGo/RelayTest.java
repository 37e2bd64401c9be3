package com.sollanor.bitsToGo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The TCP relay as Main joins it, through an HTTP proxy: from a SYN already waiting at start to
 * the end of the program's input.
 */
public class RelayTest {

    @Test
    public void relaysEachConnectionUntilInputEnds() throws Exception {
        TestProxies.HTTP proxy = new TestProxies.HTTP();
        Wire.Connection first = new Wire.Connection(7000);
        // The first SYN is in the pipe before Main starts, so it has to be picked up as part of
        // start.
        Wire.start(new String[] { "B2G_PROTOCOL=http", proxy.server() }, first.syn());
        // open(true) only checks the SYN-ACK, since that SYN went out at start.
        first.open(true);
        assertEquals("CONNECT 127.0.0.1:7000 HTTP/1.0", proxy.requests.poll(5, TimeUnit.SECONDS));

        // data of odd length behind TCP options reaches the destination byte for byte
        first.echo("hello");
        // (a packet larger than the program's 1024-byte read buffer)
        byte[] big = new byte[1401];
        // Varying bytes, so data that is misplaced or repeated fails the comparison.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        first.write(big);
        assertArrayEquals(big, first.read(big.length));

        // a destination that closes first gets the client a FIN in sequence
        Wire.Connection closing = new Wire.Connection(TestProxies.CLOSING_PORT).open(false);
        assertEquals("bye", new String(closing.read(3)));
        Wire.Segment fin = Wire.receive();
        assertEquals(Wire.FIN | Wire.ACK, fin.flags);
        assertEquals(closing.serverSeq, fin.seq);

        // the same SYN again replaces the connection: the first tunnel ends, the second works
        Wire.Connection again = new Wire.Connection(7004);
        Wire.send(again.syn());
        // The reply to the first SYN is dropped. open then sends that same SYN again, which
        // replaces the tunnel just made.
        Wire.receive();
        again.open(false);
        // The replaced tunnel carried no data, so its destination reports 0 bytes.
        assertEquals("port 7004: 0 bytes", TestProxies.ended.poll(5, TimeUnit.SECONDS));
        again.echo("replaced");

        // later connections still work, and the client's FIN with its last data closes the tunnel
        Wire.Connection later = new Wire.Connection(7003).open(false);
        later.echo("again");
        later.close("last");
        // "again" is 5 echoed bytes, plus "last" sent with the FIN is 4: 9 bytes in all.
        assertEquals("port 7003: 9 bytes", TestProxies.ended.poll(5, TimeUnit.SECONDS));

        Wire.endInput();
        assertTrue(Wire.log().contains("stop() DONE"));
        // The whole log is the failure message, so a failing run shows it.
        assertFalse(Wire.log(), Wire.log().contains("NullPointerException") || Wire.log().contains("@ERROR@"));
    }
}
