package com.sollanor.bitsToGo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Settings from wow2go.properties in the working directory, naming no known B2G_PROTOCOL. */
public class UnknownProtocolTest {

    @Test
    public void unknownProtocolIsLoggedAndTheProgramStillEnds() throws Exception {
        Path settings = Paths.get("wow2go.properties");
        // Written to the working directory and deleted in finally, so a failed start cannot leave
        // it for later runs.
        Files.write(settings, "B2G_PROTOCOL=ftp\nB2G_SERVER=127.0.0.1\n".getBytes());
        try {
            Wire.start(new String[0]);
            Wire.send(new Wire.Connection(7000).syn());
            // With no known proxy type, a SYN gets no reply at all.
            Wire.expectNoReply();
        } finally {
            Files.delete(settings);
        }
        String log = Wire.log();
        assertTrue(log, log.contains("wow2go.properties : B2G_PROTOCOL=ftp"));
        assertTrue(log, log.contains("unknown proxyType : ftp"));
        assertTrue(log, log.contains("Not supported connection : ftp"));
        // Main must still return once its input closes, and the log must show no
        // NullPointerException.
        Wire.endInput();
        assertFalse(Wire.log(), Wire.log().contains("NullPointerException"));
    }
}
