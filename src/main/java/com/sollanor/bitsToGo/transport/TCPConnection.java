/*
 * Holds a java.net.Socket that the constructor opens to the given host and port, so a failed
 * connect surfaces as an IOException from construction; shutdown closes it.
 */
package com.sollanor.bitsToGo.transport;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TCPConnection extends BaseConnection{

	Socket _socket = null; 
	
	public TCPConnection(String hostName, int port) throws IOException {
		_socket = new Socket(hostName, port);
	}

	@Override
	public void sendData(ByteBuffer buffer) {

	}

	@Override
	public void shutdown() {
		try {
			// Close errors are swallowed, so shutdown never throws.
			_socket.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public void connect(String host, int port) throws IOException {

	}

}
