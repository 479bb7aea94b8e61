/*
 * Shared base for the time factories: the constructor checks the configured object and fills the
 * fixed header fields of one InfocastPacket, and subclasses only set the payload in getPacket. A
 * long name is rejected for every time source. Type generic is rejected even without a long name,
 * so construction succeeds only for a non-generic object that has no long name.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.infocast.channel.InfocastChannel;

public abstract class InfocastTimePacketBase 
    implements InfocastPacketFactory {

    protected InfocastObject object;
    protected InfocastChannel channel;

    /**
     * Protected so that subclasses rewrite payload and payloadLength on this one instance at each
     * getPacket call.
     */
    protected InfocastPacket icp = new InfocastPacket();

    private long lastsent = 0;

    public InfocastTimePacketBase(InfocastObject obj,
                                  InfocastChannel chan)
        throws Throwable
    {
        this.channel = chan;
        this.object = obj;
        icp.type = this.object.getType();

        String longName = this.object.getLongName();
        String shortSourceType = this.object.getShortSourceType();
        if(null != longName)
        {
            String message = 
                "Long names (" + longName + ") are not allowed for " 
                + "sourceType=" + shortSourceType;
            // When both checks fail, only one exception is thrown, so the long-name message is
            // extended to cover the generic type too.
            if(InfocastPacket.TYPE_GENERIC == icp.type)
            {
                message = 
                    message + ". Source type=" + shortSourceType
                    + " is not allowed "
                    + "for infocast-type=generic.";
            }
            throw new Exception(message);
        }
        
        if(InfocastPacket.TYPE_GENERIC == icp.type)
        {
            String message = 
                "Source type=" + shortSourceType
                + " should not be configured "
                + "as infocast-type=generic "
                + "for object " + object.getName();
            throw new Exception(message);
        }

        icp.name = this.object.getName();
        // OIS precoding is turned on only when the channel reports support for it.
        if(this.channel.oisSupport())
        {
            icp.enableOisPrecoding();
        }
    }    
    public int getNextTime() 
    {
        return object.getDelay();
    }

    public int getNumberOfPackets()
    {
        return 1; // one packet that is continuously updated.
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
