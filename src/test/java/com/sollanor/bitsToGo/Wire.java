/*
 * Stands in for both the divert helper and the client. start runs Main.main on a thread, with
 * standard input fed from a pipe and standard output read by a daemon thread that splits it into
 * IPv4 packets by their total-length field. Standard error is copied into log, which the tests
 * search. Connection builds each client's TCP segments with packet, tracks the client and server
 * sequence numbers, and checks each reply through Segment, which asserts both checksums. The
 * static pipe, thread, queue, log and port counter are shared by every test in the JVM. start must
 * come before send, and endInput ends the run.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the divert helper and the client: runs Main.main with pipes as standard input and output,
 * writes raw IPv4 packets and reads the replies, checking every reply's checksums on its own.
 */
public class Wire {
    static final int CLIENT = 0x7F000002;      // 127.0.0.2
    static final int DESTINATION = 0x7F000001; // 127.0.0.1
    static final int SYN = 0x02, FIN = 0x01, ACK = 0x10, PSH = 0x08;
    /**
     * NOP, NOP, then a timestamp option of kind 8 and length 10 with value 1 and echo reply 0.
     * Twelve bytes keep the TCP header a multiple of 4.
     */
    static final byte[] TIMESTAMP = { 1, 1, 8, 10, 0, 0, 0, 1, 0, 0, 0, 0 };

