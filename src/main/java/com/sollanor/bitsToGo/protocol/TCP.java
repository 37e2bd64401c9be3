/*
 * Handles TCP for the packet path as one shared instance: it parses and writes segments, and
 * answers client segments with replies it builds itself. A SYN opens a connection through the
 * default transport and creates an IPProtocolSession holding the sequence and acknowledgment
 * numbers. Data segments are sent on the session's connection and acknowledged. A FIN forwards any
 * final data, replies with FIN+ACK, and shuts the session once that reply is sent. Data coming
 * back from the connection arrives through processData, which wraps it in a PSH+ACK segment, or a
 * FIN when the connection ends. Writing a packet needs its parent IP packet for the checksum.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.Packet;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.DefaultTransportFactory;
import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.transport.spi.DataExchanger;
import com.sollanor.bitsToGo.transport.spi.Transport;
import com.sollanor.bitsToGo.utils.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class TCP implements Protocol {
    private static final TCP _sharedInstance = new TCP();

    public static TCP protocol() {
	return _sharedInstance;
    }

    // Protocol -------------
    
    public Packet getPacketFromBuffer(ByteBuffer buffer) throws Exception {
	// The header is read first, so the slice starts right after it and holds the remaining bytes
	// as payload.
	BasePacket tcpPacket = BasePacket.getPacket(this);
	BaseProtocolHeader tcpHeader = TCPHeader.getHeader();
	tcpHeader.getFromBuffer(buffer);
	tcpPacket.setHeader(tcpHeader);
	tcpPacket.setPayloadBytes(buffer.slice());
	
	return tcpPacket;
    }
    
    public void putPacketToBuffer(Packet packet, ByteBuffer buffer) throws Exception {
	// Data offset and checksum are set before the header is written, so the bytes written include
	// them.
	legalizePacket(packet);
	
	packet.header().putToBuffer(buffer);
	
	if (packet.payloadBytes() != null)
	    buffer.put(packet.payloadBytes());
    }
    
    // Fills in the data offset and the checksum over pseudo header, TCP header and payload
    private void legalizePacket(Packet packet) throws Exception {
	TCPHeader tcpHeader = ((TCPHeader)packet.header());
	tcpHeader.setDataOffset();
	
	IPHeader ipHeader = (IPHeader)packet.parentPacket().header();
	
	// The pseudo header uses 4-byte ints: protocol 6 becomes words 0x0000 0x0006, and the length
	// becomes 0x0000 plus the length, so the 16-bit sum equals that of the usual zero-byte,
	// protocol-byte, 16-bit-length layout.
	ByteBuffer byteBuffer = ByteBuffer.allocate(65536);
	byteBuffer.putInt(ipHeader.sourceIPAddress());
	byteBuffer.putInt(ipHeader.destinationIPAddress());
	byteBuffer.putInt(ipHeader.protocol());
	// packet.size() is used as the TCP length in the pseudo header.
	byteBuffer.putInt(packet.size()); 

	// The checksum field is zero while summing.
	tcpHeader.setChecksum(0);
	tcpHeader.putToBuffer(byteBuffer);
	byteBuffer.flip();
	
	// Header and payload are summed separately and then added. This works because the TCP header
	// length is a multiple of 4, so the payload's 16-bit words stay aligned; the carries are then
	// folded and the result inverted.
	int checksum = BaseProtocolHeader.calcChecksum(byteBuffer);
	checksum += BaseProtocolHeader.calcChecksum(packet.payloadBytes());

	checksum = BaseProtocolHeader.addCarries(checksum);
	tcpHeader.setChecksum(~checksum);
    }
    
   public Packet processPacket(Packet packet) {
       TCPHeader tcpHeader = (TCPHeader)packet.header();
       
       // SYN is tested before FIN, so a segment carrying both is handled as a SYN.
       if (tcpHeader.SYNFlag())
	   return processSYNPacket(tcpHeader, packet);

       if (tcpHeader.FINFlag()) 
	   return processFINPacket(tcpHeader, packet);

       return processDataPacket(tcpHeader, packet);

    }
    
    public Packet processData(ByteBuffer bytes, Object context) {       
	IPProtocolSession session = (IPProtocolSession) context;

	// Data that arrives after shutdown produces no segment.
	if (session._open == false) // Already shut down!
	    return null;

	BasePacket reply = BasePacket.getPacket(this);
	// The reply is built from the session's first TCP header, so its ports face the client
	// whatever packet is being processed.
	TCPHeader replyHeader = ((TCPHeader)session._firstPacket.payloadPacket().header()).reply();

	// Null bytes mean the connection has ended.
	if (bytes == null) {
	    // this is end of connection!
	    replyHeader.setFINFlag(true);
	    // Shut down once the FIN is sent: this may be the connection's own reader thread.
	    reply.addListener(Packet._AFTER_SEND_EVENT_, new Packet.Listener() {
		    public void event(String event, Packet packet) {
			session.shutdown();
		    }
		});
	} else {
	    replyHeader.setPSHFlag(true);
	}

	replyHeader.setACKFlag(true);
       	// Returns the current sequence number and advances it by the payload length; for example,
       	// 1001 with 500 bytes sends 1001 and stores 1501. The FIN adds 0 here.
       	replyHeader.setSequenceNumber(session.getSequenceNumber(bytes == null ? 0 : bytes.remaining()));
	replyHeader.setAcknowledgmentNumber(session.getAcknoledgmentNumber(0));
	
	reply.setHeader(replyHeader);
	reply.setPayloadBytes(bytes);

	return reply;
    }

    public void data(ByteBuffer buffer, DataExchanger producer) {
    }

    /**
     * Pre-incremented, so each new session gets the next initial sequence number, starting at 1.
     */
    private static int _nextSequenceNumber = 0;
    protected synchronized int nextNumber() {
	_nextSequenceNumber++;

	return _nextSequenceNumber;
    }

    private Packet processSYNPacket(TCPHeader requestHeader, Packet packet) {
	IPProtocolSession session = null;

	try {
	    IPHeader ipHeader = (IPHeader)packet.parentPacket().header();

	    Transport transport = DefaultTransportFactory.factory().transport();

	    DataConnection connection = transport.
		getConnection(this,
			      ipHeader.destinationIPAddressDescription(),
			      requestHeader.destinationPort());

	    connection.onData(IP.protocol());

	    // The acknowledgment is the client's sequence number plus 1, since a SYN uses one number;
	    // for example, a SYN with sequence 5000 is acknowledged as 5001.
	    session = new IPProtocolSession(packet.parentPacket(),
					    connection,
					    nextNumber(),
					    requestHeader.sequenceNumber()+1L);

	    Log.message(new StringBuilder("TCP.processSYNPacket : ").
			append(session.key()).toString());

	    BasePacket reply = BasePacket.getPacket(this);
	    TCPHeader replyHeader = requestHeader.reply();
	    reply.setHeader(replyHeader);

	    replyHeader.setSYNFlag(true);
	    replyHeader.setACKFlag(true);
	    // Sends the initial number and advances it by 1 for this SYN; for example, 3 goes out and
	    // data starts at 4.
	    replyHeader.setSequenceNumber(session.getSequenceNumber(1));
	    replyHeader.setAcknowledgmentNumber(session.getAcknoledgmentNumber(0));

	    return reply;
	    
	} catch (UnknownHostException e) {
	    Log.error(new StringBuilder("Invalid proxy host '").append(e.getMessage()).append("'").toString());
	} catch (ConnectException e) {
	    Log.error("Can not talk to proxy");
	} catch (IOException e) {
	    Log.error(e);
	    e.printStackTrace(System.err);
	}
	return null;
    }

    private Packet processFINPacket(TCPHeader tcpHeader,  Packet packet) {
	// The FIN may carry the last data: it is forwarded first, and acknowledged only once sent.
	int payloadSize = packet.payloadBytes().remaining();
	if (payloadSize > 0 && processDataPacket(tcpHeader, packet) == null)
	    return null;

	// Looked up after forwarding any data; if no session is found, no reply is returned.
	IPProtocolSession session = IPProtocolSession.findSession(packet.parentPacket());

	BasePacket reply = null;

	if (session != null) {
	    reply = BasePacket.getPacket(this);
	    TCPHeader replyHeader = tcpHeader.reply();
	    
	    reply.setHeader(replyHeader);
	    
	    replyHeader.setFINFlag(true);
	    replyHeader.setACKFlag(true);
	    replyHeader.setSequenceNumber(session.getSequenceNumber(0));
	    // FIN consumes one sequence number, so the acknowledgment is the sequence number plus the
	    // data plus 1.
	    replyHeader.setAcknowledgmentNumber(tcpHeader.sequenceNumber()+payloadSize+1L);

	    Log.message(new StringBuilder("TCP.processFINPacket : ").
			append(session.key()).toString());
	    
	    // Shutting down only after the send keeps the connection open until the FIN+ACK has gone
	    // out.
	    reply.addListener(Packet._AFTER_SEND_EVENT_, new Packet.Listener() {
		    public void event(String event, Packet packet) {
			session.shutdown();
		    }
		});
	} else {
	    Log.message(new StringBuilder("TCP.processFINPacket : fail to find session : ").
			append(tcpHeader.description()).toString());
	    Log.stack("TCP.processFINPacket");
	}

	return reply;
    }

    private Packet processDataPacket(TCPHeader tcpHeader,  Packet packet) {
	int payloadSize = packet.payloadBytes().remaining();

	// A segment without payload, such as a bare ACK, gets no reply.
	if (payloadSize == 0)
	    return null;

	IPProtocolSession session = IPProtocolSession.findSession(packet.parentPacket());
	
	if (session != null) {
	    DataConnection connection = session._connection;
	    try {
		connection.sendData(packet.payloadBytes());
	    } catch (IOException e) {
		Log.error(e);
		e.printStackTrace(System.err);
		// Data that did not reach the destination is not acknowledged.
		return null;
	    }

	    BasePacket reply = BasePacket.getPacket(this);
	    TCPHeader replyHeader = tcpHeader.reply();
	    reply.setHeader(replyHeader);
	    
	    replyHeader.setACKFlag(true);
	    replyHeader.setSequenceNumber(session.getSequenceNumber(0));
	    // The acknowledgment is set outright from this segment, not added up; for example,
	    // sequence 1001 with 200 bytes gives 1201, even if an earlier segment had already been
	    // acknowledged further.
	    replyHeader.setAcknowledgmentNumber(session.setAcknoledgmentNumber((tcpHeader.sequenceNumber() + payloadSize)));

	    return reply;
	}

	return null;
    }
}
