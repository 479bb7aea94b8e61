/*
 * Streams a file's packets straight from disk instead of caching them, reading one payload per
 * getPacket call. The constructor opens the source file, sets up precoding and optional signing,
 * and fixes totalPackets from the file length. Each getPacket reads the next chunk and feeds it to
 * the crypto state. At the last packet it attaches the signature and precode, then seeks back to
 * the start and resets the counter so the file repeats.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;
import com.alratro.server.infocast.channel.InfocastCrypto;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;

public class InfocastRandomAccessFilePacket implements InfocastPacketFactory {

    protected InfocastObject object;
    protected InfocastChannel channel;
    protected RandomAccessFile file;
    private InfocastCrypto ic;
    private InfocastPacket icp = new InfocastPacket();
    private byte[] buf;
    private int pos;
    private long lastsent = 0;
        
    
    public InfocastRandomAccessFilePacket(InfocastObject obj, 
                                          InfocastChannel chan)
        throws Exception
    {
        this.object = obj;
        this.channel = chan;
        file = new RandomAccessFile(this.object.getSourceName(), "r");
        ic = new InfocastCrypto();
        buf = new byte[this.channel.payloadSize];
        // Packet numbers start at 1; pos is the number the next getPacket call uses.
        pos = 1;
                
        ic.initPrecoding(this.object.getPrecoding());
        if(this.channel.getSignatureType() != null) {
            ic.initSignature(this.channel.getSignatureType());
        }
        /* 
           An InfocastPacket will have the following fields set:
           - infocast type
           - name
           - packet number
           - total number of packets
           - payload
           - precoding scheme
        */
        
        icp.type = this.object.getType();
        icp.name = this.object.getName();
        // Rounds up as the cache does: a 1300-byte file with payloadSize 512 gives 2 full packets
        // plus a remainder, so 3.
        icp.totalPackets = (int)file.length() / this.channel.payloadSize;
        if(0 != file.length() % this.channel.payloadSize)
        {
            icp.totalPackets++;
        }
        icp.precodingType = ic.getPrecoding();
        icp.dynamicHeaderType = 0;
    }

    public DatagramPacket getPacket() throws Exception
    {
        int currentRead = file.read(buf);
        icp.payload = buf;
        icp.payloadLength = currentRead;
        icp.packetNumber = pos;
        // the previous pass's signature stays with its last packet
        icp.dynamicHeaderType = 0;

        ic.update(buf, currentRead);
        // By the last packet the crypto state has seen the whole file, so the signature and
        // precode are final here.
        if(pos == icp.totalPackets)
        {
            if(null != channel.getSignatureType())
            {
                icp.setSignature(ic.sign(), ic.getSignature(), 1);
            }
            icp.setPrecoding(ic.precode(), ic.getPrecoding());
            // start over from the beginning of the file
            file.seek(0);
            // Set to 0 so the increment below makes the next packet number 1.
            pos = 0;
        }
        pos++;
        return channel.createDatagramPacket(icp.create(), icp.length());
    }

    public int getNextTime() 
    {
        return object.getDelay();
    }

    public int getNumberOfPackets()
    {
        return icp.totalPackets;
    }

    public void setLastSent(long lastsent)
    {
        this.lastsent = lastsent;
    }
    
    public long getLastSent()
    {
        return lastsent;
    }
}
