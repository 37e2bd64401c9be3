/*
 * Starts an embedded Apache SSHD server on the loopback address. It has an RSA host key, accepts
 * only the password login alice/s3cret, and allows all TCP forwarding. An echoing destination is
 * built on the test proxies' accept loop. With user.home pointed at a temporary folder, a
 * known_hosts entry holding some other RSA key must make SSHTCPConnection.start throw. After that
 * file is deleted, the program runs and echoes over two client connections, and known_hosts must
 * then begin with the server's entry as an ssh-rsa key.
 */
package com.sollanor.bitsToGo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;

import com.sollanor.bitsToGo.transport.SSHTCPConnection;

/** One shared SSH connection, one forwarded channel per client connection, to a server whose host key is known. */
public class SSHTunnelTest {

    @Test
    public void forwardsEachConnectionThroughOneSSHConnection() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // Key exchange is limited to Diffie-Hellman group 14 and group exchange, both wrapped as
        // server-side factories.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
            Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "s3cret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        // a destination that only echoes: the same accept loop as the test proxies, with no handshake
        TestProxies.Proxy destination = new TestProxies.Proxy() {
            // Nothing is read from the client. Returning the listening port sends each accepted
            // socket straight to serve, which echoes unless that port is CLOSING_PORT.
            int handshake(DataInputStream in, OutputStream out) {
                return server.getLocalPort();
            }
        };

        String[] settings = { "B2G_PROTOCOL=ssh", "B2G_SERVER=127.0.0.1:" + sshd.getPort(),
            "B2G_USER_NAME=alice", "B2G_SECRET=s3cret" };
        // Only the settings are applied here, without starting the program, so the direct start
        // below reads them.
        Wire.set(settings);

        // a server whose key is not the one in known_hosts is refused
        Path home = Files.createTempDirectory("home");
        // A temporary home keeps the test's known_hosts apart from the user's own file.
        System.setProperty("user.home", home.toString());
        Path knownHosts = Files.createDirectories(home.resolve(".ssh")).resolve("known_hosts");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // A known_hosts entry for a non-default port is written as [host]:port.
        String host = "[127.0.0.1]:" + sshd.getPort();
        // The entry holds a freshly generated key, so it cannot match the server's host key.
        Files.write(knownHosts, (host + " " + PublicKeyEntry.toString(rsa.generateKeyPair().getPublic()) + "\n").getBytes());
        try {
            new SSHTCPConnection().start();
            fail("a changed host key is refused");
        } catch (IOException e) {
            assertEquals("Fail to connect to 127.0.0.1:" + sshd.getPort(), e.getMessage());
        }

        // a server seen for the first time is added to known_hosts
        Files.delete(knownHosts);
        Wire.start(settings);
        new Wire.Connection(destination.server.getLocalPort()).open(false).echo("over SSH");
        new Wire.Connection(destination.server.getLocalPort()).open(false).echo("second channel");
        Wire.endInput();
        // The program has added the server it saw for the first time.
        assertTrue(new String(Files.readAllBytes(knownHosts)).startsWith(host + " ssh-rsa "));
        sshd.stop();
    }
}
