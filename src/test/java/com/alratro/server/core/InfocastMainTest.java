/*
 * Runs the server the way its users do, in a child JVM that uses the test's class path, and checks
 * what it sends to UDP sockets on loopback. start wraps XML fragments from the channel and object
 * helpers into a config file. Each process writes its merged stdout and stderr to a temp file,
 * which output polls. round collects one complete numbered round of an object, and payloads joins
 * the payloads in that round. After each test every child process is killed and every socket is
 * closed. The tests cover the example config, exit status 1 on errors, bit-rate pacing, every
 * source type, delays, long names, precoding, signatures, blobs, failover and the -v and -d
 * output.
 */
package com.alratro.server.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alratro.server.infocast.packet.InfocastPacket;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as its users do, in a JVM of its own, and receives what it sends on 127.0.0.1.
 */
public class InfocastMainTest
{
  /**
   * Exactly 40 characters long. The tests expect an object with this name to go out under
   * shortName(), with longNameHeader() in front of its data.
   */
  private static final String LONG_NAME = "an-object-name-of-forty-characters-.....";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Each started process maps to its output file; stop uses the keys to kill the processes, and
   * output reads the files.
   */
  private Map<Process, File> outputs = new HashMap<>();
  private List<DatagramSocket> sockets = new ArrayList<>();

  @After
  public void stop()
  {
    // Servers never exit by themselves, so each one is killed here; otherwise it would keep
    // sending into the next test and holding its ports.
    outputs.keySet().forEach(Process::destroyForcibly);
    sockets.forEach(DatagramSocket::close);
  }

