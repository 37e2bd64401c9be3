/*
 * Shared base for protocol headers that keeps the header's bytes, reads and writes header options
 * in the type-length-value layout, and offers internet checksum and address formatting helpers.
 * Options are parsed into a lazily made array of 64 reusable slots counted by _optionsCount.
 * putOptions and optionsSize walk the same slots and must agree on the byte count, so the written
 * header matches its declared length. unuse and clone both leave a header with no options.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.ProtocolHeader;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public abstract class BaseProtocolHeader implements ProtocolHeader, Cloneable
{
    ByteBuffer _bytes;

    /**
     * Reads the whole array, so only arrays of 0, 1, 2 or 4 bytes give a real value.
     */
    public static int bytes2number(byte[] bytes) {
        return bytes2number(bytes, 0, bytes.length);
    }
    
    /**
     * Bytes are taken unsigned: 0x01,0xFF gives 511. Lengths other than 0, 1, 2 and 4 give -1.
     */
    public static int bytes2number(byte[] bytes, int offset, int length) {
        int result = 0;
        switch (length) {
            case 0 :
            break;
            case 1 :
            result = bytes[offset + 0] & 0xFF;
            break;
            case 2 :
            result = ((bytes[offset + 0] & 0xFF) << 8) + (bytes[offset + 1] & 0xFF);
            break;
            case 4 :
            // With four bytes the top bit lands in the int's sign, so 0xFF,0x00,0x00,0x00 gives
            // -16777216, not 4278190080.
            result = ((bytes[offset + 0] & 0xFF) << 24) + ((bytes[offset + 1] & 0xFF) << 16) + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF); 
            break;
            default :
            result = -1; // Unsupported length
        }
        return result;
    }
    
    @Override
    public String toString() {
        return description();
    }
    
    public ByteBuffer bytes() {
        return _bytes;
    }
    
    class Option {
        /**
         * Type byte as read; for a single-byte option _bytes stays null.
         */
        byte   _type;
        byte[] _bytes;
    }
    
    /**
     * Slots are made once and reused; unuse wipes their contents but keeps the array.
     */
    Option [] _options;
    int         _optionsCount;
    
    public void unuse() {
        if(_options != null) {
            for(int i = 0; i < _options.length; i++) {
                _options[i]._type = 0;
                _options[i]._bytes = null;
            }
        }
        _optionsCount = 0;
    }
    
    protected void getOptions( ByteBuffer buffer) {
        // With no explicit end, options run to the buffer's limit.
        getOptions(buffer, buffer.limit());
    }
    
    /**
     * dataBegin is the buffer offset where options end and data starts.
     */
    protected void getOptions( ByteBuffer buffer, int dataBegin ) {
        // Unwind options
        if (dataBegin == buffer.position())   // No options
            return;
        if(_options == null) {
            _options = new Option[64];
            for(int i = 0; i < _options.length; i++) {
                _options[i] = new Option();
            }
        }
        _optionsCount = 0;
        // Reading stops at dataBegin, after 64 options, or at a type byte of 0, the End of Option
        // List, which is stored in the slot but not counted.
        while (buffer.position() < dataBegin && 
                _optionsCount < _options.length &&
                (_options[_optionsCount]._type = buffer.get()) != 0) {
                // Only the low seven bits choose the layout, so type 1 and type 0x81 both count as
                // a single byte with no length.
                switch (_options[_optionsCount]._type & 0x7F) { 
                    case 1:
                        _options[_optionsCount]._bytes = null;
                        _optionsCount++;
                        break;
                    default:
                        // The length byte counts the type and length bytes too, so a length of 6
                        // means 4 data bytes. An option running past the buffer's limit throws
                        // BufferUnderflowException.
                        int optionLength = (buffer.get() & 0xFF) - 2;
                        if (optionLength < 0)
                            throw new IllegalArgumentException("Invalid option length : " + (optionLength + 2));
                        _options[_optionsCount]._bytes = new byte[optionLength];
                        buffer.get(_options[_optionsCount]._bytes);
                        _optionsCount++;
                }
        }
        // An End of Option List may be followed by zero padding up to the data.
        buffer.position(dataBegin);
        return;
    }

    protected void putOptions(ByteBuffer buffer) {
        int optionsLength = 0;
        for (int i = 0; i < _optionsCount; i++) {
            // No End of Option List is written; any zero padding added below reads back as one.
            buffer.put(_options[i]._type);
            optionsLength++;
            if (_options[i]._bytes != null) {
                buffer.put((byte) (_options[i]._bytes.length + 2));
                buffer.put(_options[i]._bytes);
                optionsLength += 1 + _options[i]._bytes.length;
            }
        }
        // Pads to a 32-bit boundary: a single-byte option (1) and an option with 3 data bytes
        // (1+1+3) make 6, padded to 8.
        while (optionsLength % 4 != 0) {
            buffer.put((byte) 0);
            optionsLength++;
        }
    }
    
    /**
     * Counts exactly what putOptions writes, padding included.
     */
    protected int optionsSize() {
        int optionsLength = 0;
        for (int i = 0; i < _optionsCount; i++) {
            optionsLength++;
            if (_options[i]._bytes != null) {
                optionsLength += 1 + _options[i]._bytes.length;
            }
        }
        while (optionsLength % 4 != 0) {
            optionsLength++;
        }
        return optionsLength;
    }

    @Override
    public Object clone() {
        BaseProtocolHeader result = null;
        try {
            result = (BaseProtocolHeader)super.clone();
            // The clone shares neither the bytes nor the option slots; it starts with no options
            // and allocates its own slots when it next parses.
            result._bytes = null;
            result._optionsCount = 0;
            result._options = null;
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Calculates the internet checksum of the given ByteBuffer.
     * Size of buffer can be arbitrary.
     * 
     * @param buffer The ByteBuffer to calculate the checksum from
     * @return the 16-bit sum with carries folded in, 0 for a null buffer
     */
    public static int calcChecksum(ByteBuffer buffer) {
        if(null == buffer) return 0;

        // Sums big-endian 16-bit words from the current position, taken unsigned.
        ShortBuffer words = buffer.asShortBuffer();
        // Reads from the current position without moving it, because the view keeps its own
        // position and the odd byte is read by absolute index.
        int sum = 0;
        
        for(int i = 0; i < words.limit(); i++)
            sum += words.get() & 0xFFFF;

        // A trailing odd byte counts as the high half of a word padded with zero, so bytes 01 02
        // 03 sum to 0x0102 + 0x0300 = 0x0402.
        if(buffer.remaining() % 2 != 0)
            sum += (buffer.get(buffer.limit() - 1) & 0xFF) << 8;
        sum = addCarries(sum);
        
        return sum;
    }

    public static int addCarries(int sum)
    {
        // Folding can carry again, hence the loop: 0x1FFFF folds to 0x10000, then to 0x0001.
        while((sum >> 16) != 0)
            sum = (sum & 0xffff) + (sum >> 16);
        
        return sum;
    }

    /**
     * Highest byte first: 0xC0A80001 gives 192.168.0.1.
     */
    public static String ipAddressDescription(int ip) {
        return    ((ip >> 24 ) & 0xFF) + "." +
        ((ip >> 16) & 0xFF) + "." +
        ((ip >> 8) &0xFF) + "." +
        (ip & 0xFF);
    }

}
