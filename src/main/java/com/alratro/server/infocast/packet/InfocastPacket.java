/*
 * Holds one infocast packet and converts it to and from its wire form using big-endian Data
 * streams. The wire form starts with a 44-byte fixed header: type, precoding type, packet number,
 * total packets, a 30-byte NUL-padded name and the dynamic header type. Then come the dynamic
 * header, the payload and a precoding trailer. The dynamic header's length is encoded in
 * dynamicHeaderType. The trailer's length depends on precodingType and on whether this is the last
 * packet. So create, length and the parsing constructor all get their sizes from
 * dynamicHeaderLength and precodingLength.
 */
package com.alratro.server.infocast.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * InfocastPacket
 * <p>
 * Container class for infocast packets.
 */
public class InfocastPacket
{

  public int type = TYPE_GENERIC;
  public String name = "";
  public int packetNumber = 1;
  public int totalPackets = 1;
  public int precodingType = 1;
  public int dynamicHeaderType = 0;
  public byte[] dynamicHeader = new byte[0];
  public byte[] payload = new byte[0];
  public int payloadLength = 0;
  public byte[] precoding = new byte[0];

  public static final int TYPE_INFOCASTINFO = 0;
  public static final int TYPE_GENERIC = 1;
  public static final int TYPE_BOOTCAST_INFO = 2;
  public static final int TYPE_BOOTCAST_FILE = 3;
  public static final int TYPE_SOFTWARE_CONTROL = 4;
  public static final int TYPE_SOFTWARE = 5;
  public static final int TYPE_TIME = 6;
  public static final int TYPE_UTC_TIME = 7;
  public static final int TYPE_BLOB = 8;
  public static final int TYPE_MAX = 9;

  /**
   * 2 + 2 + 4 + 4 bytes, plus the 30-byte name, plus 2 bytes of dynamic header type, gives 44.
   */
  private static final int HEADER_SIZE = 44;
  private static final int FILENAME_SIZE = 30;

  public static String typeToString(final int type)
  {

    switch (type)
    {
      case TYPE_INFOCASTINFO:
        return "infocastinfo";
      case TYPE_GENERIC:
        return "generic";
      case TYPE_BOOTCAST_INFO:
        return "bootcast-info";
      case TYPE_BOOTCAST_FILE:
        return "bootcast-file";
      case TYPE_SOFTWARE_CONTROL:
        return "software-control";
      case TYPE_SOFTWARE:
        return "software";
      case TYPE_TIME:
        return "time";
      case TYPE_UTC_TIME:
        return "utctime";
      case TYPE_BLOB:
        return "blob";
      default:
        return "UNKNOWN TYPE " + type;
    }
  }


  public
  byte[] create()
      throws Exception
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(baos);

    //header
    output.writeShort(type);
    output.writeShort(precodingType);
    output.writeInt(packetNumber);
    // The number is checked after it is written, but the exception discards the stream, so no
    // partial array is returned.
    if (packetNumber > totalPackets)
      throw new Exception("Packet number larger than total packet number");
    output.writeInt(totalPackets);
    if (name.length() > FILENAME_SIZE - 1)
      throw new Exception("Object name too long");
    // writeBytes keeps only the low byte of each char. The loop then writes 30 minus the length in
    // zeros, at least one because the name is at most 29 chars, which gives the terminator the
    // parsing constructor requires. For example, "abc" is followed by 27 zeros.
    output.writeBytes(name);
    for (int i = 0; i < FILENAME_SIZE - name.length(); ++i)
      output.writeByte(0);
    output.writeShort(dynamicHeaderType);
    if (dynamicHeader.length < dynamicHeaderLength())
      throw new Exception("Dynamic header too short");
    output.write(dynamicHeader, 0, dynamicHeaderLength());

    //payload
    output.write(payload, 0, payloadLength);

    //precoding
    output.write(precoding, 0, precodingLength());

