package com.alratro.server.infocast.config;

import com.alratro.server.core.InfocastMain;
import com.alratro.server.infocast.channel.InfocastChannel;
import com.alratro.server.infocast.packet.InfocastObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * InfocastXMLConfig
 * <p>
 * XML parsing code.
 */
public class InfocastXMLConfig extends DefaultHandler
    implements InfocastConfig
{

  protected String file;
  protected Vector channels = new Vector();
  private String currentElement; // The current element being read in
  private String elementData = ""; // Any data read in not at same time as element tag, can occur multiple times
  private InfocastObject obj;
  private InfocastChannel channel = null;
  private FailoverConfig failover = new FailoverConfig();
  private boolean update = true;
  private Locator location;

  /**
   * getChannel
   *
   * @param i int
   * @return InfocastChannel
   */
  public InfocastChannel getChannel(int i)
  {return (InfocastChannel)channels.get(i);}

  /**
   * getChannelCount
   *
   * @return int
   */
  public int getChannelCount()
  {return channels.size();}

  /**
   * getFailoverConfig
   *
   * @return FailoverConfig
   */
  public FailoverConfig getFailoverConfig()
  {return failover;}

  /**
   * setDocumentLocator
   *
   * @param locator Locator
   */
  public void setDocumentLocator(Locator locator)
  {
    // The parser's locator, kept so that the SAXParseExceptions thrown from endElement and
    // parseData can carry the current position.
    location = locator;
  }

  /**
   * startElement
   *
   * @param uri String
   * @param localName String
   * @param qName String
   * @param attributes Attributes
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes)

  {
    // Records the innermost open tag. parseData uses it to decide which field the collected text
    // belongs to. It is not reset at end tags.
    currentElement = qName;
    // A new channel or object replaces the previous one. It is only stored when its matching end
    // tag arrives.
    if (qName.equalsIgnoreCase("channel"))
      channel = new InfocastChannel();
    if (qName.equalsIgnoreCase("object"))
      obj = new InfocastObject();
  }

  /**
   * endElement
   *
   * @param uri String
   * @param localName String
   * @param qName String
   */
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    // Text collected since the last end tag is applied before the channel or object is stored, so
    // the value of its last child is included.
    if (elementData != "")
    {
      parseData(elementData);
      elementData = "";
    }
    if (qName.equalsIgnoreCase("channel"))
      channels.add(channel);
    if (qName.equalsIgnoreCase("object"))
    {
      // An object is rejected without a non-empty name and a consistent configuration before it is
      // added to the current channel.
      String name= obj.getName();
      if(null==name || 0==name.length())
        throw new SAXParseException("Object name not set.", location);
      String consistancyError = obj.checkConsistancy();
      if(null!=consistancyError)
        throw new SAXParseException(consistancyError, location);
      channel.addObject(obj);
    }
    // Failover is enabled just by the presence of a failover element, whatever it contains.
    if (qName.equalsIgnoreCase("failover"))
      failover.setEnabled(true);
  }

  /**
   * If no channel tag was seen, the channel of global properties becomes the only channel. It is
   * still null if no text was read at all.
   */
  public void endDocument()
  {
    if (channels.size()==0)
      channels.add(channel);
  }

  /**
   * characters
   *
   * @param ch char[]
   * @param start int
   * @param length int
   */
  public void characters(char[] ch, int start, int length)
  {
    String data = new String(ch, start, length);

    // Text starting with a newline is dropped, and so is text starting with a space unless it
    // continues a value. This skips indentation between tags, but it also drops any value that
    // begins with a space.
    if (((ch[start] == ' ') && (elementData.length() == 0)) || (ch[start] == '\n') || (length==0))
      return;

    // Text before any channel tag creates a channel that holds global properties.
    if (channel == null) // if there isn't a current <channel> tag, set to global properties
            channel = new InfocastChannel();

    // Data may arrive over several characters calls, so collect it
    elementData = elementData + data;
  }

  private void parseData(final String data)
  {
    try
    {
      // Numeric fields go through Integer.parseInt. Both bandwidth-limit and bit-rate set bitRate,
      // so the later one in the document wins.
      if (currentElement.equalsIgnoreCase("ip-port-number"))
        channel.port = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("ip-address"))
        channel.setAddr(data);
      else if (currentElement.equalsIgnoreCase("payload-size"))
        channel.payloadSize = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("time-to-live"))
        channel.timeToLive = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("bandwidth-limit"))
        channel.bitRate = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("bit-rate"))
        channel.bitRate = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("burst-delay"))
        channel.burstDelay = Integer.parseInt(data);
      else if (currentElement.equalsIgnoreCase("signature-type"))
        channel.setSignatureType(data);
      else if (currentElement.equalsIgnoreCase("protocol"))
        channel.setProtocol(data);
      else if (currentElement.equalsIgnoreCase("name"))
        obj.setName(data);
      else if (currentElement.equalsIgnoreCase("source-type"))
      {
        if (null == data) throw new SAXParseException("source-type not set.", location);
        obj.setSourceType(data);
      }
      else if (currentElement.equalsIgnoreCase("source-name"))
        obj.setSourceName(data);
      else if (currentElement.equalsIgnoreCase("precoding"))
        obj.setPrecoding(data);
      else if (currentElement.equalsIgnoreCase("infocast-type"))
      {
        if (null == data) throw new SAXParseException("type not set.", location);
        obj.setType(data);
      }
      else if (currentElement.equalsIgnoreCase("delay"))
        obj.setDelay(Integer.parseInt(data));
      else if (currentElement.equalsIgnoreCase("address"))
        failover.setAddress(data);
      else if (currentElement.equalsIgnoreCase("ttl"))
        failover.setTtl(data);
      else if (currentElement.equalsIgnoreCase("timeout"))
        failover.setTimeout(data);
      else if (currentElement.equalsIgnoreCase("advanced"))
        failover.setAdvanced(data);
    }
    catch (Exception e)
    {
      // Any failure here, including the SAXParseExceptions thrown above, ends the process with
      // status 1 instead of reaching the parser.
      System.err.println("In " + file + ": " + e);
      System.exit(1);
    }
  }

  /**
   * InfocastXMLConfig
   *
   * @param file String
   */
  public InfocastXMLConfig(String file)
  {
    this.file = file;
    update=true;
  }

  /**
   * shouldUpdate
   *
   * @return boolean
   */
  public boolean shouldUpdate()
  {
    // Returns true only on the first call after construction and false on every call after that.
    if(update)
    {
      update=false;
      return true;
    }
    return false;
  }

  /**
   * warning
   *
   * @param e SAXParseException
   * @throws SAXException
   */
  public void warning(SAXParseException e) throws SAXException
  {
    this.printError("Warning", e);
  }

  /**
   * error
   *
   * @param e SAXParseException
   * @throws SAXException
   */
  public void error(SAXParseException e) throws SAXException
  {
    this.printError("Error", e);
  }

  /**
   * fatalError
   *
   * @param e SAXParseException
   * @throws SAXException
   */
  public void fatalError(SAXParseException e) throws SAXException
  {
    // Only fatal errors stop the parse. Warnings and errors are printed and parsing continues.
    this.printError("Fatal Error", e);
    throw e;
  }

  /**
   * printError
   *
   * @param type String
   * @param e SAXParseException
   */
  protected void printError(String type, SAXParseException e)
  {
    String message = "";

    // get the message
    message += type + " ";
    if (e == null)
      message += "!!!";

    // get the systemid
    String systemId = e.getSystemId();
    if (systemId != null)
    {
      // Keeps only the part after the last slash, for example "file:/etc/infocast.xml" becomes
      // "infocast.xml".
      int lastSlash = systemId.lastIndexOf('/');
      if (lastSlash != -1)
        systemId = systemId.substring(lastSlash + 1);
      message += (systemId);
    }

    // get the line and column number
    message += ("@[");
    message += (e.getLineNumber());
    message += (':');
    message += (e.getColumnNumber());
    message += ("] ");

    // get the exception description
    message += (e.getMessage());
    InfocastMain.print(message);
  }

  /**
   * updateConfig
   *
   * @throws Exception
   */
  public void updateConfig() throws Exception
  {

      try
      {
          // Only the channel list is cleared. The failover settings and the current channel carry
          // over from a previous call.
          channels.clear();
          SAXParserFactory factory = SAXParserFactory.newInstance();
          // The document is validated against its DTD, and violations are reported through error()
          // and warning().
          factory.setValidating(true);
          // Do not resolve external general entities
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.newSAXParser().parse(
              new File(file), this);
      }
      catch (FileNotFoundException e)
      {
          System.err.println("Infocast server: Can't open configuration file: " + e.getMessage());
          System.exit(1);
      }
      catch (SAXParseException e)
      {
          System.err.println("Infocast server: Can't parse configuration file: " + e.getMessage());
          System.exit(1);
      }
  }
}
