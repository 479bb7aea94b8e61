/*
 * Fills a packet cache from a URL: it opens a connection to the object's source name and passes
 * the connection's input stream and reported content length to setStream, after the superclass
 * constructor has run.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;

import java.net.URL;
import java.net.URLConnection;

/**
 * InfocastHttpPacket
 * <p>
 * Standard class for adding packets from a URL.
 */
public class InfocastHttpPacket extends InfocastPacketCache
{
  public InfocastHttpPacket(final InfocastObject obj, final InfocastChannel channel)
      throws Exception
  {
    super(obj,channel);

    URL          url = new URL(obj.getSourceName());
    URLConnection urlConnection = url.openConnection();
    setStream(urlConnection.getInputStream(),urlConnection.getContentLength());
  }
}
