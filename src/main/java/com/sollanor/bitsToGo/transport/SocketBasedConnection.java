/*
 * Abstract BaseConnection subclass that adds a package-visible Socket field for its subclasses.
 */
package com.sollanor.bitsToGo.transport;

import java.net.Socket;

public abstract class SocketBasedConnection extends BaseConnection {
	
	Socket _socket;
}
