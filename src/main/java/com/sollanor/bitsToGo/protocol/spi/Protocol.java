/*
 * Defines a protocol layer that parses packets from a buffer, writes them back to one, and
 * consumes exchanged data as a DataConsumer.
 */
package com.sollanor.bitsToGo.protocol.spi;

import com.sollanor.bitsToGo.transport.spi.DataExchanger;

import java.nio.ByteBuffer;

public interface Protocol extends DataExchanger.DataConsumer {
    /**
     * Standard IP protocol numbers for TCP and UDP.
     */
    int     TCP_PROTOCOL_NUMBER = 6;
    int     UDP_PROTOCOL_NUMBER = 17;

    Packet getPacketFromBuffer(ByteBuffer buffer) throws Exception;
    void putPacketToBuffer(Packet packet, ByteBuffer buffer) throws Exception;
    
    Packet processPacket(Packet packet);
    Packet  processData(ByteBuffer bytes, Object context);

}
