/*
 * Defines two-way byte exchange: an opaque context object, a registered consumer that gets each
 * ByteBuffer with its source, sendData and shutdown.
 */
package com.sollanor.bitsToGo.transport.spi;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataExchanger {

	public interface DataConsumer {
		void data(ByteBuffer buffer, DataExchanger dataExchanger);
	}

	void setContext(Object context);
	Object getContext();

	void onData(DataConsumer consumer);
	void sendData(ByteBuffer buffer) throws IOException;

	void shutdown();

}
