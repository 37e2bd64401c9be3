/*
 * A SOCKS connection tagged with the UDP protocol whose two setup steps both throw IOException, so
 * a connect with a target host fails. start, which sends no target request, does not reach them.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.protocol.UDP;

import java.io.IOException;

public class SOCKSProxyUDPConnection extends SOCKSProxyConnection
{

  public SOCKSProxyUDPConnection()
  {
    super(UDP.protocol());
  }

  @Override
  public void setupSOCKS4Connection(String addr, int port) throws IOException
  {
    throw new IOException("Not Supported");
  }

  @Override
  public void setupSOCKS5Connection(String addr, int port) throws IOException
  {
    throw new IOException("Not Implemented");
    
  }

}
