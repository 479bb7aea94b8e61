package com.alratro.server.infocast.config;

import com.alratro.server.infocast.channel.InfocastChannel;

/**
 * InfocastConfig
 * <p>
 * The channels and failover settings that the server is started with.
 */
public interface InfocastConfig
{
  public InfocastChannel getChannel(int i);

  public int getChannelCount();

  public FailoverConfig getFailoverConfig();

  public boolean shouldUpdate();

  public void updateConfig() throws Exception;
}
