package com.alratro.server.infocast.channel;

import com.alratro.server.core.InfocastMain;
import com.alratro.server.infocast.packet.InfocastObject;
import com.alratro.server.infocast.packet.InfocastPacketFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

/**
 * InfocastChannel
 * <p>
 * The settings of one channel, and the thread that sends its objects as a carousel.
 */
public class InfocastChannel implements Runnable
{
  public int port = 5000;
  /** payload bytes per packet */
  public int payloadSize = 1024;
  public int timeToLive = 1;
  /** bits per second */
  public int bitRate = 1000000;
  /** milliseconds between bursts */
  public int burstDelay = 10;

  private InetAddress addr = InetAddress.getLoopbackAddress();
  private String signatureType = null;
  private String protocol = "infocast";
  private Vector objects = new Vector();
  private Vector factories = new Vector();
  private MulticastSocket socket;
  private long burstStart = 0;
  private int burstBytes = 0;

  public void setAddr(String addr) throws Exception
  {this.addr = InetAddress.getByName(addr);}

  public String getSignatureType()
  {return signatureType;}

  public void setSignatureType(String signatureType)
  {this.signatureType = signatureType;}

  public void setProtocol(String protocol) throws Exception
  {
    if (protocol.equalsIgnoreCase("infocast"))
      this.protocol = "infocast";
    else if (protocol.equalsIgnoreCase("ois"))
      this.protocol = "ois";
    else
      throw new Exception("Unknown protocol \"" + protocol + "\"");
  }

  public boolean oisSupport()
  {return protocol.equals("ois");}

  public void addObject(InfocastObject obj)
  {objects.add(obj);}

  public DatagramPacket createDatagramPacket(byte[] data, int length)
  {return new DatagramPacket(data, length, addr, port);}

  /**
   * Prints each object and builds its packet factory. A factory that can't be built ends this
   * with an Exception that names its object.
   */
  public void createPacketFactories() throws Exception
  {
    for (int i = 0; i < objects.size(); i++)
    {
      InfocastObject obj = (InfocastObject)objects.get(i);
      if (oisSupport())
        obj.enableOisPrecoding();
      InfocastMain.print(obj.toString());
      try
      {
        factories.add(obj.getPacketFactory(obj, this));
      }
      catch (Throwable e)
      {
        throw new Exception("Can't send object " + obj.getReadableName() + ": " + e, e);
      }
    }
  }

  /**
   * Sends a round of each object whose delay has passed since its last round, and waits for the
   * next one that will be due while none is.
   */
  public void run()
  {
    try
    {
      socket = new MulticastSocket();
      socket.setTimeToLive(timeToLive);
      while (0 < factories.size())
      {
        long wait = Long.MAX_VALUE;
        for (int i = 0; i < factories.size(); i++)
        {
          InfocastPacketFactory factory = (InfocastPacketFactory)factories.get(i);
          long due = factory.getLastSent() + factory.getNextTime();
          if (due <= System.currentTimeMillis())
          {
            String name = ((InfocastObject)objects.get(i)).getReadableName();
            int count = factory.getNumberOfPackets();
            InfocastMain.verbosePrint("Sending " + name + ": " + count + " packets");
            for (int j = 1; j <= count; j++)
            {
              DatagramPacket packet = factory.getPacket();
              send(packet);
              InfocastMain.debugPrint("Sent " + name + " packet " + j + "/" + count + ", " + packet.getLength() + " bytes");
            }
            factory.setLastSent(System.currentTimeMillis());
            due = factory.getLastSent() + factory.getNextTime();
          }
          wait = Math.min(wait, due - System.currentTimeMillis());
        }
        if (0 < wait)
          Thread.sleep(wait);
      }
    }
    catch (Exception e)
    {
      InfocastMain.print("Channel " + addr.getHostAddress() + ":" + port + " stopped: " + e);
    }
  }

  /**
   * Packets leave in bursts burstDelay ms apart, each of at most bitRate x burstDelay / 8000 bytes
   * but at least one packet.
   */
  private void send(DatagramPacket packet) throws Exception
  {
    long now = System.currentTimeMillis();
    long burstLimit = (long)bitRate * burstDelay / 8000;
    if ((now < burstStart + burstDelay) && (0 < burstBytes)
        && (burstBytes + packet.getLength() > burstLimit))
    {
      Thread.sleep(burstStart + burstDelay - now);
      now = System.currentTimeMillis();
    }
    if (now >= burstStart + burstDelay)
    {
      burstStart = now;
      burstBytes = 0;
    }
    socket.send(packet);
    burstBytes += packet.getLength();
  }

  public String toString()
  {
    return ("channel " + addr.getHostAddress() + ":" + port +
            " payload-size=" + payloadSize +
            " time-to-live=" + timeToLive +
            " bit-rate=" + bitRate +
            " burst-delay=" + burstDelay +
            " protocol=" + protocol +
            " signature-type=" + signatureType);
  }
}
