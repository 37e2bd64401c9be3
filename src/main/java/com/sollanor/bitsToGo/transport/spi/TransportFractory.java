/*
 * Single factory method that yields a Transport or throws IOException.
 */
package com.sollanor.bitsToGo.transport.spi;

import java.io.IOException;

public interface TransportFractory {
	Transport transport()    throws IOException;
}
