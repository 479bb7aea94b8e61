/*
 * Turns an object's whole content into a fixed list of datagram packets up front, then hands them
 * out in turn. setStream reads the stream one payload at a time. When the object has a long name,
 * it puts a long-name header in front of the first payload. Each payload goes to an InfocastCrypto
 * for precoding and optional signing, and each finished packet is stored in packets. getPacket
 * then cycles through that list using pos, so setStream must fill the cache before the first
 * getPacket call.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.core.InfocastMain;
import com.alratro.server.infocast.channel.InfocastChannel;
import com.alratro.server.infocast.channel.InfocastCrypto;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.util.Vector;

public class InfocastPacketCache implements InfocastPacketFactory {
    /**
     * Finished datagrams in packet-number order; cleared and rebuilt on each setStream call.
     */
    protected Vector packets = new Vector();
    /**
     * Index of the packet getPacket returns next; it wraps to 0 after the last one.
     */
    protected int pos = 0;
    protected InfocastObject object;

    protected InfocastChannel channel;

    private long lastsent = 0;
    public void print(String toPrint)
    {
        InfocastMain.print(toPrint);
    }
    public void verbosePrint(String toPrint)
    {
        InfocastMain.verbosePrint(toPrint);
    }
    public void debugPrint(String toPrint)
    {
        InfocastMain.debugPrint(toPrint);
    }

    /**
     * length is the byte count of the stream's data and, together with the header size, decides
     * totalPackets; the same buffer and InfocastPacket are reused for every packet.
     */
    public void setStream(InputStream stream, int length) throws Exception
    {
        byte[] buffer = new byte[channel.payloadSize];

        // ic accumulates precoding and signing packet by packet; ois_ci is used only for precoding
        // 16384, where it must see the header and all the data before the first packet is built.
        InfocastCrypto ic = new InfocastCrypto();
        InfocastCrypto ois_ci = new InfocastCrypto();
        InfocastPacket icp = new InfocastPacket();
    
        /**
         * long-name header that is prepended to the first payload
         */
        byte[] longNameBuf = null;
        int longNameBufLength = 0;

        String longName = object.getLongName();
        
        if(null != longName)
        {
            // check if the long-name header (the name and 3 bytes) can be contained in one payload
            if (longName.length() + 3 > channel.payloadSize) {
                String errmsg = "Length of object name is larger than " + 
                    "payload size for this channel. Adjust name or " + 
                    "increase \"payload-size\" in config.";
                print(errmsg);
                print("Payloadsize=" + channel.payloadSize + ", namelength=" + longName.length());
                print("Name=\"" + longName + "\"");
                System.out.flush();
                throw new Exception(errmsg);
            }
            // need to add long name
            byte[] longnameAsByteArray = longName.getBytes("US-ASCII");
            final int length_of_longName = longName.length();
            int i; // used as index in for loops
            // Header layout is two bytes of name length (high byte first), the name bytes, then a
            // 0x00 terminator, so a 5-character name gives 8 bytes.
            longNameBuf = new byte[2 + length_of_longName + 1];
            longNameBufLength = longNameBuf.length;
            longNameBuf[0] = (byte)((length_of_longName >> 8) & 0xff);
            longNameBuf[1] = (byte)(length_of_longName & 0xff);
            for(i = 0; i < length_of_longName; i++)
            {
                longNameBuf[2 + i] = longnameAsByteArray[i];
            }
            longNameBuf[longNameBufLength - 1] = 0x00;
        }
        if(object.getPrecoding() == 16384)
        {
            // we need read over the file twice.
            // start with the OIS precoding
            ois_ci.initPrecoding(16384);
            // add long name
            if(0 != longNameBufLength)
            {
                ois_ci.updatePrecoding(longNameBuf, longNameBufLength);
            }
            byte[] oisBuffer = new byte[length];
            int currentRead = stream.read(oisBuffer);
            stream.skip(-currentRead);
            // The precoding input is the header followed by the data, the same order the bytes
            // take across the packets.
            ois_ci.updatePrecoding(oisBuffer, currentRead);
            // now read over the file again
        }
        ic.initPrecoding(object.getPrecoding());
        if(channel.getSignatureType() != null) {
            ic.initSignature(channel.getSignatureType());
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
        icp.type = object.getType();
        icp.name = object.getName();
        // calculate total number of packets
        int totalDataLength = length + longNameBufLength;
        
        // Rounds up: with length 1000, an 8-byte header and payloadSize 512, 1008/512 is 1 with
        // remainder 496, so totalPackets becomes 2.
        icp.totalPackets = totalDataLength / channel.payloadSize;
        if(0 != totalDataLength % channel.payloadSize)
        {
            icp.totalPackets++;
        }
        
        icp.precodingType = ic.getPrecoding();
        icp.dynamicHeaderType = 0;
        // read payload by payload
        packets.clear();

        for(int currentPacketNumber = 1; 
            currentPacketNumber < icp.totalPackets + 1; 
            currentPacketNumber++)
        {
            int currentRead;
            // Only the first packet carries the header; in the example above it holds 8 header
            // bytes plus at most 504 stream bytes.
            if(1 == currentPacketNumber && 0 != longNameBufLength)
            {
                int copy_pos = 0;
                for(copy_pos = 0; copy_pos < longNameBufLength; copy_pos++)
                {
                    buffer[copy_pos] = longNameBuf[copy_pos];
                }
                currentRead = stream.read(
                    buffer, 
                    longNameBufLength, 
                    channel.payloadSize - longNameBufLength);
                // A -1 end-of-stream result counts as no data, so the packet holds the header alone.
                if(currentRead < 0)
                {
                    currentRead = 0;
                }
                currentRead = currentRead + longNameBufLength;
            }
            else
            {
                // Later packets carry whatever this read returns, up to payloadSize bytes.
                currentRead = stream.read(buffer);
            }
            
            icp.payload = buffer;
            icp.payloadLength = currentRead;
            icp.packetNumber = currentPacketNumber;
            
            // update precoding
            if(icp.precodingType == 16384)
            {
                if(null != channel.getSignatureType())
                {
                    ic.updateSign(buffer, currentRead);
                    // the signature goes with the last packet
                    if(currentPacketNumber == icp.totalPackets)
                    {
                        icp.setSignature(ic.sign(), ic.getSignature(), 1);
                    }
                }
                icp.setPrecoding(ois_ci.precode(), ois_ci.getPrecoding());
            }
            else
            {
                // Other schemes build the precode as they go, so the precode and signature are
                // attached to the last packet only.
                ic.update(buffer, currentRead);
                if(currentPacketNumber == icp.totalPackets)
                {
                    if(null != channel.getSignatureType())
                    {
                        icp.setSignature(ic.sign(), ic.getSignature(), 1);
                    }
                    icp.setPrecoding(ic.precode(), ic.getPrecoding());
                }
            }
            // icp is reused, so it is serialized now, before the next iteration overwrites its
            // fields.
            packets.add(
                channel.createDatagramPacket(icp.create(), icp.length()));
        }
    }    

    public InfocastPacketCache(InfocastObject obj, InfocastChannel chan)
    {
        this.object = obj;
        this.channel = chan;
    }

    /**
     * Builds the cache at once; the two-argument constructor leaves it empty until a subclass
     * calls setStream.
     */
    public InfocastPacketCache(InfocastObject obj, 
                               InfocastChannel chan, 
                               InputStream stream, 
                               int length) throws Exception
    {
        this.object = obj;
        this.channel = chan;
        setStream(stream, length);        
    }

    /**
     * With 3 cached packets, successive calls return indexes 0, 1, 2, 0, 1 and so on.
     */
    public DatagramPacket getPacket()
    {
        if(pos >= packets.size())
        {
            pos = 0;
        }
        return (DatagramPacket)packets.get(pos++);
    }

    public int getNextTime() 
    {
        return object.getDelay();
    }

    public int getNumberOfPackets()
    {
        return packets.size();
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
