/*
 * Builds the single time packet on each getPacket call, holding the current UTC time as whole
 * seconds since the epoch in ASCII decimal; unlike the local-time factory, it adds no zone offset.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;

import java.net.DatagramPacket;

public class InfocastUtcTimePacket extends InfocastTimePacketBase {
    public InfocastUtcTimePacket(InfocastObject obj, 
                              InfocastChannel chan)
        throws Throwable
    {
        super(obj, chan);
    }

    public DatagramPacket getPacket() throws Exception
    {
        long time = System.currentTimeMillis();
        String timeString = Integer.toString((int)(time / 1000));

        icp.payload = timeString.getBytes("US-ASCII");
        icp.payloadLength = timeString.length();

        return channel.createDatagramPacket(icp.create(), icp.length());
    }
}