  private Process start(String config, String... options) throws Exception
  {
    File file = folder.newFile();
    // The DOCTYPE points at etc/infocast.dtd through a file URI resolved against the working
    // directory, so the tests expect to run from the project root.
    Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<!DOCTYPE infocast SYSTEM \""
        + new File("etc/infocast.dtd").toURI() + "\">\n<infocast>" + config + "</infocast>");
    // Options go before the config path, as in the usage line.
    List<String> args = new ArrayList<>(Arrays.asList(options));
    args.add(file.getPath());
    return run(args.toArray(new String[0]));
  }

  private Process run(String... args) throws Exception
  {
    // The child uses the test JVM's own java binary and class path and names the main class
    // directly, so no jar has to be built.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), InfocastMain.class.getName()));
    command.addAll(Arrays.asList(args));
    File output = folder.newFile();
    // Error messages and the usage line go to stderr; merging the streams puts them in the same
    // file as the normal prints.
    Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    outputs.put(server, output);
    return server;
  }

  /** The server's output, once it holds the given text or five seconds have passed. */
  private String output(Process server, String text) throws Exception
  {
    String output = "";
    // Polls every 100 ms up to 50 times, about 5 s in all; waitFor returns early once the process
    // has ended. The text may still be missing at the end, so callers assert on the result.
    for (int i = 0; i < 50 && !output.contains(text); i++)
    {
      server.waitFor(100, TimeUnit.MILLISECONDS);
      output = Files.readString(outputs.get(server).toPath());
    }
    return output;
  }

  private DatagramSocket receiver() throws Exception
  {
    // Port 0 picks a free port, and the 5 s timeout makes a missing datagram fail the test with an
    // exception instead of hanging.
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    socket.setSoTimeout(5000);
    sockets.add(socket);
    return socket;
  }

  private static String channel(DatagramSocket socket)
  {
    // The server then sends this channel to loopback at the receiver's own port.
    return "<ip-address>127.0.0.1</ip-address><ip-port-number>" + socket.getLocalPort() + "</ip-port-number>";
  }

  private static String object(String name, String sourceType, Object sourceName, String more)
  {
    // A null sourceName leaves the element out, which the time objects and the missing-source-name
    // error case both rely on.
    return "<object><name>" + name + "</name><source-type>" + sourceType + "</source-type>"
        + (null == sourceName ? "" : "<source-name>" + sourceName + "</source-name>") + more + "</object>";
  }

  private static DatagramPacket receiveDatagram(DatagramSocket socket) throws Exception
  {
    DatagramPacket datagram = new DatagramPacket(new byte[65536], 65536);
    socket.receive(datagram);
    return datagram;
  }

  private static InfocastPacket receive(DatagramSocket socket) throws Exception
  {
    DatagramPacket datagram = receiveDatagram(socket);
    return new InfocastPacket(datagram.getData(), datagram.getLength());
  }

  /** Receives until one whole round of the named object, packets 1 to its total, has come. */
  private static List<InfocastPacket> round(DatagramSocket socket, String name) throws Exception
  {
    List<InfocastPacket> round = new ArrayList<>();
    while (true)
    {
      InfocastPacket packet = receive(socket);
      // Packets of other objects, and the tail of a round that was already under way, are skipped.
      // For example, packets numbered 3, 1, 2, 3 out of 3 give the round 1, 2, 3. Once a round has
      // started, a lost or reordered packet fails the next assertion.
      if (!packet.name.equals(name) || (round.isEmpty() && 1 != packet.packetNumber))
        continue;
      assertEquals(round.size() + 1, packet.packetNumber);
      round.add(packet);
      if (packet.packetNumber == packet.totalPackets)
        return round;
    }
  }

  private static byte[] payloads(List<InfocastPacket> round)
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (InfocastPacket packet : round)
      all.write(packet.payload, 0, packet.payloadLength);
    return all.toByteArray();
  }

  private File data(String name, int size) throws Exception
  {
    byte[] bytes = new byte[size];
    // The i / 256 term stops the pattern repeating every 256 bytes: i = 0 gives 0x00, while i =
    // 256 gives 1792 + 1, whose low byte is 0x01.
    for (int i = 0; i < size; i++)
      bytes[i] = (byte)(i * 7 + i / 256);
    File file = folder.newFile(name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  private static byte[] concat(byte[] first, byte[] second)
  {
    byte[] both = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, both, first.length, second.length);
    return both;
  }

  private static byte[] longNameHeader()
  {
    // The expected header is 43 bytes: a 0, the name length 40, the 40 name bytes and one zero
    // byte.
    return concat(concat(new byte[] {0, (byte)LONG_NAME.length()}, LONG_NAME.getBytes()), new byte[1]);
  }

  private static String shortName() throws Exception
  {
    // The expected wire name is five dots followed by the hex of the first 12 MD5 bytes, which
    // makes 29 characters.
    byte[] md5 = MessageDigest.getInstance("MD5").digest(LONG_NAME.getBytes());
    StringBuilder name = new StringBuilder(".....");
    for (int i = 0; i < 12; i++)
      name.append(String.format("%02x", md5[i]));
    return name.toString();
  }

  private static byte[] crc32(byte[] data)
  {
    CRC32 crc = new CRC32();
    crc.update(data);
    // The CRC32 value written big-endian in 4 bytes, the form the precoding field is compared
    // against.
    return new byte[] {(byte)(crc.getValue() >> 24), (byte)(crc.getValue() >> 16),
                       (byte)(crc.getValue() >> 8), (byte)crc.getValue()};
  }

  @Test
  public void startsWithTheExampleConfigAndSendsEachObject() throws Exception
  {
    // The example config sends to loopback port 5000, so that fixed port is bound here, and the
    // test cannot pass while another program holds it.
    DatagramSocket socket = new DatagramSocket(5000, InetAddress.getLoopbackAddress());
    socket.setSoTimeout(5000);
    sockets.add(socket);
    Process server = run("etc/infocast.xml");
    // README.md is read from the working directory and must match the round's joined payloads byte
    // for byte.
    assertArrayEquals(Files.readAllBytes(new File("README.md").toPath()), payloads(round(socket, "README.md")));
    assertEquals(InfocastPacket.TYPE_TIME, round(socket, "time").get(0).type);
    assertEquals(InfocastPacket.TYPE_UTC_TIME, round(socket, "utctime").get(0).type);
    String output = output(server, "object utctime");
    assertTrue(output, output.startsWith("channel 127.0.0.1:5000 payload-size=1024"));
    assertTrue(output, output.contains("object README.md sourcename=README.md sourcetype=InfocastFilePacket precoding=4"));
    // Without -v the server prints no Sending line for each round.
    assertFalse(output, output.contains("Sending"));
  }

  @Test
  public void configAndFactoryErrorsEndTheStartWithStatus1() throws Exception
  {
    String missing = new File(folder.getRoot(), "missing").getPath();
    // In order, the cases are: a missing source-name, a payload size that is not a number, a
    // source file that does not exist, unclosed XML, a config file that does not exist, and a flag
    // with no file. Each one lines up with the message at the same index.
    Process[] servers = {
        start(object("a", "file", null, "")),
        start("<payload-size>big</payload-size>"),
        start(object("a", "file", missing, "")),
        start("<object>"),
        run(missing),
        run("-v")};
    String[] messages = {
        "Can't parse configuration file: source-name not set for object a",
        "For input string: \"big\"",
        "Can't send object a: java.io.FileNotFoundException: " + missing,
        "Can't parse configuration file",
        "Can't open configuration file",
        "usage:"};
    for (int i = 0; i < servers.length; i++)
    {
      // Each server gets up to 20 s to exit, and must then show status 1 and its message.
      assertTrue(servers[i].waitFor(20, TimeUnit.SECONDS));
      assertEquals(messages[i], 1, servers[i].exitValue());
      assertTrue(output(servers[i], messages[i]), output(servers[i], messages[i]).contains(messages[i]));
    }
  }

  @Test
  public void channelsSendAtOnceEachWithinItsBitRate() throws Exception
  {
    DatagramSocket paced = receiver();
    DatagramSocket other = receiver();
    File file = data("data", 4560);
    // 456 payload bytes make 500-byte packets: two to a burst of 80000 x 100 / 8000 = 1000 bytes
    start("<channel>" + channel(paced) + "<payload-size>456</payload-size><bit-rate>80000</bit-rate>"
        + "<burst-delay>100</burst-delay>" + object("a", "file", file, "") + "</channel>"
        + "<channel>" + channel(other) + "<payload-size>1000</payload-size>" + object("b", "file", file, "") + "</channel>");
    // 4560 bytes make 10 packets of 456 and 5 packets of at most 1000. Both rounds arrive even
    // though the first channel is throttled, because each channel sends from its own thread.
    assertEquals(10, round(paced, "a").size());
    assertEquals(5, round(other, "b").size());
    long begin = System.currentTimeMillis();
    int bytes = 0;
    while (System.currentTimeMillis() - begin < 2000)
      bytes += receiveDatagram(paced).getLength();
    double seconds = (System.currentTimeMillis() - begin) / 1000.0;
    // 80000 bit/s is 10000 bytes/s, and the upper bound allows one extra 1000-byte burst. Over 2.0
    // s the count must lie between 14000 and 21000 bytes.
    assertTrue(bytes + " bytes in " + seconds + " s", bytes <= 10000 * seconds + 1000);
    assertTrue(bytes + " bytes in " + seconds + " s", bytes >= 7000 * seconds);
  }

  @Test
  public void eachSourceTypeSends() throws Exception
  {
    DatagramSocket socket = receiver();
    File file = data("data", 2500);
    File xml = folder.newFile("data.xml");
    Files.writeString(xml.toPath(), "<?xml version=\"1.0\"?><!DOCTYPE a [<!ELEMENT a (#PCDATA)>]><a>text</a>");
    byte[] page = "a page".getBytes();
    // A local HTTP server on a free port serves the fixed page at /page for the http source type.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/page", exchange -> {
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    http.start();
    try
    {
      // The random-access source type is given as a fully qualified class name rather than a short
      // name.
      start(channel(socket) + object("file", "file", file, "") + object("xmlfile", "xmlfile", xml, "")
          + object("http", "http", "http://127.0.0.1:" + http.getAddress().getPort() + "/page", "")
          + object("random", "com.alratro.server.infocast.packet.InfocastRandomAccessFilePacket", file, "")
          + object("time", "time", null, "<infocast-type>time</infocast-type>")
          + object("utctime", "utctime", null, "<infocast-type>utctime</infocast-type>"));
      assertArrayEquals(Files.readAllBytes(file.toPath()), payloads(round(socket, "file")));
      assertArrayEquals(Files.readAllBytes(xml.toPath()), payloads(round(socket, "xmlfile")));
      assertArrayEquals(page, payloads(round(socket, "http")));
      assertArrayEquals(Files.readAllBytes(file.toPath()), payloads(round(socket, "random")));
      long now = System.currentTimeMillis();
      // The local time is UTC milliseconds plus the default zone's offset at that moment, in
      // seconds; the delta of 2 allows for the time between sending and checking.
      long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
      assertEquals(local, Long.parseLong(new String(payloads(round(socket, "time")))), 2);
      assertEquals(now / 1000, Long.parseLong(new String(payloads(round(socket, "utctime")))), 2);
    }
    finally
    {
      http.stop(0);
    }
  }

  @Test
  public void anObjectWaitsItsDelayBetweenRounds() throws Exception
  {
    DatagramSocket socket = receiver();
    start(channel(socket) + object("utctime", "utctime", null, "<infocast-type>utctime</infocast-type><delay>400</delay>"));
    // The first datagram can arrive at any point in the cycle, so it only marks a starting time.
    receive(socket);
    long last = System.currentTimeMillis();
    for (int i = 0; i < 3; i++)
    {
      receive(socket);
      long gap = System.currentTimeMillis() - last;
      assertTrue(gap + " ms", gap >= 350 && gap <= 700);
      // Advancing last by the gap measures each interval from the previous arrival.
      last += gap;
    }
  }

  @Test
  public void aLongGenericNameGoesOutAsItsMd5WithTheLongNameHeader() throws Exception
  {
    DatagramSocket socket = receiver();
    DatagramSocket empty = receiver();
    File file = data("data", 100);
    // The second channel sends an empty file, so its payload should be the long-name header alone.
    start("<channel>" + channel(socket) + object(LONG_NAME, "file", file, "") + "</channel>"
        + "<channel>" + channel(empty) + object(LONG_NAME, "file", data("empty", 0), "") + "</channel>");
    assertArrayEquals(concat(longNameHeader(), Files.readAllBytes(file.toPath())), payloads(round(socket, shortName())));
    assertArrayEquals(longNameHeader(), payloads(round(empty, shortName())));
  }

  @Test
  public void precodingFollowsTheLastPacketOrEveryPacketWithOis() throws Exception
  {
    DatagramSocket plain = receiver();
    DatagramSocket ois = receiver();
    File file = data("data", 2500);
    byte[] bytes = Files.readAllBytes(file.toPath());
    start("<channel>" + channel(plain) + "<payload-size>1000</payload-size>"
        + object("crc16", "file", file, "<precoding>CRC16</precoding>")
        + object("crc32", "file", file, "<precoding>CRC32</precoding>") + "</channel>"
        + "<channel>" + channel(ois) + "<payload-size>1000</payload-size><protocol>ois</protocol>"
        + object(LONG_NAME, "file", file, "<precoding>CRC32</precoding>") + "</channel>");
    List<InfocastPacket> round = round(plain, "crc16");
    // 2500 bytes make packets of 1000, 1000 and 500, and only the third one carries the checksum.
    assertEquals(0, round.get(1).precoding.length);
    // the reflected CRC-CCITT (polynomial 0x8408, seed 0) of the data
    assertArrayEquals(new byte[] {0x49, (byte)0xb6}, round.get(2).precoding);
    round = round(plain, "crc32");
    assertEquals(0, round.get(1).precoding.length);
    assertArrayEquals(crc32(bytes), round.get(2).precoding);
    // With ois, every packet carries type 16384 and the CRC32 of the whole object, long-name
    // header included.
    for (InfocastPacket packet : round(ois, shortName()))
    {
      assertEquals(16384, packet.precodingType);
      assertArrayEquals(crc32(concat(longNameHeader(), bytes)), packet.precoding);
    }
  }

  @Test
  public void theLastPacketCarriesTheSignature() throws Exception
  {
    DatagramSocket socket = receiver();
    File file = data("data", 2500);
    start(channel(socket) + "<payload-size>1000</payload-size><signature-type>MD5</signature-type>"
        + object("signed", "file", file, ""));
    List<InfocastPacket> round = round(socket, "signed");
    assertEquals(0, round.get(1).dynamicHeaderType);
    // Following the field layout the rules test uses: one 16-byte unit for the 16 MD5 bytes in
    // bits 13 and up, signature 1 in bits 7 and up, and hash 1 in bits 4 and up.
    assertEquals(1 << 13 | 1 << 7 | 1 << 4, round.get(2).dynamicHeaderType);
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())), round.get(2).dynamicHeader);
  }

  @Test
  public void aBlobTakesItsTypeFromTheSourceNameExtension() throws Exception
  {
    DatagramSocket socket = receiver();
    File file = data("set-top.software", 100);
    // The first object gives infocast-type before name and the second gives it after, and both
    // must take the software type from the .software extension.
    start(channel(socket) + "<object><infocast-type>blob</infocast-type><name>first</name><source-type>file</source-type>"
        + "<source-name>" + file + "</source-name></object>" + object("second", "file", file, "<infocast-type>blob</infocast-type>"));
    List<InfocastPacket> round = round(socket, "first");
    assertEquals(InfocastPacket.TYPE_SOFTWARE, round.get(0).type);
    assertArrayEquals(Files.readAllBytes(file.toPath()), payloads(round));
    assertEquals(InfocastPacket.TYPE_SOFTWARE, round(socket, "second").get(0).type);
  }

  @Test
  public void aStandbyTakesOverWhenTheHeartbeatsStop() throws Exception
  {
    DatagramSocket socket = receiver();
    // A port that was free a moment ago is used as the failover address, where heartbeats are both
    // sent and received.
    DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    int failoverPort = free.getLocalPort();
    free.close();
    String config = "<failover><address>127.0.0.1:" + failoverPort + "</address><timeout>500</timeout></failover>"
        + channel(socket) + object("utctime", "utctime", null, "<infocast-type>utctime</infocast-type><delay>100</delay>");
    Process active = start(config);
    // Each server sends from its own ephemeral socket, so the source port tells which server a
    // datagram came from.
    int activePort = receiveDatagram(socket).getPort();
    Process standby = start(config);
    assertTrue(output(standby, "Standing by").contains("Standing by"));
    long begin = System.currentTimeMillis();
    while (System.currentTimeMillis() - begin < 1500)
      assertEquals(activePort, receiveDatagram(socket).getPort());
    assertFalse(output(standby, "taking over").contains("taking over"));
    active.destroyForcibly().waitFor();
    int port = activePort;
    begin = System.currentTimeMillis();
    // Once the active server is killed, the standby should start sending after about 500 ms; the
    // loop waits up to 5 s for a datagram from another port.
    while (port == activePort && System.currentTimeMillis() - begin < 5000)
      port = receiveDatagram(socket).getPort();
    assertNotEquals(activePort, port);
  }

  @Test
  public void verboseOutputPrintsEachRoundAndDebugOutputEachPacket() throws Exception
  {
    DatagramSocket socket = receiver();
    // 100 bytes at 60 bytes per packet make 2 packets in each round.
    String config = channel(socket) + "<payload-size>60</payload-size>" + object("a", "file", data("data", 100), "<delay>100</delay>");
    String verbose = output(start(config, "-v"), "Sending a: 2 packets");
    String debug = output(start(config, "-d"), "Sent a packet 2/2");
    assertTrue(verbose, verbose.contains("Sending a: 2 packets"));
    // -v prints a line per round but none per packet, and -d prints the reverse, so each flag
    // works on its own.
    assertFalse(verbose, verbose.contains("Sent a packet"));
    assertTrue(debug, debug.contains("Sent a packet 2/2"));
    assertFalse(debug, debug.contains("Sending a"));
  }
}
