/*
 * Shared IP protocol handler that turns raw datagrams from the transport into packet chains, hands
 * TCP and UDP payloads to their own protocols, and writes any reply back through the transport.
 * data is the entry point for both the transport and data connections. It serializes all handling
 * and sending on the transport's monitor, and for connection data also on the session object.
 * Replies take their header from IPHeader.reply on the packet being answered, and legalizePacket
 * recomputes their length and checksum when they are written.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.Packet;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.DefaultTransportFactory;
import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.transport.spi.DataExchanger;
import com.sollanor.bitsToGo.transport.spi.Transport;
import com.sollanor.bitsToGo.utils.Log;
import com.sollanor.bitsToGo.utils.ObjectPool;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class IP implements Protocol {
    private static final IP _sharedInstance = new IP();
    
    public static IP protocol() {
        return _sharedInstance;
    }
    
    public Packet getPacketFromBuffer(ByteBuffer buffer) throws Exception {
        if (_firstPacket) {
            _firstPacket = false;
            Log.message("IP.Protocol : got first packet");
        }
        IPHeader ipHeader = IPHeader.getHeader();
        ipHeader.getFromBuffer(buffer);
        // E.g. a total length of 60 with a 20-byte header leaves 40 payload bytes. Too few bytes
        // left throws BufferUnderflowException, which data passes on to its caller.
        int payloadSize = ipHeader.totalLength() - ipHeader.size();
        if (payloadSize > buffer.remaining())
            throw new BufferUnderflowException();
        // The slice confines the payload view to this datagram, and moving the source position
        // past it leaves the buffer at the next datagram.
        ByteBuffer payloadBuffer = buffer.slice().limit(payloadSize);
        buffer.position(buffer.position() + payloadSize);
        BasePacket ipPacket = BasePacket.getPacket(this);
        ipPacket.setHeader(ipHeader);
        if (ipHeader.protocol() == TCP_PROTOCOL_NUMBER) {
            Packet  tcpPacket = TCP.protocol().getPacketFromBuffer(payloadBuffer);
            ipPacket.setPayloadPacket(tcpPacket);
        } else if (ipHeader.protocol() == UDP_PROTOCOL_NUMBER) {
            Packet  udpPacket = UDP.protocol().getPacketFromBuffer(payloadBuffer);
            ipPacket.setPayloadPacket(udpPacket);
        } else {
            Log.message("IP.Protocol : unknown ipHeader.protocol() = " + ipHeader.protocol());
            ipPacket.setPayloadBytes(payloadBuffer);            
        }
        Log.tick("IP.in ");
        return ipPacket;
    }
    
    public void putPacketToBuffer(Packet packet, ByteBuffer buffer) throws Exception {
        Log.tick("IP.out ");
        // Runs before the header is written so its length and checksum match the current payload.
        legalizePacket(packet);
        packet.header().putToBuffer(buffer);
        Packet payloadPacket = packet.payloadPacket();
        if (payloadPacket != null) {
            payloadPacket.protocol().putPacketToBuffer(payloadPacket, buffer);
        } else {
            // put advances the raw payload's position, so writing consumes those bytes.
            buffer.put(packet.payloadBytes());
        }
    }

    public void legalizePacket(Packet packet) {
        IPHeader ipHeader = (IPHeader) packet.header();
        ipHeader.setIHL();
        // packet.size() covers this header plus every layer below it.
        ipHeader.setTotalLength(packet.size());
        ipHeader.setIdentification(0);
        // The checksum field is part of the summed header, so it must be zero while the sum is
        // taken.
        ipHeader.setHeaderChecksum(0);
        // 60 bytes is the largest IPv4 header, fifteen 32-bit words.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 * 15);
        ipHeader.putToBuffer(byteBuffer);
        byteBuffer.flip();
        int checksum = BaseProtocolHeader.calcChecksum(byteBuffer);
        // The header carries the one's complement of the folded sum.
        ipHeader.setHeaderChecksum(~checksum);
    }

    boolean _firstPacket = true;

    /**
     * 64 KiB covers the largest datagram the 16-bit total length field allows, 65535 bytes.
     */
    ObjectPool<ByteBuffer> _64KBuffers = new ObjectPool<ByteBuffer>( new ObjectPool.Factory<ByteBuffer>() {

        public ByteBuffer newObject() {
            return ByteBuffer.allocate(64*1024);
        }

        public void resetObject(ByteBuffer o) {
            o.clear();
        }
    });

    public void data(ByteBuffer buffer, DataExchanger producer) throws BufferUnderflowException {
        try {
            // A null buffer from the transport is the end of its input.
            if (buffer == null && producer instanceof Transport) return;
            Packet outgoing = null;
            Transport t = DefaultTransportFactory.factory().transport();
            // Locking the transport keeps packets from the transport and data from connections
            // from interleaving their handling and sends.
            synchronized (t) {
                if (producer instanceof Transport) {
                    Packet incoming = getPacketFromBuffer(buffer);
                    outgoing = processPacket(incoming);
                } else if (producer instanceof DataConnection) {
                    outgoing = processData(buffer, producer.getContext());
                }
                if (outgoing != null) {
                    outgoing.fireEvent(Packet._BEFORE_SEND_EVENT_);
                    // The buffer goes back to the pool right after sendData, so sendData has to be
                    // done with it when it returns.
                    ByteBuffer outBuffer = _64KBuffers.borrow();
                    putPacketToBuffer(outgoing, outBuffer);
                    outBuffer.flip();
                    DefaultTransportFactory.factory().transport().sendData(outBuffer);
                    _64KBuffers.returnObject(outBuffer);
                    outgoing.fireEvent(Packet._AFTER_SEND_EVENT_);
                }
            }
        }
        catch ( BufferUnderflowException e) {
          // A short datagram is passed back to the producer instead of being logged; any other
          // failure is logged and swallowed.
          throw e;
        }
        catch (Exception e) {
            Log.message("IP.data : Got Exception : " + e);
            Log.error(e);
            e.printStackTrace(System.err);
        }
    }

    public Packet processPacket(Packet incoming) {
        // Only TCP and UDP packets have a parsed payload packet; others get no reply.
        if (incoming.payloadPacket() == null) return null;
        // The payload's own protocol builds the reply for its layer, and an IP header is added
        // only when it returns one.
        Packet replySubPacket = incoming.payloadPacket().protocol().processPacket(incoming.payloadPacket());
        if(replySubPacket != null) {
            BasePacket replyPacket = BasePacket.getPacket(this);
            replyPacket.setHeader(((IPHeader) incoming.header()).reply());
            replyPacket.setPayloadPacket(replySubPacket);
            return replyPacket;
        }
        return null;
    }
    
    public Packet processData(ByteBuffer bytes, Object context) {
        // When called from data, this session lock is taken inside the transport lock.
        synchronized (context) {
            Packet replySubPacket = null;
            // Data for a closed session or for any other context yields no reply.
            if (context instanceof IPProtocolSession && ((IPProtocolSession) context)._open) {
                IPProtocolSession session = (IPProtocolSession) context;
                replySubPacket = session.protocol().processData(bytes, context);
                if(replySubPacket != null) {
                    BasePacket replyPacket = BasePacket.getPacket(this);
                    // Stream data carries no IP header of its own, so the reply header is built
                    // from the session's first packet.
                    replyPacket.setHeader(((IPHeader) session._firstPacket.header()).reply());
                    replyPacket.setPayloadPacket(replySubPacket);
                    return replyPacket;
                }
            }
            return replySubPacket;
        }
    }
}
