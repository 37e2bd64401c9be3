/*
 * Reads, holds and writes an IPv4 header as fixed-width fields, moving them through a ByteBuffer
 * in wire order; option bytes past the 20 fixed bytes go through getOptions and putOptions.
 * Accessors mask the signed byte and short fields back to unsigned values and split the packed
 * fields: version and IHL, the type of service bits, and flags with fragment offset. Instances
 * come only from getHeader() and start as version 4, IHL 5 and TTL 255. reply() swaps the
 * addresses on a clone. setIHL() with no argument derives the length from optionsSize(), so
 * options must be in place before it is called.
 */
package com.sollanor.bitsToGo.protocol;

import com.sollanor.bitsToGo.protocol.spi.ProtocolHeader;

import java.nio.ByteBuffer;

public class IPHeader extends BaseProtocolHeader {
    /**
     * Private, so every instance is created through getHeader() and starts with the field defaults
     * below.
     */
    private IPHeader() {}

    public static IPHeader getHeader() {
	return new IPHeader();
    }

    public void getFromBuffer(ByteBuffer buffer) {
	// The start position is kept because IHL counts 32-bit words from the start of the header; for
	// example, IHL 6 at position 14 puts the options' end at 14 + 24 = 38, leaving 4 option bytes
	// after the 20 fixed ones.
	int headerBegin = buffer.position();
	_versionAndIHL = buffer.get();
	_typeOfService = buffer.get();
	_totalLength = buffer.getShort();
	_identification = buffer.getShort();
	_flagsAndFragmentOffset = buffer.getShort();
	_timeToLive = buffer.get();
	_protocol = buffer.get();
	_headerChecksum = buffer.getShort();
	_sourceIPAddress = buffer.getInt();
	_destinationIPAddress = buffer.getInt();

	// IHL 5 is exactly the 20 fixed bytes, so any value up to 5 reads no options.
	if (ihl() > 5) 
	    getOptions(buffer, headerBegin + ihl() * 4);
    }

    public void putToBuffer(ByteBuffer buffer) {
	buffer.put(_versionAndIHL);
	buffer.put(_typeOfService);
	buffer.putShort(_totalLength);
	buffer.putShort(_identification);
	buffer.putShort(_flagsAndFragmentOffset);
	buffer.put(_timeToLive);
	buffer.put(_protocol);
	buffer.putShort(_headerChecksum);
	buffer.putInt(_sourceIPAddress);
	buffer.putInt(_destinationIPAddress);

	// The stored _headerChecksum is written unchanged; nothing here recomputes it.
	putOptions(buffer);
    }

    public int size() {
	// Size follows the IHL field, not the option bytes actually held; for example, IHL 5 gives 20
	// even if options were added without calling setIHL.
	return ihl() * 4;
    }

    public String description() {
	// The payload figure is the total length minus the header size; for example, total 60 with IHL
	// 5 prints "h: 20 + p: 40".
	String result = new StringBuilder("IP : ").
	    append(sourceIPAddressDescription()).
	    append(" -> ").
	    append(destinationIPAddressDescription()).
	    append(" [ h: ").
	    append(size()).
	    append(" + p: ").
	    append(totalLength() - size()).
	    append(" ] ").
	    append(optionsDescription()).
	    toString();

	return result;
    }

    private String optionsDescription() {
	String result = "";
	
	result = new StringBuilder(result).append(" id: ").append(identification()).toString();

	return result;
    }

    /**
     * 0x45 packs version 4 in the high nibble and IHL 5 (20 bytes) in the low nibble.
     */
    byte  _versionAndIHL = 0x45;
    byte  _typeOfService = 0;
    short _totalLength = 0;
    short _identification = 0;
    short _flagsAndFragmentOffset = 0;
    /**
     * The cast stores 255 as byte -1, which timeToLive() masks back to 255.
     */
    byte  _timeToLive = (byte)255;
    byte  _protocol = 0;
    short _headerChecksum = 0;
    int   _sourceIPAddress = 0;
    int   _destinationIPAddress = 0;

    public int version() {
	// The byte is sign-extended before the shift, so the mask is needed; for example, 0xF5 shifts
	// to all ones and the mask keeps 0xF.
	return (_versionAndIHL >> 4) & 0xf;
    }

    public int ihl() {
	return (_versionAndIHL) & 0xf;
    }

    public void setIHL() {
	setIHL(0);
    }

    public void setIHL(int v) {
	if (v == 0) {
	    // Zero means derive the length: a 4-byte option gives (20 + 4) / 4 = 6. Integer division
	    // drops any remainder, so the option length must be a multiple of 4 to be fully counted.
	    v = (20 + optionsSize()) / 4;	
	} 	  
	// The version nibble is kept, and v is cut to 4 bits, so a value of 16 or more wraps around.
	_versionAndIHL = (byte) ((version() << 4) |(v & 0xf));
    }

    public byte typeOfService() {
	return _typeOfService;
    }

    public int typeOfServicePrecedence() {
	// Precedence is the top three bits; the mask removes the sign bits that the shift copies in
	// from a negative byte.
	return (_typeOfService >> 5) & 0x7;
    }

    public boolean typeOfServiceLowDelay() {
	// Masks 0x10, 0x8 and 0x4 are the D, T and R bits of the diagram below, whose bit 0 is the
	// most significant bit.
	if ((_typeOfService & 0x10) != 0)
	    return true;
	else
	    return false;
    }

    public boolean typeOfServiceHighThroughput() {
	if ((_typeOfService & 0x8) != 0)
	    return true;
	else
	    return false;
    }

