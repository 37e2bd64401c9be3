/*
 * A DataExchanger that can also hand out DataConnections for a protocol, host and port.
 */
package com.sollanor.bitsToGo.transport.spi;

import com.sollanor.bitsToGo.protocol.spi.Protocol;

import java.io.IOException;

public interface Transport extends DataExchanger {

	DataConnection getConnection(Protocol protocol, String hostName, int port) throws IOException;
}
