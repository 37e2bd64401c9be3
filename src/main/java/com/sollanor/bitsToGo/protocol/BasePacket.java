/*
 * Pooled packet node that forms a chain of protocol layers. Each node holds its header and either
 * a parsed payload packet of the next layer or raw payload bytes, and setPayloadPacket links the
 * child back to its parent. Size, string form and events are worked out by walking down that
 * chain. Instances come from a shared ObjectPool through getPacket, and unuse clears the whole
 * chain, releasing each header as it goes.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.Packet;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.protocol.spi.ProtocolHeader;
import com.sollanor.bitsToGo.utils.ObjectPool;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class BasePacket implements Packet, Cloneable {
    
    Protocol          _protocol;
    Packet            _parentPacket;
    ByteBuffer        _bytes;
    ProtocolHeader    _header;
    Packet            _payloadPacket;
    ByteBuffer        _payloadBytes;
    
    BasePacket() {
    }
    
    public void setProtocol(Protocol p) {
        _protocol = p;
    }
    
    /**
     * The pool's reset hook calls unuse, so a borrowed packet starts with no header, bytes or
     * payload; only the protocol is set here.
     */
    public static BasePacket getPacket( Protocol p) {
        BasePacket result = pool.borrow();
        result.setProtocol(p);
        return result;
    }
    
    @Override
    public Object clone() {
        BasePacket result = null;
        try {
            result = (BasePacket) super.clone();
            // duplicate shares the content but keeps its own position and limit. The header clone
            // from BaseProtocolHeader keeps no bytes and no options.
            result._bytes = (_bytes == null) ? null : _bytes.duplicate();
            result._header = (ProtocolHeader) ((BaseProtocolHeader) _header).clone();
            if (_payloadPacket == null) result._payloadPacket = null;
            else result._payloadPacket = (Packet) _payloadPacket.clone();
            if (_payloadBytes == null) result._payloadBytes = null;
            else result._payloadBytes = _payloadBytes.duplicate();
            // The clone's listeners are its own.
            result._listeners = new HashMap<String, Packet.Listener>(_listeners);
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public void unuse() {
        _protocol = null;
        _parentPacket = null;
        _bytes = null;
        // Expects the header to be present; a packet carrying raw payload bytes only has no
        // payload packet to release.
        _header.unuse();
        _header = null;
        // Recurses down the payload chain, so unusing the top packet clears every layer below it.
        if (_payloadPacket != null) _payloadPacket.unuse();
        _payloadPacket = null;
        _payloadBytes = null;
    }
    
    @Override
    public String toString() {
        // Only the top packet, the one with no parent, prints the total size.
        return 
        ((this.parentPacket() == null) ? "Packet : "+this.size() + " " : "" ) +
        _header.toString() + " " +
        ((_payloadPacket == null) ? "" : _payloadPacket.toString());
    }
    
    static ObjectPool<BasePacket> pool = new ObjectPool<BasePacket>( new ObjectPool.Factory<BasePacket>() {

        public BasePacket newObject() {
            return new BasePacket();
        }

        public void resetObject(BasePacket o) {
            o.unuse();
        }
    } );

    public Protocol protocol() {
        return _protocol;
    }
    
    public Packet parentPacket() {
        return _parentPacket;
    }
    
    public void setParentPacket(Packet v) {
        _parentPacket = v;
    }

    public ByteBuffer bytes() {
        return _bytes;
    }
    
    public void setBytes(ByteBuffer v) {
        _bytes = v;
    }

    public ProtocolHeader header() {
        return _header;
    }
    
    public void setHeader(ProtocolHeader v) {
        _header = v;
    }
    
    public ByteBuffer payloadBytes() {
        // A parsed payload packet wins over stored raw bytes.
        return (_payloadPacket != null) ? _payloadPacket.bytes() : _payloadBytes;
    }
    
    public void setPayloadBytes(ByteBuffer v) {
        _payloadBytes = v;
    }
    
    public Packet payloadPacket() {
        return _payloadPacket;
    }
    
    public void setPayloadPacket(Packet v) {
        // Only BasePacket children get a back link to this packet.
        _payloadPacket = v;
        if (v instanceof BasePacket)
            ((BasePacket)v).setParentPacket(this); 
    }
    
    public int size() {
        // E.g. a 20-byte header over a payload packet of size 32 gives 52; with raw bytes, a
        // remaining count of 12 gives 32. A packet with no header throws NullPointerException
        // here.
        if(_payloadPacket != null) return _header.size() + _payloadPacket.size();
        else return _header.size() + (_payloadBytes == null ? 0 : _payloadBytes.remaining());
    }

    /**
     * One listener per event name; adding a second one for the same name replaces the first.
     */
    HashMap<String, Packet.Listener> _listeners = new HashMap<String, Packet.Listener>();
    
    public void addListener(String e, Packet.Listener l) {
        _listeners.put(e, l);
    }
    
    public void fireEvent(String e) {
        // The innermost layer hears the event first, then each outer layer in turn.
        if (_payloadPacket != null) _payloadPacket.fireEvent(e);
        Packet.Listener l = _listeners.get(e); 
        if (l != null) l.event(e, this);
    }
}
