/*
 * Holds the settings of one configured object, which the XML config handler fills in one element
 * at a time, and turns them into a packet factory. The setters check each other, so the order of
 * elements matters little. setName refuses a long name once the type is non-generic, and setType
 * refuses a non-generic type once a long name is stored. Choosing blob re-parses a source name
 * that is already stored. getPacketFactory then builds, by reflection, the class named by the
 * source type, passing this configuration and a channel.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.core.InfocastMain;
import com.alratro.server.infocast.channel.InfocastChannel;
import com.alratro.server.infocast.config.InfocastBlobParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;

/**
 * InfocastObject
 * <p>
 * Configuration of a single infocast object.
 */
public class InfocastObject
{

    /**
     * Matches the 30-byte name field of the packet header. One byte is kept for the NUL
     * terminator, so LONG_NAME, 29, is the longest name sent as it is.
     */
    public final static int FILENAME_SIZE=30;
    private final static int LONG_NAME=FILENAME_SIZE-1;
    private String name;
    /**
     * Set only by setName when the given name is longer than LONG_NAME. It then serves as the
     * readable name, while name holds the shortened form.
     */
    private String longName=null;
    private String sourceType;
    private String sourceName;
    /**
     * Codes set by setPrecoding: 1 for none, 2 for CRC16, 4 for CRC32. enableOisPrecoding may turn
     * 1 into 0 and 4 into 16384.
     */
    private int precoding = 1;
    private int type = InfocastPacket.TYPE_GENERIC;
    private int delay = 0;
    private InfocastPacketFactory packetFactory;

    public String getLongName()
    {return longName;}

    public String getName()
    {return name;}

    public String getReadableName()
    {
        if(null != longName)
            return longName;
        else
            return name;
    }

    /**
     * Returns false when the name holds any non-ASCII character, printing the position of each
     * one. Both the length comparison and the per-character test flag such input. setName calls
     * this only for its printed warnings.
     */
    public boolean checkNameEncoding(String name)
    {
      try
      {
        byte [] asciiBytes = name.getBytes("US-ASCII");
        boolean charactersOk=true;
        if(asciiBytes.length!=name.length())
            charactersOk=false;
        for(int i=0 ; i<name.length() ; i++)
        {
          char ch = name.charAt(i);
          if(ch>=128)
          {
            InfocastMain.print("Warning character at position " + i + " ('"+ch+"') in name is non ASCII.");
            charactersOk=false;
          }
        }
        if(!charactersOk)
        {
          InfocastMain.print("Warning enocded version of string differs in length from java string.");
          InfocastMain.print("Orignal: "+name);
          InfocastMain.print("Encoded: "+new String(asciiBytes, "US-ASCII"));
        }
        return charactersOk;
      }
      catch (UnsupportedEncodingException e)
      {
        InfocastMain.print("Warning java reported UnsupportedEncodingException. " + e.toString());
        return false;
      }

    }

    /**
     * The time and utctime types need no source name. All other types need a non-empty one.
     */
    public String checkConsistancy()
    {
        // A null result means the object is consistent. The XML handler throws any returned text
        // as a parse error.
        if ((InfocastPacket.TYPE_TIME==type) || (InfocastPacket.TYPE_UTC_TIME==type))
            return null;
        else if((null==sourceName) || (0==sourceName.length()) )
            return "source-name not set for object " + getReadableName();
        return null;
    }

