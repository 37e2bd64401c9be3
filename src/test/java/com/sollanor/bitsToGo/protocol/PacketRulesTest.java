/*
 * Parses hand-built buffers through the TCP and IP protocol objects. The TCP test checks that the
 * payload begins at the data offset after every option, and that header descriptions list the
 * options read. The IPv4 test checks that a header with options is skipped by IHL, that TCP
 * parsing nests inside IP, and that two packets read in turn from one buffer each keep only their
 * own payload, leaving the next packet's bytes unread.
 */
package com.sollanor.bitsToGo.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.sollanor.bitsToGo.protocol.spi.Packet;

public class PacketRulesTest {

    /**
     * A bare TCP header from port 40000 to 80 with sequence 1. Its 16-bit word puts the data
     * offset in the top four bits and SYN in the low bits, and the window is 1024. flip leaves the
     * buffer ready to read from its start.
     */
    static ByteBuffer tcp(byte[] options, String data) {
        ByteBuffer b = ByteBuffer.allocate(20 + options.length + data.length());
        b.putShort((short) 40000).putShort((short) 80).putInt(1).putInt(0);
        b.putShort((short) (((5 + options.length / 4) << 12) | 0x02)).putShort((short) 1024).putInt(0);
        b.put(options).put(data.getBytes()).flip();
        return b;
    }

    static String payload(Packet p) {
        // A duplicate is read so the packet's own payload buffer keeps its position.
        ByteBuffer b = p.payloadBytes().duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return new String(bytes);
    }

    @Test
    public void tcpOptionsEndAtTheDataOffset() throws Exception {
        // MSS 1460, window scale 7, End of Option List, then zero padding
        Packet p = TCP.protocol().getPacketFromBuffer(tcp(new byte[] { 2, 4, 0x05, (byte) 0xB4, 3, 3, 7, 0, 0, 0, 0, 0 }, "data"));
        assertEquals("data", payload(p));
        // The options end at the End of Option List byte, and the zero padding after it is neither
        // described nor taken as payload.
        assertTrue(p.header().description(), p.header().description().contains("MSS 1460\nWSOPT 7\n"));

        // The same option bytes as Wire.TIMESTAMP, so each NOP must be described on its own line.
        p = TCP.protocol().getPacketFromBuffer(tcp(new byte[] { 1, 1, 8, 10, 0, 0, 0, 1, 0, 0, 0, 0 }, "x"));
        assertEquals("x", payload(p));
        assertTrue(p.header().description(), p.header().description().contains("NOP\nNOP\nTSOPT 1 0\n"));
    }

    @Test
    public void ipv4HeaderOptionsEndAtIhlAndEachPacketKeepsItsOwnPayload() throws Exception {
        ByteBuffer segment = tcp(new byte[0], "abc");
        ByteBuffer b = ByteBuffer.allocate(200);
        // IHL 6: four option bytes (NOP, NOP, NOP, End of Option List), then TCP
        b.put((byte) 0x46).put((byte) 0).putShort((short) (24 + segment.remaining())).putInt(0);
        b.put((byte) 64).put((byte) 6).putShort((short) 0).putInt(0x7F000002).putInt(0x7F000001);
        b.put(new byte[] { 1, 1, 1, 0 }).put(segment);
        // then a packet of another protocol (ICMP) with its payload, and the next packet's first bytes
        b.put((byte) 0x45).put((byte) 0).putShort((short) 22).putInt(0);
        b.put((byte) 64).put((byte) 1).putShort((short) 0).putInt(0x7F000002).putInt(0x7F000001);
        // The trailing 0x45 stands for the start of a following packet and must be left in the
        // buffer.
        b.put("pq".getBytes()).put((byte) 0x45).flip();

        Packet ip = IP.protocol().getPacketFromBuffer(b);
        assertEquals(80, ((TCPHeader) ip.payloadPacket().header()).destinationPort());
        assertEquals("abc", payload(ip.payloadPacket()));

        // Parsing continues from where the first packet left the buffer's position.
        Packet other = IP.protocol().getPacketFromBuffer(b);
        assertEquals("pq", payload(other));
        assertEquals(1, b.remaining());
    }
}
