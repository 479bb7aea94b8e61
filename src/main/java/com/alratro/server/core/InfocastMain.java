/*
 * Starts the server from a config file path given on the command line, with optional -v and -d
 * flags. It loads the XML configuration and prints the failover settings and each channel. It then
 * builds every channel's packet factories, and the process exits with status 1 if any of them
 * fails. With failover enabled, it first waits in standBy until another server's heartbeats stop.
 * Only then does it start one thread per channel, and the main thread stays in sendHeartbeats for
 * good. The static verbose and debug flags are set in main before any channel thread starts, and
 * those threads read them through verbosePrint and debugPrint.
 */
package com.alratro.server.core;

import com.alratro.server.infocast.config.FailoverConfig;
import com.alratro.server.infocast.config.InfocastConfig;
import com.alratro.server.infocast.config.InfocastXMLConfig;
import com.alratro.server.infocast.packet.InfocastPacket;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * InfocastMain
 * <p>
 * Starts the server: reads the configuration, builds every object's packets and sets every
 * channel sending, after a standby while another server's failover heartbeats arrive.
 */
public class InfocastMain
{
  /**
   * Set only by -v in main, before any channel thread exists, so every later reader sees the final
   * value.
   */
  private static boolean verbose = false;
  private static boolean debug = false;

  public static void print(String toPrint)
  {System.out.println(toPrint);}

  /** Prints only with -v. */
  public static void verbosePrint(String toPrint)
  {
    if (verbose)
      print(toPrint);
  }

  /** Prints only with -d. */
  public static void debugPrint(String toPrint)
  {
    if (debug)
      print(toPrint);
  }

  public static void main(String[] args) throws Exception
  {
    String file = null;
    // Flags may come in any position, and any other argument is taken as the config file, so a
    // later one replaces an earlier one.
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("-v"))
        verbose = true;
      else if (args[i].equals("-d"))
        debug = true;
      else
        file = args[i];
    }
    // A run with only flags, or with no arguments, ends here with status 1 before any
    // configuration is read.
    if (null == file)
    {
      System.err.println("usage: java -jar infocast-server.jar [-v] [-d] <config file>");
      System.exit(1);
    }

    InfocastConfig config = new InfocastXMLConfig(file);
    if (config.shouldUpdate())
      config.updateConfig();
    FailoverConfig failover = config.getFailoverConfig();
    if (failover.isEnabled())
      print(failover.toString());
    // Factories for every channel are built before any channel thread starts, so one unreadable
    // object ends the process with nothing sent.
    for (int i = 0; i < config.getChannelCount(); i++)
    {
      print(config.getChannel(i).toString());
      try
      {
        config.getChannel(i).createPacketFactories();
      }
      catch (Exception e)
      {
        System.err.println("Infocast server: " + e.getMessage());
        System.exit(1);
      }
    }

    // This blocks until no heartbeat has come for the failover timeout, so channel threads start
    // only after that.
    if (failover.isEnabled())
      standBy(failover);
    for (int i = 0; i < config.getChannelCount(); i++)
      new Thread(config.getChannel(i)).start();
    // sendHeartbeats never returns, so the main thread keeps sending heartbeats while the channel
    // threads run; without failover, main returns and the channel threads keep the process alive.
    if (failover.isEnabled())
      sendHeartbeats(failover);
  }

  /**
   * Returns when no Infocast packet has come to the failover address for the failover timeout.
   */
  private static void standBy(FailoverConfig failover) throws Exception
  {
    // The socket binds the failover port and joins the group only for a multicast address, while a
    // unicast address is received on directly.
    MulticastSocket socket = new MulticastSocket(failover.getAddress().getPort());
    if (failover.getAddress().getAddress().isMulticastAddress())
      socket.joinGroup(failover.getAddress().getAddress());
    print("Standing by while heartbeats arrive");
    // 65536 bytes is enough for any UDP datagram, so no heartbeat is cut short.
    byte[] buffer = new byte[65536];
    long lastHeartbeat = System.currentTimeMillis();
    long left;
    // left is the time still to wait: with a 3000 ms timeout and the last heartbeat 1000 ms ago,
    // left is 2000 and receive waits at most that long.
    while (0 < (left = lastHeartbeat + failover.getTimeout() - System.currentTimeMillis()))
    {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      // The loop condition keeps left above zero, which matters because a socket timeout of 0
      // would mean waiting forever.
      socket.setSoTimeout((int)left);
      try
      {
        socket.receive(packet);
        // The packet is built only as a check: if parsing throws, lastHeartbeat keeps its value
        // and the wait runs out.
        new InfocastPacket(packet.getData(), packet.getLength());
        lastHeartbeat = System.currentTimeMillis();
      }
      catch (Exception e)
      {
        // a time-out, or a datagram that is no Infocast packet
      }
    }
    socket.close();
    print("No heartbeat for " + failover.getTimeout() + " ms, taking over");
  }

  /**
   * Sends an infocastinfo packet to the failover address four times per failover timeout.
   */
  private static void sendHeartbeats(FailoverConfig failover) throws Exception
  {
    // The heartbeat is encoded once and the same bytes are sent every time.
    InfocastPacket heartbeat = new InfocastPacket();
    heartbeat.type = InfocastPacket.TYPE_INFOCASTINFO;
    heartbeat.name = "heartbeat";
    heartbeat.payload = "active".getBytes("US-ASCII");
    heartbeat.payloadLength = heartbeat.payload.length;
    byte[] data = heartbeat.create();
    MulticastSocket socket = new MulticastSocket();
    socket.setTimeToLive(failover.getTtl());
    while (true)
    {
      socket.send(new DatagramPacket(data, data.length, failover.getAddress()));
      // A 3000 ms timeout gives a 750 ms interval; max keeps a sleep of at least 1 ms when the
      // timeout is below 4, where the division would give 0.
      Thread.sleep(Math.max(1, failover.getTimeout() / 4));
    }
  }
}
