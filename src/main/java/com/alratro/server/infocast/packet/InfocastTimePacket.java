/*
 * Builds the single time packet again on every getPacket call, with local time as whole seconds in
 * ASCII decimal as the payload.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;

import java.net.DatagramPacket;
import java.util.TimeZone;

/**
 * Sends local wall-clock time: UTC milliseconds shifted by the default time zone's offset at the
 * current time.
 */
public class InfocastTimePacket extends InfocastTimePacketBase {
    public InfocastTimePacket(InfocastObject obj, 
                              InfocastChannel chan)
        throws Throwable
    {
        super(obj, chan);
        
    }
    public DatagramPacket getPacket() throws Exception
    {
        TimeZone tz = java.util.Calendar.getInstance().getTimeZone();
        // getOffset is given the current instant, so daylight-saving shifts are included; an
        // offset of 3600000 ms adds 3600 to the seconds value.
        long time = System.currentTimeMillis() 
            + tz.getOffset(System.currentTimeMillis());
        String timeString = Integer.toString((int)(time / 1000));

        icp.payload = timeString.getBytes("US-ASCII");
        icp.payloadLength = timeString.length();

        return channel.createDatagramPacket(icp.create(), icp.length());
    }
}
