package com.alratro.server.infocast.config;

/**
 * InfocastBlobParser
 * <p>
 * Takes a blob object's infocast type from the extension of its source name, for example
 * "software" from "updates/set-top.software".
 */
public class InfocastBlobParser
{
  public String type;

  public InfocastBlobParser(String sourceName) throws Exception
  {
    // Only the last path segment counts, so a dot in a host or folder name is not an extension.
    String segment = sourceName.substring(sourceName.lastIndexOf('/') + 1);
    int dot = segment.lastIndexOf('.');
    if (-1 == dot)
      throw new Exception("Blob source name \"" + sourceName + "\" has no type extension");
    type = segment.substring(dot + 1);
    if (type.equalsIgnoreCase("blob"))
      throw new Exception("Blob source name \"" + sourceName + "\" can't have the type blob");
  }
}
