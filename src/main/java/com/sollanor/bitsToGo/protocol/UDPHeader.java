package com.sollanor.bitsToGo.protocol;

import java.nio.ByteBuffer;

/*

        0      7 8     15 16    23 24    31
       +--------+--------+--------+--------+
       |     Source      |   Destination   |
       |      Port       |      Port       |
       +--------+--------+--------+--------+
       |                 |                 |
       |     Length      |    Checksum     |
       +--------+--------+--------+--------+
       |
       |          data octets ...
       +---------------- ...

                    User Datagram Header Format



   Source Port is an optional field, when meaningful, it indicates the
   port of the sending  process,  and may be assumed  to be the port to
   which a reply should  be addressed in the absence of any other
   information.  If not used, a value of zero is inserted.

   Destination Port has a meaning within the context of a particular
   internet destination address.

   Length  is the length  in octets  of this user datagram  including
   this  header  and the data.   (This  means  the minimum value of the
   length is eight.)

   Checksum is the 16-bit one's complement of the one's complement sum
   of a pseudo header of information from the IP header, the UDP
   header, and the data,  padded  with zero octets  at the end (if
   necessary)  to  make  a  multiple of two octets.

   The pseudo  header  conceptually prefixed to the UDP header contains
   the source  address,  the destination  address,  the protocol,  and the
   UDP length.   This information gives protection against misrouted
   datagrams.  This checksum procedure is the same as is used in TCP.

                    0      7 8     15 16    23 24    31
                   +--------+--------+--------+--------+
                   |          source address           |
                   +--------+--------+--------+--------+
                   |        destination address        |
                   +--------+--------+--------+--------+
                   |  zero  |protocol|   UDP length    |
                   +--------+--------+--------+--------+

        If the computed  checksum  is zero,  it is transmitted  as all ones (the
   equivalent  in one's complement  arithmetic).   An all zero  transmitted
   checksum  value means that the transmitter  generated  no checksum  (for
   debugging  or for higher level protocols that don't care).

*/

public class UDPHeader extends BaseProtocolHeader {
    // <editor-fold defaultstate="collapsed" desc=" Static protocol and description definitions ">
    static final int SIZE = 8;

    public static UDPHeader getHeader() {
        return new UDPHeader();
    }
    // </editor-fold>

    short       _sourcePort;
    short       _destinationPort;

    short       _length;
    short       _checksum;

    private UDPHeader() { }

    public String description() {
        String result = "";
        result +=   "     source port: " + sourcePort();
        result += "\ndestination port: " + destinationPort();
        result += "\n          length: " + length();
        result += "\n        checksum: " + checksum();

        return result;
    }
    /**
     * This reads exactly 8 bytes and advances the position by 8. The length field is stored as
     * read and is not checked against the buffer.
     */
    public void getFromBuffer(ByteBuffer buffer) {
        _sourcePort = buffer.getShort();
        _destinationPort = buffer.getShort();

        // Per the format above, the length field counts the header too, so its smallest meaningful
        // value is 8.
        _length = buffer.getShort();
        _checksum = buffer.getShort();
    }
    public void putToBuffer(ByteBuffer buffer) {
        buffer.putShort(_sourcePort);
        buffer.putShort(_destinationPort);

        buffer.putShort(_length);
        buffer.putShort(_checksum);
    }
    /**
     * Always 8, because UDP has no options.
     */
    public int size() {
        return SIZE;
    }
    public int sourcePort() {
        return _sourcePort & 0xFFFF;
    }
    public int destinationPort() {
        return _destinationPort & 0xFFFF;
    }
    public int length() {
        return _length & 0xFFFF;
    }
    public int checksum() {
        return _checksum & 0xFFFF;
    }
    public void setChecksum(int value) {
        // Only the low 16 bits of the value are kept.
        _checksum = (short)(value & 0x0000FFFF);
    }
}
