package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;

import java.io.FileInputStream;

/**
 * InfocastFilePacket
 * <p>
 * Standard class for adding packets from a local filesystem file.
 */
public class InfocastFilePacket extends InfocastPacketCache
{
  public InfocastFilePacket(final InfocastObject obj, final InfocastChannel channel)
      throws Exception
  {
    super(obj,channel);
    FileInputStream in = new FileInputStream(obj.getSourceName());
    // The byte count from available() is passed on as the stream length. The stream is not closed
    // here.
    setStream(in,in.available());
  }
}
