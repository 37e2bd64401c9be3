/*
 * Declares a BaseConnection subclass built from a host name and port, overriding sendData,
 * shutdown and connect.
 */
package com.sollanor.bitsToGo.transport;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UDPConnection extends BaseConnection {

	public UDPConnection(String hostName, int port) {
		
	}

	@Override
	public void sendData(ByteBuffer buffer) {
	}

	@Override
	public void shutdown() {

	}

	@Override
	public void connect(String host, int port) throws IOException {
		
	}

}
