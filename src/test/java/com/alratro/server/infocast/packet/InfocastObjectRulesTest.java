/*
 * Unit tests that drive InfocastObject and InfocastPacket inside the test JVM, reading each
 * produced datagram back through the parsing constructor. The first checks that each round of a
 * random-access file gets its own checksum and signature. The second checks that a 64-byte dynamic
 * header survives create and parse. The third checks local time on the day of a daylight-time
 * switch. The last checks the rules for a blob's type extension.
 */
package com.alratro.server.infocast.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alratro.server.infocast.channel.InfocastChannel;
import com.alratro.server.util.CRC16;

import java.io.File;
import java.net.DatagramPacket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InfocastObjectRulesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static InfocastPacket read(DatagramPacket datagram) throws Exception
  {
    return new InfocastPacket(datagram.getData(), datagram.getLength());
  }

  @Test
  public void theRandomAccessFileGivesEachPassItsOwnChecksumAndSignature() throws Throwable
  {
    // 250 bytes at 100 per packet give a round of 3 packets holding 100, 100 and 50 bytes.
    byte[] bytes = new byte[250];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)(i * 13);
    File file = folder.newFile();
    Files.write(file.toPath(), bytes);
    InfocastObject obj = new InfocastObject();
    obj.setName("random");
    obj.setSourceType("com.alratro.server.infocast.packet.InfocastRandomAccessFilePacket");
    obj.setSourceName(file.getPath());
    obj.setPrecoding("CRC16");
    InfocastChannel channel = new InfocastChannel();
    channel.payloadSize = 100;
    channel.setSignatureType("sha1");
    InfocastPacketFactory factory = obj.getPacketFactory(obj, channel);
    CRC16 crc = new CRC16();
    crc.update(bytes);
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
    // Both passes expect the same CRC16 and SHA1, so nothing from the first round may carry into
    // the second.
    for (int pass = 0; pass < 2; pass++)
    {
      assertEquals(0, read(factory.getPacket()).dynamicHeaderType);
      read(factory.getPacket());
      InfocastPacket last = read(factory.getPacket());
      assertEquals(3, last.packetNumber);
      assertArrayEquals(new byte[] {(byte)(crc.getValue() >> 8), (byte)crc.getValue()}, last.precoding);
      // 20 SHA1 bytes take two 16-byte units of the dynamic header, signature 2, hash 1
      assertEquals(2 << 13 | 2 << 7 | 1 << 4, last.dynamicHeaderType);
      // The 20 digest bytes are followed by zeros up to 32 bytes, the size of two 16-byte units.
      assertArrayEquals(Arrays.copyOf(sha1, 32), last.dynamicHeader);
    }
  }

  @Test
  public void aPacketWithADynamicHeaderOf64BytesReadsBack() throws Exception
  {
    InfocastPacket packet = new InfocastPacket();
    byte[] signature = new byte[64];
    for (int i = 0; i < signature.length; i++)
      signature[i] = (byte)i;
    packet.setSignature(signature, 1, 1);
    packet.payload = new byte[] {1};
    packet.payloadLength = 1;
    // A 64-byte header fills four 16-byte units, and it must read back unchanged after create and
    // parsing.
    assertArrayEquals(signature, new InfocastPacket(packet.create(), packet.length()).dynamicHeader);
  }

  @Test
  public void theLocalTimeTakesTheOffsetInForceOnTheDayOfASwitch() throws Throwable
  {
    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    Calendar end = (Calendar)today.clone();
    // The daylight period ends two days later, so the whole of today falls within it.
    end.add(Calendar.DAY_OF_MONTH, 2);
    // daylight time, an hour ahead of UTC, began today at 00:00:01
    TimeZone zone = new SimpleTimeZone(0, "switch", today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 1000,
        end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 0);
    TimeZone saved = TimeZone.getDefault();
    // The default zone is shared by the whole JVM, so the finally block restores it for the other
    // tests.
    TimeZone.setDefault(zone);
    try
    {
      InfocastObject obj = new InfocastObject();
      obj.setType("time");
      obj.setName("time");
      obj.setSourceType("time");
      InfocastPacket packet = read(obj.getPacketFactory(obj, new InfocastChannel()).getPacket());
      long now = System.currentTimeMillis();
      // The expected value uses the offset in force now, 3600000 ms during daylight time, not the
      // zone's raw offset of 0.
      assertEquals((now + zone.getOffset(now)) / 1000, Long.parseLong(new String(packet.payload)), 2);
    }
    finally
    {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  public void aBlobNeedsASourceNameExtensionThatIsAType() throws Exception
  {
    InfocastObject obj = new InfocastObject();
    obj.setType("blob");
    // A URL source works as well: the extension bootcastfile comes from the last path segment, and
    // the dots in the host are ignored.
    obj.setSourceName("http://127.0.0.1:8000/boot.bootcastfile");
    assertEquals(InfocastPacket.TYPE_BOOTCAST_FILE, obj.getType());
    // The cases are: txt, which is no known type; a last segment with no dot even though the host
    // has dots; and blob itself.
    String[][] refused = {
        {"notes.txt", "Unknown Infocast type \"txt\""},
        {"http://www.host/updates", "no type extension"},
        {"again.blob", "can't have the type blob"}};
    for (String[] sourceName : refused)
    {
      obj = new InfocastObject();
      obj.setType("blob");
      try
      {
        obj.setSourceName(sourceName[0]);
        fail(sourceName[0]);
      }
      catch (Exception e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains(sourceName[1]));
      }
    }
  }
}
