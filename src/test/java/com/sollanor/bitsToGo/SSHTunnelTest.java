package com.sollanor.bitsToGo;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;

/** One shared SSH connection, one forwarded channel per client connection. */
public class SSHTunnelTest {

    @Test
    public void forwardsEachConnectionThroughOneSSHConnection() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
            Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "s3cret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        // a destination that only echoes: the same accept loop as the test proxies, with no handshake
        TestProxies.Proxy destination = new TestProxies.Proxy() {
            int handshake(DataInputStream in, OutputStream out) {
                return server.getLocalPort();
            }
        };

        Wire.start(new String[] { "B2G_PROTOCOL=ssh", "B2G_SERVER=127.0.0.1:" + sshd.getPort(),
            "B2G_USER_NAME=alice", "B2G_SECRET=s3cret" });
        new Wire.Connection(destination.server.getLocalPort()).open(false).echo("over SSH");
        new Wire.Connection(destination.server.getLocalPort()).open(false).echo("second channel");
        Wire.endInput();
        sshd.stop();
    }
}