    return baos.toByteArray();
  }

  /**
   * Example: dynamicHeaderType 0x4000 has 2 in its top three bits, so the header is 32 bytes.
   * Three bits allow at most 7 units, which is 112 bytes.
   */
  public
  int dynamicHeaderLength()
  {
    // the bits above bit 13 hold the header length in 16-byte units
    return (dynamicHeaderType >> 13) << 4;
  }

  public
  void setSignature(final byte[] data, final int signatureId, final int hashId)
  {
    // Rounds the data length up to a multiple of 16. For 20 bytes, n = 16 + 16 = 32, and the 12
    // extra bytes stay zero.
    int n = (data.length >> 4) << 4;
    if (data.length % 16 != 0)
      n += 16;
    dynamicHeader = new byte[n];
    System.arraycopy(data, 0, dynamicHeader, 0, data.length);
    // The fields fit in 16 bits only when signatureId is below 64, hashId is below 8 and the data
    // is at most 112 bytes.
    dynamicHeaderType = (n >> 4) << 13 | signatureId << 7 | hashId << 4;
  }

  public
  void enableOisPrecoding()
  {
    // Unlike InfocastObject.enableOisPrecoding, only code 1 is changed here.
    if (precodingType == 1)
      precodingType = 0;
  }

  public
  void setPrecoding(final byte[] bytes, final int type)
  {
    precodingType = type;
    precoding = bytes;
  }

  public
  int precodingLength()
  {
    // Code 16384 carries its trailer on every packet, and the other codes only on the last. So
    // packet 2 of 3 with code 4 gets 0 bytes and packet 3 of 3 gets 4. An unknown code gives 0.
    if (  (precodingType != 16384) &&
          (packetNumber != totalPackets))
      return 0;

    // add sections
    switch (precodingType)
    {
      case 0:
      case 1:
        return 0;
      case 2:
        return 2;
      case 3:
        return 20;
      case 4:
      case 16384:
        return 4;
    }
    return 0;
  }

  public int length()
  {
    // Equals the size of the array create returns, for example 44 + 32 + 100 + 4 = 180.
    return HEADER_SIZE + dynamicHeaderLength() + payloadLength + precodingLength();
  }

  public InfocastPacket()
  {
  }

  /**
   * length is the number of valid bytes in the buffer. readFully throws EOFException when the
   * buffer holds fewer bytes than the fields call for.
   */
  public InfocastPacket(final byte[] bytes, final int length)
      throws Exception
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    DataInputStream input = new DataInputStream(bis);

    //Header
    type = input.readUnsignedShort();
    // readUnsignedShort never yields a negative value, so this upper bound is the only range check
    // on the type.
    if (type >= TYPE_MAX)
      throw new Exception("Unknown type");
    precodingType = input.readUnsignedShort();
    packetNumber = input.readInt();
    totalPackets = input.readInt();
    if (packetNumber > totalPackets)
      throw new Exception("Packet number greater than total packet number");
    byte[] nameBytes = new byte[FILENAME_SIZE];
    input.readFully(nameBytes);
    int i = 0;
    boolean terminated = false;
    for (i = 0; i < FILENAME_SIZE; ++i)
    {
      if (nameBytes[i] == 0)
      {
        terminated = true;
        break;
      }
    }
    // A name that fills all 30 bytes with no zero is rejected, which matches create, since it
    // always writes at least one zero. The name is decoded with the platform default charset.
    if (!terminated)
      throw new Exception("Filename is not terminated");
    name = new String(nameBytes, 0, i);
    dynamicHeaderType = input.readUnsignedShort();

    //Dynamic header
    dynamicHeader = new byte[dynamicHeaderLength()];
    input.readFully(dynamicHeader);

    //Payload
    payloadLength = length - HEADER_SIZE - dynamicHeader.length - precodingLength();
    // precodingLength depends on packetNumber and totalPackets, which are read before this point.
    // Example: length 100, no dynamic header, and the last packet with CRC16 gives 100 - 44 - 0 -
    // 2 = 54 bytes. An empty payload is rejected as truncated.
    if (payloadLength <= 0)
      throw new Exception("Truncated packet");
    payload = new byte[payloadLength];
    input.readFully(payload);

    //precoding
    precoding = new byte[precodingLength()];
    input.readFully(precoding);
  }

  public
  String toString()
  {
    // A two-byte trailer prints as its big-endian 16-bit value in hex without leading zeros, so
    // bytes 0x12 0x34 print as 1234. Any other trailer size prints as a byte count.
    return "Type: " + type + " (" + typeToString(type) + ")\n" +
        "Precoding type: " + precodingType + "\n" +
        "Packet number: " + packetNumber + "\n" +
        "Total packets: " + totalPackets + "\n" +
        "Name: " + name + "\n" +
        "Dynamic header type: " + dynamicHeaderType + "\n" +
        "Dynamic header: " + dynamicHeader.length + " bytes\n" +
        "Payload: " + payloadLength + " bytes\n" +
        "Precoding: " + (precoding.length == 2 ? Integer.toHexString(((precoding[0] & 0xFF) << 8) | (precoding[1] & 0xFF)) : (precoding.length + " bytes"));
  }
}
