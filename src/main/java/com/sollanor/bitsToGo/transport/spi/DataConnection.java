/*
 * A DataExchanger tied to a Transport, with its own start, stop and join lifecycle and a connect
 * to a host and port.
 */
package com.sollanor.bitsToGo.transport.spi;

import java.io.IOException;

public interface DataConnection extends DataExchanger {

	Transport transport();
	void      setTransport(Transport transport);
	
	void start() throws IOException;
	void stop ()  throws IOException;
	void join() throws IOException;
	
	void connect(String host, int port) throws IOException;
}
