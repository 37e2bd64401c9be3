/*
 * Tracks one forwarded IP flow, keyed by protocol, addresses and ports, in a static map shared by
 * all sessions. The constructor copies the first packet, takes the addresses from its IP header
 * and the ports from its TCP or UDP header, makes itself the connection's context, and registers
 * itself; an earlier session with the same key is replaced and shut down. findSession rebuilds the
 * same key from an incoming packet to look the session up, and shutdown closes the connection and
 * removes the entry, only once. For TCP the session also holds the next sequence and
 * acknowledgment numbers under the instance lock.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.Packet;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.utils.Log;

import java.util.HashMap;

public class IPProtocolSession
{
    /**
     * All access goes through synchronized blocks on this map.
     */
    private static final HashMap<String, IPProtocolSession> _sessions = new HashMap<String, IPProtocolSession>();
    
    public String key() {
	// The text must match the static key() exactly, or findSession will miss sessions made by the
	// constructor.
	return 
	    _protocolNumber + ":" +
	    BaseProtocolHeader.ipAddressDescription(_sourceIPAddress) + ":" + _sourcePort +
	    "->" +
	    BaseProtocolHeader.ipAddressDescription(_destinationIPAddress) + ":" + _destinationPort;
    }

    public static String key(int protocolNumber,
		      int sourceIPAddress,
		      int sourcePort,
		      int destinationIPAddress,
		      int destinationPort) {
	return 
	    protocolNumber + ":" +
	    BaseProtocolHeader.ipAddressDescription(sourceIPAddress) +  ":" + sourcePort +
	    "->" +
	    BaseProtocolHeader.ipAddressDescription(destinationIPAddress) + ":" + destinationPort;
    }

    private static void registerSession(IPProtocolSession newSession) {
	IPProtocolSession oldSession;
	synchronized(_sessions) {
	    // A second session with the same key replaces the first in the map, and the first is
	    // shut down.
	    oldSession = _sessions.put(newSession.key(), newSession);
	}
	// The old session is shut down after the map lock is released, so closing its connection is
	// not done under that lock.
	if (oldSession != null) oldSession.shutdown();
    }
    
    private static void deregisterSession(IPProtocolSession newSession) {
	synchronized(_sessions) {
	    Log.message(new StringBuilder("IPProtocolSession.deregisterSession : ").append(newSession.key()).toString());
	    Log.stack("IPProtocolSession.deregisterSession");

	    // Only this session itself: one that replaced it under the same key stays.
	    _sessions.remove(newSession.key(), newSession);
	}
    }
    
    public static IPProtocolSession findSession(Packet packet) {
	IPProtocolSession result;
	synchronized(_sessions) {
	    IPHeader ipHeader = (IPHeader)packet.header();

	    // Protocols other than TCP and UDP use port 0 on both sides, which matches the
	    // constructor, where the ports keep their default 0.
	    int sourcePort = 0;
	    int destinationPort = 0;

	    if (ipHeader.protocol() == Protocol.TCP_PROTOCOL_NUMBER) {
		TCPHeader tcpHeader = ((TCPHeader)packet.payloadPacket().header());
		sourcePort = tcpHeader.sourcePort();
		destinationPort = tcpHeader.destinationPort();
	    } else if (ipHeader.protocol() == Protocol.UDP_PROTOCOL_NUMBER) {
		UDPHeader udpHeader = ((UDPHeader)packet.payloadPacket().header());
		sourcePort = udpHeader.sourcePort();
		destinationPort = udpHeader.destinationPort();
	    }
	    
	    String key = key(ipHeader.protocol(), 
			     ipHeader.sourceIPAddress(),
			     sourcePort,
			     ipHeader.destinationIPAddress(),
			     destinationPort);
	    // Source and destination are used as the packet gives them, so only packets going in the
	    // same direction as the first packet find the session.
	    result = _sessions.get(key);

	    // On a miss, the wanted key and every registered key are logged.
	    if (result == null) {
		Log.message(new StringBuilder("IPProtocolSession.findSession : Fail to get session : ").
			    append(key).toString());

		Log.message("IPProtocolSession.findSession : current sessions : vvvvvv ");
		for (String aKey : _sessions.keySet()) {
		    Log.message(new StringBuilder("IPProtocolSession.findSession : ").
				append(aKey).toString());
		}
		Log.message("IPProtocolSession.findSession : current sessions : ^^^^^^ ");
	    }
	}
	return result;
    }

    public IPProtocolSession(Packet firstPacket,
			     DataConnection connection,
			     long sequenceNumber,
			     long acknowledgmentNumber) {
	// A clone is kept; TCP.processData later builds its replies from this packet's TCP header.
	_firstPacket = (Packet) firstPacket.clone();

	IPHeader ipHeader = (IPHeader)_firstPacket.header();

	_protocolNumber = ipHeader.protocol();
	_sourceIPAddress = ipHeader.sourceIPAddress();
	_destinationIPAddress = ipHeader.destinationIPAddress();

	if (_protocolNumber == Protocol.TCP_PROTOCOL_NUMBER) {
	    TCPHeader tcpHeader = (TCPHeader)firstPacket.payloadPacket().header();
	    
	    _sourcePort = tcpHeader.sourcePort();
	    _destinationPort = tcpHeader.destinationPort();
	    
	    // Only TCP sessions take the sequence arguments; for UDP they are ignored and the counters
	    // stay 0.
	    _sequenceNumber = sequenceNumber;
	    _acknowledgmentNumber = acknowledgmentNumber;
	    
	    _protocol = TCP.protocol();
	} else if (_protocolNumber == Protocol.UDP_PROTOCOL_NUMBER) {
	    UDPHeader udpHeader = (UDPHeader) firstPacket.payloadPacket().header();

	    _sourcePort = udpHeader.sourcePort();
	    _destinationPort = udpHeader.destinationPort();

	    _protocol = UDP.protocol();
	}

	_connection = connection;
	// TCP.processData receives this context and casts it back to IPProtocolSession.
	_connection.setContext(this);
	_open = true;

	// Registration comes last, after every field is set, since it may shut down a previous session
	// with the same key.
	registerSession(this);
    }
    
    public Protocol protocol() {
	return _protocol;
    }
    
    public synchronized long getSequenceNumber(long delta) {
	// Returns the value before adding delta; for example, 100 with delta 1 returns 100 and leaves
	// 101.
	long result = _sequenceNumber;
	_sequenceNumber += delta;

	return result;
    }

    public synchronized long getAcknoledgmentNumber(long delta) {
	// Returns the value after adding delta, so a delta of 0 just reads it.
	_acknowledgmentNumber += delta;

	return _acknowledgmentNumber;
    }

    public synchronized long setAcknoledgmentNumber(long v) {
	_acknowledgmentNumber = v;

	return _acknowledgmentNumber;
    }

    public synchronized void shutdown() {
	// The _open guard lets shutdown be called more than once: from FIN reply listeners and from
	// registerSession replacing the session.
	if (_open == false)
	    return;

	_open = false;
	_connection.shutdown();
	deregisterSession(this);
    }

    Packet  _firstPacket;

    int   _protocolNumber;
    int   _sourceIPAddress;
    int   _destinationIPAddress;
    int   _sourcePort;
    int   _destinationPort;

    private long  _sequenceNumber;
    private long  _acknowledgmentNumber;

    Protocol _protocol;

    DataConnection _connection;

    /**
     * Cleared by shutdown; TCP.processData checks it to drop data for a closed session.
     */
    boolean _open;
}
