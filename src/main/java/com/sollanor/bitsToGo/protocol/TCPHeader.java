package com.sollanor.bitsToGo.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/*
    RFC 793

                                    TCP Header Format

        0                   1                   2                   3
        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |          Source Port          |        Destination Port       |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                        Sequence Number                        |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                    Acknowledgment Number                      |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |  Data |       |U|A|P|R|S|F|                                   |
       | Offset| Rsrvd |R|C|S|S|Y|I|            Window                 |
       |       |       |G|K|H|T|N|N|                                   |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |           Checksum            |         Urgent Pointer        |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                    Options                    |    Padding    |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                             data                              |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

               TCP Header Format

   Note that one tick mark represents one bit position.

   Figure 3.

   Source Port:  16 bits

      The source port number.

   Destination Port:  16 bits

      The destination port number.

   Sequence Number:  32 bits

      The sequence number of the first data octet in this segment (except
      when SYN is present). If SYN is present the sequence number is the
      initial sequence number (ISN) and the first data octet is ISN+1.

   Acknowledgment Number:  32 bits

      If the ACK control bit is set this field contains the value of the
      next sequence number the sender of the segment is expecting to
      receive.  Once a connection is established this is always sent.

   Data Offset:  4 bits

      The number of 32 bit words in the TCP Header.  This indicates
      where the data begins.  The TCP header (even one including options)
      is an integral number of 32 bits long.

   Reserved:  6 bits

      Reserved for future use.  Must be zero.

   Control Bits:  6 bits (from left to right):

      URG:  Urgent Pointer field significant

      ACK:  Acknowledgment field significant

      PSH:  Push Function

      RST:  Reset the connection

      SYN:  Synchronize sequence numbers

      FIN:  No more data from sender

   Window:  16 bits

      The number of data octets beginning with the one indicated in the
      acknowledgment field which the sender of this segment is willing
      to accept.

   Checksum:  16 bits

      The checksum field is the 16 bit one's complement of the one's
      complement sum of all 16 bit words in the header and text.  If a
      segment contains an odd number of header and text octets to be
      checksummed, the last octet is padded on the right with zeros to
      form a 16 bit word for checksum purposes.  The pad is not
      transmitted as part of the segment.  While computing the checksum,
      the checksum field itself is replaced with zeros.

      The checksum also covers a 96 bit pseudo header conceptually
      prefixed to the TCP header.  This pseudo header contains the
      Source Address, the Destination Address, the Protocol, and TCP
      length.  This gives the TCP protection against misrouted segments.
      This information is carried in the Internet Protocol and is
      transferred across the TCP/Network interface in the arguments or
      results of calls by the TCP on the IP.

                       +++++++++++++++++++++++++
                       + Source Address          +
                       +++++++++++++++++++++++++
                       + Destination Address     +
                       +++++++++++++++++++++++++
                       + zero  +  PTCL  +TCP Length+
                       +++++++++++++++++++++++++

                  The TCP Pseudo-header

      The TCP Length is the TCP header length plus the data length in
      octets (this is not an explicitly transmitted quantity, but is
      computed), and it does not count the 12 octets of the pseudo
      header.

   Urgent Pointer:  16 bits

      This field communicates the current value of the urgent pointer as
      a positive offset from the sequence number in this segment.  The
      urgent pointer points to the sequence number of the octet
      following the urgent data.  This field is only be interpreted in
      segments with the URG control bit set.

   Options:  variable

      Options may occupy space at the end of the TCP header and are a
      multiple of 8 bits in length.  All options are included in the
      checksum.  An option may begin on any octet boundary.  There are
      two cases for the format of an option:

        Case 1:  A single octet of option-kind.

        Case 2:  An octet of option-kind, an octet of option-length, and
                 the actual option-data octets.

                If there are several options, they occur one after
                another, in no particular order.  The option-length
                counts the two octets of option-kind and option-length
                as well as the option-data octets.

      Note that the list of options may be shorter than the data offset
      field might imply.  The content of the header beyond the End-of-
      Option option must be header padding (i.e., zero).

      A TCP must implement all options.

      Currently defined options include (kind indicated in octal):

      Kind     Length    Meaning
      ----     ------    -------
       0         -       End of option list.
       1         -       No-Operation.
       2         4       Maximum Segment Size.

           Specific Option Definitions

      End of Option List

        +--------+
        |00000000|
        +--------+
        Kind=0

        This option code indicates the end of the option list.  This
        might not coincide with the end of the TCP header according to
        the Data Offset field.  This is used at the end of all options,
        not the end of each option, and need only be used if the end of
        the options would not otherwise coincide with the end of the TCP
        header.

      No-Operation

        +--------+
        |00000001|
        +--------+
        Kind=1

        This option code may be used between options, for example, to
        align the beginning of a subsequent option on a word boundary.
        There is no guarantee that senders will use this option, so
        receivers must be prepared to process options even if they do
        not begin on a word boundary.

      Maximum Segment Size

        +--------+--------+---------+--------+
        |00000010|00000100|   max seg size   |
        +--------+--------+---------+--------+
         Kind=2   Length=4

        Maximum Segment Size Option Data:  16 bits

          If this option is present, then it communicates the maximum
          receive segment size at the TCP which sends this segment.
          This field must only be sent in the initial connection request
          (i.e., in segments with the SYN control bit set).  If this
          option is not used, any segment size is allowed.

   Padding:  variable

      The TCP header padding is used to ensure that the TCP header ends
      and data begins on a 32 bit boundary.  The padding is composed of
      zeros.
*/
public class TCPHeader extends BaseProtocolHeader {
    // <editor-fold defaultstate="collapsed" desc=" Static protocol and description definitions ">
    static final int SIZE = 20;

