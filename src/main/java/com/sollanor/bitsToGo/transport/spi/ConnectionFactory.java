/*
 * Factory for DataConnections with start, stop and join lifecycle calls, where getConnection opens
 * a connection for a given protocol, host name and port and may fail with IOException.
 */
package com.sollanor.bitsToGo.transport.spi;

import com.sollanor.bitsToGo.protocol.spi.Protocol;

import java.io.IOException;

public interface ConnectionFactory {

	void                    start()                                                             throws IOException;
	void                    stop ()                                                             throws IOException;
	void                    join()                                                              throws IOException;
	
	DataConnection getConnection(Protocol protocol, String hostName, int port) throws IOException;    
}
