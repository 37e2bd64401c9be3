/*
 * Provides loopback proxies that each run a daemon accept loop and handle every client on a thread
 * of its own. handshake speaks the proxy protocol, records the request in a queue the test polls,
 * and returns a target port. serve then acts as that destination on the same socket, so no real
 * destination is needed. HTTP parses CONNECT requests. SOCKS speaks version 4 or version 5, and
 * tests can switch its refusal flag and its credentials while it runs. Destinations that echo
 * report their byte count through the shared ended queue.
 */
package com.sollanor.bitsToGo;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Small proxies on 127.0.0.1 for the tests: each records what its handshakes asked for, then
 * plays the destination itself (see serve).
 */
public class TestProxies {
    /**
     * A destination on this port sends "bye" and closes; any other echoes until the client ends,
     * then adds to ended how many bytes it echoed.
     */
    static final int CLOSING_PORT = 7001;
    /** The HTTP proxy refuses CONNECT to this port with 407. */
    static final int REFUSED_PORT = 7002;

    /**
     * Static and shared by every proxy in the JVM. A test polls it to learn that a tunnel has
     * closed and how much it carried.
     */
    static final LinkedBlockingQueue<String> ended = new LinkedBlockingQueue<String>();

    /**
     * Runs on the handler thread once the handshake has returned a port, and owns and closes the
     * socket.
     */
    static void serve(Socket s, int port) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        if (port == CLOSING_PORT) {
            out.write("bye".getBytes());
            s.close();
            return;
        }
        byte[] buf = new byte[4096];
        int n, total = 0;
        // read returns -1 once the client's side is shut or closed, which ends the echo. "hello"
        // followed by "x" would add "port 7000: 6 bytes".
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        ended.add("port " + port + ": " + total + " bytes");
        s.close();
    }

    /**
     * Shared accept loop for all the test servers. Subclasses supply only handshake.
     */
    abstract static class Proxy {
        final ServerSocket server;
        final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();

        Proxy() throws IOException {
            // Port 0 takes a free ephemeral port. Binding to the loopback address keeps the proxy
            // local.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        // One thread per client, so a client blocked in an echo does not hold up
                        // later handshakes.
                        new Thread(() -> {
                            try {
                                int port = handshake(new DataInputStream(s.getInputStream()), s.getOutputStream());
                                // A port of 0 or less means the handshake refused or the client
                                // left early, so the socket is closed without serving.
                                if (port > 0) serve(s, port);
                                else s.close();
                            } catch (IOException ignored) {
                            }
                        }).start();
                    } catch (IOException e) {
                        // accept fails only once the server socket is closed or broken, and that
                        // ends the loop.
                        return;
                    }
                }
            });
            // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Formatted as a setting that Wire.start and Wire.set take directly.
         */
        String server() {
            return "B2G_SERVER=127.0.0.1:" + server.getLocalPort();
        }

        /** Answers one client; returns the target port, or 0 to close. */
        abstract int handshake(DataInputStream in, OutputStream out) throws IOException;
    }

    /** An HTTP proxy: records the request line and any Proxy-Authorization line. */
    static class HTTP extends Proxy {
        HTTP() throws IOException { super(); }

        /**
         * Reads header lines up to the blank line and records them joined with '|'.
         */
        int handshake(DataInputStream in, OutputStream out) throws IOException {
            StringBuilder request = new StringBuilder();
            String line;
            try {
                while ((line = readLine(in)).length() > 0) {
                    if (request.length() > 0) request.append('|');
                    request.append(line);
                }
            } catch (EOFException probe) {
                // The client closed before it finished a request, so nothing is recorded and the
                // socket is closed.
                return 0;
            }
            requests.add(request.toString());
            int port = Integer.parseInt(request.toString().split("[: |]")[2]);
            if (port == REFUSED_PORT) {
                out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
                return 0;
            }
            // The blank line after the headers ends the response, and the tunnel's data follows on
            // the same socket.
            out.write("HTTP/1.0 200 Connection established\r\nProxy-agent: test\r\n\r\n".getBytes());
            return port;
        }

        /**
         * Reads bytes up to '\n' and drops any '\r', so both CRLF and LF endings work. It throws
         * EOFException if the stream ends first.
         */
        static String readLine(DataInputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.readUnsignedByte()) != '\n') if (c != '\r') sb.append((char) c);
            return sb.toString();
        }
    }

    /** A SOCKS server: SOCKS4 unless refuseVersion4, SOCKS5 with user and password when asked. */
    static class SOCKS extends Proxy {
        /**
         * Volatile because tests change these while handler threads read them.
         */
        volatile boolean refuseVersion4;
        volatile String user, password;

        SOCKS(String user, String password) throws IOException {
            super();
            this.user = user;
            this.password = password;
        }

        /**
         * The first byte chooses the protocol: 4 is SOCKS4, and anything else is read as a SOCKS5
         * greeting.
         */
        int handshake(DataInputStream in, OutputStream out) throws IOException {
            int version;
            try {
                version = in.readUnsignedByte();
            } catch (EOFException probe) {
                return 0;
            }
            if (version == 4) {
                // The SOCKS4 command byte is skipped, and the port and the four IPv4 address bytes
                // follow.
                in.readUnsignedByte();
                int port = in.readUnsignedShort();
                byte[] address = new byte[4];
                in.readFully(address);
                StringBuilder id = new StringBuilder();
                int c;
                while ((c = in.readUnsignedByte()) != 0) id.append((char) c);
                requests.add("4 " + id + " " + InetAddress.getByAddress(address).getHostAddress() + ":" + port);
                // The 8-byte SOCKS4 reply has status 90 for granted or 91 for rejected. A
                // rejection returns 0, which closes the socket.
                out.write(new byte[] { 0, (byte) (refuseVersion4 ? 91 : 90), 0, 0, 0, 0, 0, 0 });
                return refuseVersion4 ? 0 : port;
            }
            // The version byte is already read; this is the count of offered methods, and the
            // methods themselves are read and ignored.
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            if (password != null) {
                // With a password set, the proxy chooses method 2, user name and password,
                // whatever the client offered.
                out.write(new byte[] { 5, 2 });
                // The version byte of the authentication subnegotiation, which is ignored.
                in.readUnsignedByte();
                String u = readString(in), p = readString(in);
                boolean ok = u.equals(user) && p.equals(password);
                // Status 0 means success. A failure closes the socket, so a client sees the
                // refusal and then the end of the stream.
                out.write(new byte[] { 1, (byte) (ok ? 0 : 1) });
                if (!ok) return 0;
            } else {
                // With no password, method 0 is chosen and no authentication follows.
                out.write(new byte[] { 5, 0 });
            }
            try {
                // Version, command and reserved byte of the request. The stream may end here if
                // the client only checked authentication and hung up.
                in.readFully(new byte[3]);
            } catch (EOFException probe) {
                return 0;
            }
            // Only address type 3, a length-prefixed domain name, is accepted, and the numeric IP
            // sent as a name is recorded as it came.
            if (in.readUnsignedByte() != 3) return 0;
            String host = readString(in);
            int port = in.readUnsignedShort();
            requests.add("5 " + host + ":" + port);
            out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
            return port;
        }

        /**
         * One length byte, so at most 255 bytes, decoded with the platform charset.
         */
        static String readString(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readUnsignedByte()];
            in.readFully(b);
            return new String(b);
        }
    }
}