    static Pipe.SinkChannel toProgram;
    static Thread mainThread;
    /**
     * Whole packets from the program in arrival order, filled by the reader thread.
     */
    static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    /**
     * Grows for the whole JVM: each start keeps earlier output, so a check can match text from a
     * previous run.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Sets the settings, then runs Main.main on pipes until its start is done; the waiting packets are already in its input. */
    static void start(String[] settings, byte[]... waiting) throws Exception {
        set(settings);
        final PrintStream err = System.err;
        // Copies each byte into log and onto the earlier standard error. The lock on log also
        // guards log().
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (log) { log.write(b); }
                err.write(b);
            }
        }, true));
        Pipe in = Pipe.open(), out = Pipe.open();
        toProgram = in.sink();
        // The waiting packets go into the pipe before the program starts, so the first read finds
        // a SYN already there.
        for (byte[] p : waiting) send(p);
        System.setIn(Channels.newInputStream(in.source()));
        System.setOut(new PrintStream(Channels.newOutputStream(out.sink()), true));
        final DataInputStream fromProgram = new DataInputStream(Channels.newInputStream(out.source()));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] head = new byte[4];
                    fromProgram.readFully(head);
                    // Bytes 2 and 3 of an IPv4 header hold the total length, so each packet is
                    // read as exactly that many bytes.
                    byte[] packet = new byte[((head[2] & 0xFF) << 8) | (head[3] & 0xFF)];
                    System.arraycopy(head, 0, packet, 0, 4);
                    fromProgram.readFully(packet, 4, packet.length - 4);
                    replies.add(packet);
                }
            } catch (IOException end) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        mainThread = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        mainThread.start();
        // Waits at most 200 × 50 ms = 10 s for "start() DONE", and stops early if main has already
        // ended.
        for (int i = 0; i < 200 && mainThread.isAlive() && !log().contains("start() DONE"); i++) Thread.sleep(50);
    }

    /** Sets each KEY=VALUE as a system property, where Configuration reads it. */
    static void set(String[] settings) {
        for (String s : settings) {
            // A limit of 2 splits only at the first '=', so a value may itself contain '='.
            String[] kv = s.split("=", 2);
            System.setProperty(kv[0], kv[1]);
        }
    }

    static String log() {
        synchronized (log) { return log.toString(); }
    }

    static void send(byte[] packet) throws IOException {
        // A channel write may take only part of the buffer, so writing repeats until nothing
        // remains.
        ByteBuffer b = ByteBuffer.wrap(packet);
        while (b.hasRemaining()) toProgram.write(b);
    }

    /** Ends the program's input; Main.main must then return. */
    static void endInput() throws Exception {
        // Closing the sink gives the program end of input. The join allows 15 s before the
        // assertion.
        toProgram.close();
        mainThread.join(15000);
        assertTrue("main() returns once its input ends", !mainThread.isAlive());
    }

    /**
     * Builds a client-to-destination IPv4 packet: version 4 with IHL 5, id 1, Don't Fragment, TTL
     * 64 and protocol 6. The TCP header has a data offset of 5 plus options/4, so options must be
     * a whole number of 4-byte words. Its window is 64240 and its urgent pointer is 0.
     */
    static byte[] packet(int srcPort, int dstPort, long seq, long ack, int flags, byte[] options, byte[] data) {
        int tcpLength = 20 + options.length + data.length;
        ByteBuffer b = ByteBuffer.allocate(20 + tcpLength);
        b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + tcpLength)).putShort((short) 1).putShort((short) 0x4000);
        b.put((byte) 64).put((byte) 6).putShort((short) 0).putInt(CLIENT).putInt(DESTINATION);
        b.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack);
        b.put((byte) ((5 + options.length / 4) << 4)).put((byte) flags).putShort((short) 64240).putInt(0);
        b.put(options).put(data);
        byte[] p = b.array();
        // Both checksum fields are still zero while summing. The IPv4 checksum at offset 10 is the
        // complement of the header sum.
        b.putShort(10, (short) ~sum(p, 0, 20, 0));
        // The TCP checksum at 20 + 16 = 36 covers the segment, starting from the pseudo-header
        // sum. That sum adds the addresses in bytes 12 to 20, protocol 6 and the TCP length; with
        // the 5-byte "hello" and 12 option bytes, the length is 37.
        b.putShort(36, (short) ~sum(p, 20, p.length, sum(p, 12, 20, 6 + tcpLength)));
        return p;
    }

    /**
     * Ones'-complement 16-bit sum: an odd last byte is padded with zero, as in "hello", and
     * carries are folded back into the low 16 bits.
     */
    static int sum(byte[] b, int from, int to, int start) {
        int sum = start;
        for (int i = from; i < to; i += 2)
            sum += ((b[i] & 0xFF) << 8) + (i + 1 < to ? b[i + 1] & 0xFF : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return sum;
    }

    /** A reply as the client sees it, once its IPv4 and TCP checksums have been checked. */
    static class Segment {
        int srcPort, dstPort, flags;
        long seq, ack;
        byte[] data;

        Segment(byte[] p) {
            ByteBuffer b = ByteBuffer.wrap(p);
            int ihl = (p[0] & 0xF) * 4;
            // A header with a correct checksum sums to 0xFFFF, checksum included.
            assertEquals("IPv4 header checksum", 0xFFFF, sum(p, 0, ihl, 0));
            assertEquals("source is the destination", DESTINATION, b.getInt(12));
            assertEquals("sent to the client", CLIENT, b.getInt(16));
            int tcpLength = p.length - ihl;
            int pseudo = sum(p, 12, 20, 6 + tcpLength);
            assertEquals("TCP checksum", 0xFFFF, sum(p, ihl, p.length, pseudo));
            srcPort = b.getShort(ihl) & 0xFFFF;
            dstPort = b.getShort(ihl + 2) & 0xFFFF;
            seq = b.getInt(ihl + 4) & 0xFFFFFFFFL;
            ack = b.getInt(ihl + 8) & 0xFFFFFFFFL;
            // Keeps only the six classic flags: URG, ACK, PSH, RST, SYN and FIN.
            flags = p[ihl + 13] & 0x3F;
            // The data offset in the upper half of TCP byte 12 counts 4-byte words, so 8 means 32
            // header bytes.
            int dataBegin = ihl + ((p[ihl + 12] >> 4) & 0xF) * 4;
            data = new byte[p.length - dataBegin];
            System.arraycopy(p, dataBegin, data, 0, data.length);
        }
    }

    static Segment receive() throws InterruptedException {
        // Each reply is awaited for at most 10 s.
        byte[] p = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("a reply from the program", p);
        return new Segment(p);
    }

    static void expectNoReply() throws InterruptedException {
        // Silence for 1.5 s counts as no reply.
        assertNull("no reply", replies.poll(1500, TimeUnit.MILLISECONDS));
    }

    /**
     * Static and shared by every test, so each Connection in the JVM gets its own client port.
     */
    static int nextPort = 40000;

    /** One client connection through the program. */
    static class Connection {
        final int port, destinationPort;
        /**
         * The client starts at 1000, and serverSeq is taken from the SYN-ACK in open.
         */
        long seq = 1000, serverSeq;

        Connection(int destinationPort) {
            this.port = nextPort++;
            this.destinationPort = destinationPort;
        }

        byte[] syn() {
            // Options are MSS 1460 (0x05B4), NOP, and window scale 7, eight bytes in all.
            return packet(port, destinationPort, seq, 0, SYN,
                new byte[] { 2, 4, 0x05, (byte) 0xB4, 1, 3, 3, 7 }, new byte[0]);
        }

        /** Sends the SYN (unless it was waiting at start) and checks the SYN-ACK. */
        Connection open(boolean synSent) throws Exception {
            if (!synSent) send(syn());
            Segment s = receive();
            assertEquals("SYN-ACK", SYN | ACK, s.flags);
            assertEquals(port, s.dstPort);
            assertEquals(destinationPort, s.srcPort);
            assertEquals(seq + 1, s.ack);
            // A SYN uses one sequence number on each side, so both counters move past it.
            seq++;
            serverSeq = s.seq + 1;
            return this;
        }

        /** Sends data with NOP, NOP, timestamp; the ACK must count exactly its length. */
        void write(byte[] data) throws Exception {
            send(packet(port, destinationPort, seq, serverSeq, ACK | PSH, TIMESTAMP, data));
            // The expected ACK is the next client sequence, for example 1001 + 5 = 1006 after
            // "hello".
            seq += data.length;
            Segment s = receive();
            assertEquals(ACK, s.flags);
            assertEquals("acknowledged by its length", seq, s.ack);
        }

        /** Reads data segments until n bytes came, each in sequence. */
        byte[] read(int n) throws Exception {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (got.size() < n) {
                Segment s = receive();
                assertEquals(port, s.dstPort);
                assertEquals("in sequence", serverSeq, s.seq);
                // Data may come in several segments. Each must start exactly where the last ended,
                // and its length moves serverSeq on.
                serverSeq += s.data.length;
                got.write(s.data);
            }
            return got.toByteArray();
        }

        void echo(String text) throws Exception {
            write(text.getBytes());
            // The length in characters is the byte count only for single-byte text, as in these
            // tests.
            assertArrayEquals(text.getBytes(), read(text.length()));
        }

        /** The client's FIN, carrying its last data, gets a FIN-ACK. */
        void close(String last) throws Exception {
            // No options, so the data follows a 20-byte TCP header.
            send(packet(port, destinationPort, seq, serverSeq, FIN | ACK | PSH, new byte[0], last.getBytes()));
            Segment s = receive();
            assertEquals(FIN | ACK, s.flags);
            // The FIN takes one sequence number after the data, so "last" sent at sequence s is
            // acknowledged as s + 4 + 1.
            assertEquals(seq + last.length() + 1, s.ack);
            assertEquals(serverSeq, s.seq);
        }
    }
}