    /**
     * Each call builds a new, empty header; the fields stay zero until getFromBuffer or the
     * setters fill them.
     */
    public static TCPHeader getHeader() {
        return new TCPHeader();
    }
    // </editor-fold>

    short _sourcePort;
    short _destinationPort;

    int   _sequenceNumber;
    int   _acknowledgmentNumber;

    /**
     * Packs the 4-bit data offset into the top nibble and the six control flags into the low 6
     * bits of one 16-bit word, just as they sit on the wire.
     */
    short _dataOffsetAndFlags;

    short _window;
    short _checksum;
    short _urgentPointer;


    /**
     * The constructor is private, so headers come only from getHeader.
     */
    private TCPHeader() { }

    public ByteBuffer bytes() {
        return null;
    }
    /**
     * Flag names come out in the fixed order URG, ACK, PSH, RST, SYN, FIN, followed by one line
     * per parsed option.
     */
    public String description() {
        String result =
            "TCP " +
            sourcePort() +
            " -> " +
            destinationPort() +
            " [" +
            sequenceNumber() +
            "/" +
            acknowledgmentNumber() +
            "] " +
            (URGFlag() ? "URG " : "") +
            (ACKFlag() ? "ACK " : "") +
            (PSHFlag() ? "PSH " : "") +
            (RSTFlag() ? "RST " : "") +
            (SYNFlag() ? "SYN " : "") +
            (FINFlag() ? "FIN " : "") +
            optionsDescription();

        return result;
    }

    /**
     * Options of kind 2 and 3 print their whole data as one number. Kind 8 prints two 4-byte
     * numbers, taken from offsets 0 and 4 of its data.
     */
    private String optionsDescription() {
        String result = "";

        for (int cnt = 0; cnt < _optionsCount; cnt++) {
            switch(_options[cnt]._type) {
                case 0:
                    result += "END\n";
                    break;
                case 1:
                    result += "NOP\n";
                    break;
                case 2:
                    // Only the option data is converted, so an MSS option carrying the bytes 0x05
                    // 0xB4 prints "MSS 1460".
                    result += "MSS " + bytes2number(_options[cnt]._bytes) + "\n";
                    break;
                case 3:
                    result += "WSOPT " + bytes2number(_options[cnt]._bytes) + "\n";
                    break;
                case 4:
                    result += "SACK permitted\n";
                    break;
                case 5:
                    result += "SACK block\n";
                    break;
                case 8:
                    result += "TSOPT " + bytes2number(_options[cnt]._bytes, 0, 4) + " " + bytes2number(_options[cnt]._bytes, 4, 4) + "\n";
                    break;
                default:
                    result += "Option : " + _options[cnt]._type + "\n";
                    break;
            }
        }
        return result;
    }


    /**
     * Reads the fixed 20 bytes first, because the data offset in the fourth word is needed to know
     * where the options end. A buffer shorter than 20 bytes throws BufferUnderflowException.
     */
    public void getFromBuffer(ByteBuffer buffer) throws BufferUnderflowException {
        int headerBegin = buffer.position();

        _sourcePort = buffer.getShort();
        _destinationPort = buffer.getShort();

        _sequenceNumber = buffer.getInt();
        _acknowledgmentNumber = buffer.getInt();

        _dataOffsetAndFlags = buffer.getShort();

        _window = buffer.getShort();
        _checksum = buffer.getShort();
        _urgentPointer = buffer.getShort();

        // The offset counts 32-bit words, so an offset of 8 puts the data 32 bytes after
        // headerBegin, which leaves 12 bytes of options.
        int dataBegin = headerBegin + dataOffset() * 4;
        
        getOptions(buffer, dataBegin);
    }
    /**
     * Writes the fields exactly as stored. The data offset is not recomputed here, so callers that
     * changed the options should call size() or setDataOffset() first.
     */
    public void putToBuffer(ByteBuffer buffer) {
        buffer.putShort(_sourcePort);
        buffer.putShort(_destinationPort);

        buffer.putInt(_sequenceNumber);
        buffer.putInt(_acknowledgmentNumber);

        buffer.putShort(_dataOffsetAndFlags);

        buffer.putShort(_window);
        buffer.putShort(_checksum);
        buffer.putShort(_urgentPointer);

        putOptions(buffer);
    }
    /**
     * This also rewrites the data offset from the current options, so it changes state.
     * Afterwards, the returned size and the offset written by putToBuffer agree.
     */
    public int size() {
        setDataOffset();
        
        int result = dataOffset() * 4;

        return result;
    }

