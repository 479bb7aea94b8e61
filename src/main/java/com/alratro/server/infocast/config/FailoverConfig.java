package com.alratro.server.infocast.config;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * FailoverConfig
 * <p>
 * Where the heartbeats of the active server go, and how long a standby server waits for them.
 */
public class FailoverConfig
{
  private boolean enabled = false;
  private InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 5001);
  private int ttl = 1;
  private int timeout = 3000;
  private String advanced = "";

  public boolean isEnabled()
  {return enabled;}

  public void setEnabled(boolean enabled)
  {this.enabled = enabled;}

  public InetSocketAddress getAddress()
  {return address;}

  /**
   * address is host:port, the host a name or an IP address, unicast or multicast.
   */
  public void setAddress(String address) throws Exception
  {
    int colon = address.lastIndexOf(':');
    if (-1 == colon)
      throw new Exception("Failover address \"" + address + "\" has no port");
    this.address = new InetSocketAddress(InetAddress.getByName(address.substring(0, colon)),
                                         Integer.parseInt(address.substring(colon + 1)));
  }

  public int getTtl()
  {return ttl;}

  public void setTtl(String ttl)
  {this.ttl = Integer.parseInt(ttl);}

  /**
   * @return int milliseconds without a heartbeat before a standby server takes over
   */
  public int getTimeout()
  {return timeout;}

  public void setTimeout(String timeout)
  {this.timeout = Integer.parseInt(timeout);}

  public void setAdvanced(String advanced)
  {this.advanced = advanced;}

  public String toString()
  {
    return ("failover address=" + address.getAddress().getHostAddress() + ":" + address.getPort() +
            " ttl=" + ttl +
            " timeout=" + timeout +
            " advanced=" + advanced);
  }
}