    public void setName(String name) throws Exception
    {
        // Example: a 40-character generic name is kept in longName and replaced by "....." plus 24
        // hex digits, which are the first 12 bytes of its MD5 over UTF-8. That gives 5 + 24 = 29
        // characters, exactly LONG_NAME, so it still fits the packet header.
        if(name.length()>LONG_NAME)
        {
            // This uses the type set so far. setType repeats the check from the other side, so a
            // long non-generic name is rejected whichever element comes first.
            if(InfocastPacket.TYPE_GENERIC!=type)
            {
                String tname = InfocastPacket.typeToString(type);
                throw new Exception("Name to long for type="+tname+" (not generic). Name="+name);
            }
            longName=name;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte [] utf8Bytes = name.getBytes("UTF-8");
            checkNameEncoding(name);
            md.update(utf8Bytes);
            byte[] hash = md.digest();
            StringBuffer sb = new StringBuffer(31);
            sb.append(".....");
            for(int i=0 ; i<12 ;i++)
            {
                String hex = Integer.toHexString(hash[i] & 0xFF);
                // toHexString drops leading zeros, so a byte such as 0x0a is padded to two digits.
                // This keeps every shortened name at 29 characters.
                if(1==hex.length())
                    sb.append("0");
                sb.append(hex);
            }
            this.name = sb.toString();
        }
        else
        {
            checkNameEncoding(name);
            this.name = name;
        }
    }

    public String getSourceName()
    {return sourceName;}

