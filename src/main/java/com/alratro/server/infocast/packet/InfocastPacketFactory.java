/*
 * Contract for packet sources: next packet, packet count, send delay and last-sent timestamp.
 */
package com.alratro.server.infocast.packet;

import java.net.DatagramPacket;

public interface InfocastPacketFactory {
    public DatagramPacket getPacket() throws Exception;
    public int getNumberOfPackets();
    public int getNextTime();
    public void setLastSent(long lastsent);
    public long getLastSent();
}
