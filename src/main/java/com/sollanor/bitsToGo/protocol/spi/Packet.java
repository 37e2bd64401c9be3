/*
 * Defines a layered packet: it knows its protocol, its header, its payload as raw bytes or a
 * nested packet, and the enclosing parent packet.
 */
package com.sollanor.bitsToGo.protocol.spi;

import java.nio.ByteBuffer;

public interface Packet {
    /**
     * Event names for addListener and fireEvent around a send.
     */
    String _BEFORE_SEND_EVENT_ = "before-send";
    String _AFTER_SEND_EVENT_ = "after-send";

    Object clone();
    void unuse ();
    
    ByteBuffer  bytes();
    
    int         size();
    
    Packet   parentPacket();
    Protocol protocol();

    ProtocolHeader header();
    Packet   payloadPacket();
    ByteBuffer      payloadBytes();

    void addListener(String event, Listener listener);
    void fireEvent(String event);
    
    // Inner interface
    public interface Listener {
        void event(String event, Packet packet);
    }
}