    public void setSourceName(String s) throws Exception
    {
        // A blob's source name is parsed for its real type, which then replaces the blob type.
        // setType("blob") calls back here when a source name is already stored.
        if (type == InfocastPacket.TYPE_BLOB)
        {
            InfocastBlobParser blobParser =  new InfocastBlobParser(s);
            setType(blobParser.type);
        }
        sourceName = s;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    public String getShortSourceType()
    {
        // Example: the class mapped from "file" gives "InfocastFilePacket". A source type without
        // dots is returned whole.
        int dot = sourceType.lastIndexOf('.');
        if(-1!=dot)
            return sourceType.substring(dot+1);
        else
            return sourceType;

    }

    public void setSourceType(String s)
    {
        sourceType = s; /* class name */
        // Short aliases map to packet classes of this package. Any other text is kept as given,
        // and getPacketFactory later loads it as a fully qualified class name.
        if (sourceType.equals("file"))
            sourceType = "com.alratro.server.infocast.packet.InfocastFilePacket";
        if (sourceType.equals("xmlfile"))
            sourceType = "com.alratro.server.infocast.packet.InfocastXMLFilePacket";
        if (sourceType.equals("time"))
            sourceType = "com.alratro.server.infocast.packet.InfocastTimePacket";
        if (sourceType.equals("utctime"))
            sourceType = "com.alratro.server.infocast.packet.InfocastUtcTimePacket";
        if (sourceType.equals("http"))
            sourceType = "com.alratro.server.infocast.packet.InfocastHttpPacket";

    }

    public InfocastPacketFactory getPacketFactory(final InfocastObject obj, final InfocastChannel channel)
        throws Throwable
    {
      try
      {
        /* load the source type class through the system class loader */
        java.lang.Class t = ClassLoader.getSystemClassLoader().loadClass(sourceType);
        // The constructor is looked up with the runtime classes of obj and channel. The target
        // class therefore needs a public constructor declared with exactly those types, as
        // InfocastFilePacket and InfocastHttpPacket have.
        final java.lang.Class[] parameterTypes = new java.lang.Class [] {obj.getClass(), channel.getClass()};
        final java.lang.Object[] initargs = new java.lang.Object [] {obj,channel};
        java.lang.reflect.Constructor constructor = t.getConstructor(parameterTypes);
        // The loaded class must implement InfocastPacketFactory, or this cast throws
        // ClassCastException.
        return (InfocastPacketFactory)  constructor.newInstance(initargs);
      }
      catch (InvocationTargetException e)
      {
        // Rethrows what the constructor itself threw, such as a FileNotFoundException from
        // InfocastFilePacket, rather than the reflection wrapper.
        throw e.getTargetException();
      }
      catch (java.lang.ClassNotFoundException e)
      {
        throw new Exception("InfocatsObject, ClassNotFoundException, Unknown source type: " + sourceType);
      }
      catch (java.lang.NoSuchMethodException e)
      {
        throw new Exception("Unknown source type: " + sourceType);
      }
    }

    /**
     * None (1) becomes 0 and CRC32 (4) becomes 16384, while CRC16 (2) is left as it is. In
     * InfocastPacket.precodingLength, code 16384 puts a 4-byte trailer on every packet instead of
     * only on the last.
     */
    public void enableOisPrecoding()
    {
        if (precoding == 1)
            precoding = 0;
        else if (precoding == 4)
            precoding = 16384;
    }

    public int getPrecoding()
    {
        return precoding;
    }

    public void setPrecoding(final String name)
        throws Exception
    {
        // Names are matched without regard to case. The stored codes are the precodingType values
        // that InfocastPacket uses to size the trailer: 4 bytes for CRC32 and 2 for CRC16.
        if (name.equalsIgnoreCase("CRC32"))
            precoding = 4;
        else if (name.equalsIgnoreCase("CRC16"))
            precoding = 2;
        else if (name.equalsIgnoreCase("none"))
            precoding = 1;
        else
          throw new Exception("Unknown precoding \"" + name + "\"");
    }

    public int getType()
    {
        return type;
    }


    public void setType(String name)
        throws Exception
    {
        // Generic returns early and skips the long-name check at the end, because long names are
        // allowed for generic.
        if (name.equalsIgnoreCase("generic"))
        {
            type = InfocastPacket.TYPE_GENERIC;
            return;
        }
        else if (name.equalsIgnoreCase("blob"))
        {
            type = InfocastPacket.TYPE_BLOB;
            // Running setSourceName again lets the blob parser derive the type when the source
            // name was read before the type.
            if(null!=sourceName)
                setSourceName(sourceName);
        }
        else if (name.equalsIgnoreCase("infocastinfo"))
            type = InfocastPacket.TYPE_INFOCASTINFO;
        else if (name.equalsIgnoreCase("bootcastfile"))
            type = InfocastPacket.TYPE_BOOTCAST_FILE;
        else if (name.equalsIgnoreCase("bootcastinfo"))
            type = InfocastPacket.TYPE_BOOTCAST_INFO;
        else if (name.equalsIgnoreCase("softwarecontrol"))
            type = InfocastPacket.TYPE_SOFTWARE_CONTROL;
        else if (name.equalsIgnoreCase("software"))
            type = InfocastPacket.TYPE_SOFTWARE;
        else if (name.equalsIgnoreCase("biossw"))
            type = InfocastPacket.TYPE_SOFTWARE;
        else if (name.equalsIgnoreCase("time"))
            type = InfocastPacket.TYPE_TIME;
        else if (name.equalsIgnoreCase("utctime"))
            type = InfocastPacket.TYPE_UTC_TIME;
        else
          throw new Exception("Unknown Infocast type \"" + name + "\"");

        // Every recognized type except generic reaches this check, so a long name already stored
        // by setName makes any of them fail.
        if(null!=longName)
            throw new Exception("Long names (>" + LONG_NAME + " chars) are only allowed for type generic, trying to set type="+name);
    }

    public void setDelay(int delay)
            throws Exception
    {
        this.delay = delay;
    }

    public int getDelay()
    {return delay;}

    public String toString()
    {
        StringBuffer buf = null;
        // Example: name "abc" prints as "object abc ...". A shortened name prints as the hashed
        // name followed by the long name in brackets.
        if(null==longName)
        {
            buf= new StringBuffer(name.length()+1);
            buf.append(name);
        }
        else
        {
            buf = new StringBuffer(name.length()+longName.length()+3);
            buf.append(name);
            buf.append("[");
            buf.append(longName);
            buf.append("]");
        }
        return ("object " + buf +
                " sourcename=" + sourceName +
                " sourcetype=" + getShortSourceType() +
                " precoding=" + precoding +
                " type=" + type +
                " delay=" + delay);
    }
}