    public boolean typeOfServiceHighRelibility() {
	if ((_typeOfService & 0x4) != 0)
	    return true;
	else
	    return false;
    }

    /*
    0      1     2     3     4     5     6     7
    +-----+-----+-----+-----+-----+-----+-----+-----+
    |                 |     |     |     |     |     |
    |   PRECEDENCE    |  D  |  T  |  R  |  0  |  0  |
    |                 |     |     |     |     |     |
    +-----+-----+-----+-----+-----+-----+-----+-----+

    Bits 0-2:  Precedence.
    111 - Network Control
    110 - Internetwork Control
    101 - CRITIC/ECP
    100 - Flash Override
    011 - Flash
    010 - Immediate
    001 - Priority
    000 - Routine

    Bit 3:  0 = Normal Delay,      1 = Low Delay.
    Bit 4:  0 = Normal Throughput, 1 = High Throughput.
    Bit 5:  0 = Normal Relibility, 1 = High Relibility.
    */    

    public String typeOfServiceDescription() {
	String result = "";

	switch (typeOfServicePrecedence()) {
	case 0 : result = " "; break;
	case 1 : result = "Priority "; break;
	case 2 : result = "Immediate "; break;
	case 3 : result = "Flash "; break;
	case 4 : result = "Flash Override "; break;
	case 5 : result = "CRITIC/ECP "; break;
	case 6 : result = "Internetwork Control "; break;
	case 7 : result = "Network Control "; break;
	default: result = "? "; break;
	}

	// A clear flag adds a single space, so the text keeps the same number of slots whichever flags
	// are set.
	result = new StringBuilder(result).
	    append(typeOfServiceLowDelay()       ? "Low Delay " : " ")
	    .toString();
	
	result = new StringBuilder(result).
	    append(typeOfServiceHighThroughput() ? "High Throughput " : " ")
	    .toString();
	
	result = new StringBuilder(result).
	    append(typeOfServiceHighRelibility() ? "High Relibility " : " ")
	    .toString();
	
	return result;
    }

    public int totalLength() {
	// The mask turns the signed short back into 0..65535; for example, a stored -1 reads as 65535.
	return _totalLength & 0xffff;
    }

    public void setTotalLength(int v) {
	// Only the low 16 bits are kept.
	_totalLength = (short) v;
    }

    public int identification() {
	return _identification & 0xffff;
    }

    public void setIdentification(int v) {
	// Zero cannot be stored as such: it draws the next value from the counter shared by all
	// headers.
	if (v == 0)
	    v = nextNumber();

	_identification = (short)(v &0xffff);
    }

    /*
      Flags occupy three bits in position 0, 1 and 2. Bit 0 is loc(0). LSB(0).
      
      0   1   2
      +---+---+---+
      |   | D | M |
      | 0 |   |   |
      +---+---+---+

      loc(1) D          0 = May Fragment,    1 = Don't Fragment
                    LSB(1)
      loc(2) M          0 = Last Fragment,   1 = More Fragments
                    LSB(2)
      
    */
    public int flags() {
	// Flags are the top 3 bits of the 16-bit field; for example, 0x4000 shifts to 2, which is
	// Don't Fragment.
	return (_flagsAndFragmentOffset >> 13) & 0x7;
    }

    public boolean flagsDontFragment() {
	if ((flags() & 0x2) != 0)
	    return true;
	else
	    return false;
    }

    public boolean flagsMoreFragments() {
	if ((flags() & 0x1) != 0)
	    return true;
	else
	    return false;
    }

    public String flagsDescription() {
	String result = "";
	
	result = new StringBuilder(result).
	    append(flagsDontFragment() ? "Don't Fragment " : " ")
	    .toString();

	result = new StringBuilder(result).
	    append(flagsMoreFragments() ? "More Fragments " : " ")
	    .toString();
	
	return result;
    }

    public int fragmentOffset() {
	// The low 13 bits are the offset, which IPv4 counts in 8-byte units.
	return _flagsAndFragmentOffset & 0x1fff;
    }

    public int timeToLive() {
	return (_timeToLive & 0xff);
    }

    public int protocol() {
	// The byte is returned sign-extended, so a protocol number above 127 comes back negative; the
	// same holds for the checksum.
	return _protocol;
    }

    public int headerChecksum() {
	return _headerChecksum;
    }

    public void setHeaderChecksum(int v) {
	_headerChecksum = (short)(v & 0xffff);
    }

    public int sourceIPAddress() {
	return _sourceIPAddress;
    }

    public String sourceIPAddressDescription() {
	return ipAddressDescription(_sourceIPAddress);
    }

    public int destinationIPAddress() {
	return _destinationIPAddress;
    }

    public String destinationIPAddressDescription() {
	return ipAddressDescription(_destinationIPAddress);
    }    

    public ProtocolHeader reply() {
	// Only the addresses are swapped; identification, TTL and checksum are kept from the original.
	IPHeader result = (IPHeader) clone();
	
	result._destinationIPAddress = _sourceIPAddress;
	result._sourceIPAddress = _destinationIPAddress;	

	return result;
    }

    public Object clone() {
	IPHeader result = (IPHeader) super.clone();

	return result;
    }

    /**
     * The counter is pre-incremented, so the first value handed out is 1; being a short, it goes
     * negative after 32767, and setIdentification masks it back to 16 bits.
     */
    private static short _nextSequenceNumber = 0;
    protected synchronized short nextNumber() {
	_nextSequenceNumber++;

	return _nextSequenceNumber;
    }
}
