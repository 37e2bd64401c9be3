/*
 * Defines a header that reads and writes its fields through a buffer and reports its size and
 * description.
 */
package com.sollanor.bitsToGo.protocol.spi;

import java.nio.ByteBuffer;

public interface ProtocolHeader {
    void unuse ();

    ByteBuffer bytes();
    int size();
    String description();

    void getFromBuffer(ByteBuffer buffer) throws Exception;
    void putToBuffer(ByteBuffer buffer) throws Exception;
}
