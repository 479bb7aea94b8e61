package com.alratro.server.infocast.channel;

import com.alratro.server.infocast.packet.InfocastPacket;
import com.alratro.server.util.CRC16;

import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * InfocastCrypto
 * <p>
 * The precoding checksum and the signature digest over an object's data.
 */
public class InfocastCrypto
{
  private int precoding = 1;
  private Checksum checksum = null;
  private MessageDigest digest = null;
  private int signature = 0;

  /**
   * @param type int InfocastObject's precoding: 0 and 1 none, 2 CRC16, 4 CRC32, 16384 OIS (CRC32)
   */
  public void initPrecoding(int type)
  {
    precoding = type;
    if (2 == type)
      checksum = new CRC16();
    else if ((4 == type) || (16384 == type))
      checksum = new CRC32();
    else
      checksum = null;
  }

  public int getPrecoding()
  {return precoding;}

  public void initSignature(String type) throws Exception
  {
    if (type.equalsIgnoreCase("MD5"))
    {
      digest = MessageDigest.getInstance("MD5");
      signature = 1;
    }
    else if (type.equalsIgnoreCase("SHA1"))
    {
      digest = MessageDigest.getInstance("SHA-1");
      signature = 2;
    }
    else
      throw new Exception("Unknown signature type \"" + type + "\"");
  }

  /**
   * @return int the signature id of the dynamic header: 1 for MD5, 2 for SHA1
   */
  public int getSignature()
  {return signature;}

  public void updatePrecoding(byte[] data, int length)
  {
    if (null != checksum)
      checksum.update(data, 0, length);
  }

  public void updateSign(byte[] data, int length)
  {
    if (null != digest)
      digest.update(data, 0, length);
  }

  public void update(byte[] data, int length)
  {
    updatePrecoding(data, length);
    updateSign(data, length);
  }

  /**
   * The checksum big-endian, in as many bytes as the packet carries for this precoding. A CRC16 or
   * CRC32 then starts afresh; the OIS checksum of the whole object stays.
   */
  public byte[] precode()
  {
    InfocastPacket last = new InfocastPacket();
    last.precodingType = precoding;
    byte[] bytes = new byte[last.precodingLength()];
    long value = (null == checksum) ? 0 : checksum.getValue();
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)(value >> (8 * (bytes.length - 1 - i)));
    if ((null != checksum) && (16384 != precoding))
      checksum.reset();
    return bytes;
  }

  /**
   * @return byte[] the digest of all bytes given since the last sign()
   */
  public byte[] sign()
  {return digest.digest();}
}