    public int sourcePort() {
        // The mask returns the unsigned value, so port 65535, stored as the short -1, reads back
        // as 65535.
        return _sourcePort & 0xFFFF;
    }
    public void setSourcePort(int value) {
        // The cast keeps only the low 16 bits, so 65536 is stored as 0.
        _sourcePort = (short) value;
    }
    public int destinationPort() {
        return _destinationPort & 0xFFFF;
    }
    public void setDestinationPort(int value) {
        _destinationPort = (short) value;
    }
    /**
     * Widening to long with a mask keeps sequence numbers above 2^31 positive. For example,
     * 0x80000000 reads as 2147483648.
     */
    public long sequenceNumber() {
        return _sequenceNumber & 0xFFFFFFFFL;
    }
    public void setSequenceNumber(long value) {
        _sequenceNumber = (int) value;
    }
    public long acknowledgmentNumber() {
        return _acknowledgmentNumber & 0xFFFFFFFFL;
    }
    public void setAcknowledgmentNumber(long value) {
        _acknowledgmentNumber = (int) value;
    }
    public int dataOffset() {
        // The mask removes sign extension, because the top nibble shares the short's sign bit. An
        // offset of 8 is stored as a negative short.
        int result = (_dataOffsetAndFlags >> 12) & 0xF;

        return result;
    }
    public void setDataOffset() {
        setDataOffset(0);
    }
    /**
     * A value of 0 means "compute from SIZE plus optionsSize()". The division truncates, so the
     * options need to be padded to a multiple of 4 bytes, or the offset comes out too short.
     */
    public void setDataOffset(int value) {
        if (value == 0) {
            // recalculate
            value = (SIZE + optionsSize()) / 4;
        }
            
        // Only the top nibble is replaced, so the flags set earlier survive. A value above 15
        // overflows the 16-bit field.
        _dataOffsetAndFlags = (short) ((value << 12) | (_dataOffsetAndFlags & ~0xF000));
    }

    public boolean URGFlag() {
        // The flag masks follow the RFC order: URG 0x20, ACK 0x10, PSH 0x08, RST 0x04, SYN 0x02,
        // FIN 0x01.
        if ((_dataOffsetAndFlags & 0x0020) != 0) {
            return true;
        }

        return false;
    }
    public void setURGFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0020;
        }
        else {
            _dataOffsetAndFlags &= ~0x0020;
        }
    }
    public boolean ACKFlag() {
        if ((_dataOffsetAndFlags & 0x0010) != 0) {
            return true;
        }

        return false;
    }
    public void setACKFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0010;
        }
        else {
            _dataOffsetAndFlags &= ~0x0010;
        }
    }
    public boolean PSHFlag() {
        if ((_dataOffsetAndFlags & 0x0008) != 0) {
            return true;
        }

        return false;
    }
    public void setPSHFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0008;
        }
        else {
            _dataOffsetAndFlags &= ~0x0008;
        }
    }
    public boolean RSTFlag() {
        if ((_dataOffsetAndFlags & 0x0004) != 0) {
            return true;
        }

        return false;
    }
    public void setRSTFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0004;
        }
        else {
            _dataOffsetAndFlags &= ~0x0004;
        }
    }
    public boolean SYNFlag() {
        if ((_dataOffsetAndFlags & 0x0002) != 0) {
            return true;
        }

        return false;
    }
    public void setSYNFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0002;
        }
        else {
            _dataOffsetAndFlags &= ~0x0002;
        }
    }
    public boolean FINFlag() {
        if ((_dataOffsetAndFlags & 0x0001) != 0) {
            return true;
        }

        return false;
    }
    public void setFINFlag(boolean value) {
        if (value) {
            _dataOffsetAndFlags |= 0x0001;
        }
        else {
            _dataOffsetAndFlags &= ~0x0001;
        }
    }

    public int window() {
        return _window & 0xFFFF;
    }
    public void setWindow(int value) {
        _window = (short) value;
    }

    public int checksum() {
        return _checksum & 0xFFFF;
    }
    public void setChecksum(int value) {
        // Callers may pass a sum that is wider than 16 bits; only the low 16 bits are kept.
        _checksum = (short) (value & 0x0000FFFF);
    }
    public int urgentPointer() {
        return _urgentPointer & 0xFFFF;
    }
    public void setUrgentPointer(int value) {
        _urgentPointer = (short) value;
    }
    
    /**
     * A reply starts as a copy of this header. All flags are cleared and the window is opened to
     * the maximum. The offset is recomputed from the copied options, and the ports are swapped.
     * Sequence and acknowledgment numbers are copied unchanged.
     */
    public TCPHeader reply() {
        TCPHeader result = (TCPHeader) clone();
        // Zeroing the whole word also clears the offset, which is why setDataOffset follows.
        result._dataOffsetAndFlags = 0;
        result.setWindow(0xFFFF);
        
        result.setDataOffset();
        
        // The ports are read from this header, not from result, so the swap does not overwrite a
        // port before it is read.
        result.setSourcePort(destinationPort());
        result.setDestinationPort(sourcePort());
        return result;
    }
}
