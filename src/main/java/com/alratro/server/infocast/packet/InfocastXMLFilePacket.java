/*
 * Checks an XML source file with a validating SAX parser, then broadcasts the file's raw bytes
 * through the inherited packet cache. The constructor parses the file once, only to report
 * problems. It then opens the file again as a byte stream and passes it to setStream. The cached
 * packets therefore hold the file exactly as stored, not a parsed form.
 */
package com.alratro.server.infocast.packet;

import com.alratro.server.core.InfocastMain;
import com.alratro.server.infocast.channel.InfocastChannel;

import java.io.FileInputStream;
import java.io.FileReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class InfocastXMLFilePacket extends InfocastPacketCache {
    
    protected static final String VALIDATION_FEATURE_ID = 
        "http://xml.org/sax/features/validation";

    protected static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /**
     * Only prints each problem; since no handler throws, warnings and validation errors do not
     * stop parsing or construction.
     */
    class ErrorHandler extends DefaultHandler {
        /**
         * Warning.
         */
        public void warning(SAXParseException e) 
            throws SAXException {
            printError("Warning", e);
        }

        /** Error. */
        public void error(SAXParseException e) 
            throws SAXException {
            printError("Error", e);
        }

        /** Fatal error. */
        public void fatalError(SAXParseException e)
            throws SAXException {
            printError("Fatal Error", e);
        }

        /**
         * Message form: type, then the last path segment of the system id when there is one, then
         * " in " and the source name, then @[line:column] and the parser's message.
         */
        protected void printError(String type, SAXParseException e) {
            
            String message = "" + type;
            
            if(e == null)
            {
                message = message + "!!!";
            }

            String systemId = e.getSystemId();
            if(systemId != null) {
                int index = systemId.lastIndexOf('/');
                if (index != -1)
                    systemId = systemId.substring(index + 1);
                message = message + systemId;
            }
            
            message = message + " in " + object.getSourceName();
            
            // print error
            message = message +  "@[";
            message = message +  e.getLineNumber(); 
            message = message +  ':'; 
            message = message +       e.getColumnNumber(); 
            message = message +  "] ";
            message = message +  e.getMessage();
            InfocastMain.print(message);

        }
    }
    
    public InfocastXMLFilePacket(InfocastObject obj, InfocastChannel chan)
        throws Exception
    {
        super(obj, chan);

        XMLReader parser = null;
        try 
        {
            // Requests the Xerces parser by class name; if it cannot be created, the error is
            // printed and rethrown, so the object is never built.
            parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
        }
        catch (Exception e)
        {
            InfocastMain.print("error: Unable to instantiate parser (" 
                     + DEFAULT_PARSER_NAME + ")");
            throw e;
        }
        parser.setErrorHandler(new ErrorHandler());
        parser.setFeature(VALIDATION_FEATURE_ID, true);
        // do not resolve external general entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);

        FileReader fr = new FileReader(obj.getSourceName());
        parser.parse(new InputSource(fr));

        FileInputStream fis = new FileInputStream(obj.getSourceName());
        // available() on a freshly opened file stream is taken as the whole data length, which
        // sets the packet count.
        setStream(fis, fis.available());

    }
}
