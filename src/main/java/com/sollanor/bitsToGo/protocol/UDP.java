package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.Packet;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.spi.DataExchanger;

import java.nio.ByteBuffer;

/**
 * A stateless protocol handler, shared through a single instance.
 */
public class UDP implements Protocol {
    // <editor-fold defaultstate="collapsed" desc=" Static singleton definitions ">
    private static final UDP _sharedInstance = new UDP();

    public static UDP protocol() {
        return _sharedInstance;
    }
    // </editor-fold>

    
    public Packet getPacketFromBuffer(ByteBuffer buffer) throws Exception {
        // The buffer must be positioned at the UDP header. Whatever follows the 8 header bytes, up
        // to the buffer's limit, becomes the payload.
        BasePacket udpPacket = BasePacket.getPacket(this);
        UDPHeader udpHeader = UDPHeader.getHeader();
        udpHeader.getFromBuffer(buffer);
        
        udpPacket.setHeader(udpHeader);
        
        // slice() shares content with the incoming buffer, so the payload is a view over it, not a
        // copy.
        udpPacket.setPayloadBytes(buffer.slice());
        
        return udpPacket;
    }
    public void putPacketToBuffer(Packet packet, ByteBuffer buffer) throws Exception {
        // The checksum is set on the header before it is written, so the bytes written carry the
        // new value.
        UDPHeader udpHeader = (UDPHeader) packet.header();
        udpHeader.setChecksum(calcChecksum(packet));

        packet.header().putToBuffer(buffer);
        buffer.put(packet.payloadBytes());
    }
    
    /**
     * The sum covers a pseudo header built from the parent IP header, then the UDP header, then
     * the payload. The carries are folded once, at the end.
     */
    private int calcChecksum(Packet packet) {
        UDPHeader          udpHeader = (UDPHeader) packet.header();
        IPHeader            ipHeader = (IPHeader) packet.parentPacket().header();

        // Create additional header <prefix> to calculate and set checksum
        // To calculate checksum - we need set of bytes, so allocate
        // and fill them
        ByteBuffer byteBuffer = ByteBuffer.allocate(packet.parentPacket().size());

        // Each pseudo-header field is written with putInt, as 4 bytes.
        byteBuffer.putInt(ipHeader.sourceIPAddress());
        byteBuffer.putInt(ipHeader.destinationIPAddress());
        byteBuffer.putInt(ipHeader.protocol());
        byteBuffer.putInt(packet.size());

        // The checksum field is zero while summing.
        udpHeader.setChecksum(0);
        udpHeader.putToBuffer(byteBuffer);

        // at this point we have whole <prefix> of a packet in buffer
        // no need to copy it or to create slice!
        // What we need is to flip buffer
        byteBuffer.flip();

        // have our completed buffer
        // let's checksum it
        int checksum = BaseProtocolHeader.calcChecksum(byteBuffer);

        // The two partial sums are added before folding, and each part is summed separately.
        checksum += BaseProtocolHeader.calcChecksum(packet.payloadBytes());
        checksum = BaseProtocolHeader.addCarries(checksum);
        // A computed zero is sent as all ones, since a zero field means no checksum.
        checksum = ~checksum & 0xFFFF;
        return (checksum == 0) ? 0xFFFF : checksum;
    }
    
    public Packet processPacket(Packet packet) {
        return null;
    }
    public Packet  processData(ByteBuffer bytes, Object context) {
        return null;
    }
    public void data(ByteBuffer buffer, DataExchanger producer) {
    }
}
