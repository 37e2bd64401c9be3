/*
 * Creates outgoing connections whose kind depends on the configured proxy type (compared ignoring
 * case) and on the requested protocol. It also manages one optional control connection of the same
 * proxy type. start builds and starts that control connection; stop and join pass through to it,
 * and join then also waits on the shared transport's divert connection. getConnection gives each
 * new connection the IP protocol as its consumer before connecting it.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.Configuration;
import com.sollanor.bitsToGo.protocol.IP;
import com.sollanor.bitsToGo.protocol.TCP;
import com.sollanor.bitsToGo.protocol.UDP;
import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.spi.ConnectionFactory;
import com.sollanor.bitsToGo.transport.spi.DataConnection;

import java.io.IOException;

public class DefaultConnectionFactory implements ConnectionFactory
{
  /**
   * Single shared instance returned by factory().
   */
  static final DefaultConnectionFactory _factory = new DefaultConnectionFactory();
  public static DefaultConnectionFactory factory()
  {
    return _factory;
  }

  
  /**
   * Static, so there is one control connection per process. It stays null when the proxy type is
   * none of ssh, http or socks, and stop and join then skip it.
   */
  static DataConnection     _controlConnection = null;
  
  
  
  /* (non-Javadoc)
   * @see com.sollanor.bitsToGo.transport.spi.ConnectionFactory#start()
   */
  @Override
  public void start() throws IOException
  {
    String proxyType = Configuration.proxyType();

    if(proxyType.equalsIgnoreCase("ssh"))
    {
      _controlConnection = new SSHTCPConnection();
    }
    else if (proxyType.equalsIgnoreCase("http"))
    {
      _controlConnection = new HTTPProxyTCPConnection();
    }
    else if (proxyType.equalsIgnoreCase("socks"))
    {
      _controlConnection = new SOCKSProxyTCPConnection();
    }
    
    if(_controlConnection != null) _controlConnection.start();
  }
  
  /* (non-Javadoc)
   * @see com.sollanor.bitsToGo.transport.spi.ConnectionFactory#stop()
   */
  @Override
  public void stop() throws IOException
  {
    if(_controlConnection != null) _controlConnection.stop();
  }


  /* (non-Javadoc)
   * @see com.sollanor.bitsToGo.transport.spi.ConnectionFactory#join()
   */
  @Override
  public void join() throws IOException
  {
    if(_controlConnection != null) _controlConnection.join();
    // Runs until the divert connection's input ends.
    ((DefaultTransport) DefaultTransportFactory.factory().transport())._divertPacketConnection.join();
  }


  /* (non-Javadoc)
   * @see com.sollanor.bitsToGo.transport.spi.ConnectionFactory#getConnection(com.sollanor.bitsToGo.protocol.spi.Protocol, java.lang.String, int)
   */
  @Override
  public DataConnection getConnection(Protocol protocol, String host, int port) throws IOException
  {
    DataConnection result = null;
    
    String proxyType = Configuration.proxyType();
    
    // Support by proxy type: http gives TCP only, socks gives TCP and UDP, and ssh gives TCP only.
    // Any other pairing throws IOException before a connection is made. Example: type "SOCKS" with
    // the UDP protocol yields a SOCKSProxyUDPConnection.
    if(proxyType.equalsIgnoreCase("http"))
    {
      if(protocol == TCP.protocol())
      {
        result = new HTTPProxyTCPConnection();
      }
      else if (protocol == UDP.protocol())
      {
        throw new IOException("Not supported protocol : " + protocol);  
      }
      else
      {
        throw new IOException("Not supported protocol : " + protocol);
      }
    }
    else if (proxyType.equalsIgnoreCase("socks"))
    {
      if(protocol == TCP.protocol())
      {
        result = new SOCKSProxyTCPConnection();
      }
      else if(protocol == UDP.protocol())
      {
        result = new SOCKSProxyUDPConnection();
      }
      else
      {
        throw new IOException("Not supported protocol : " + protocol);
      }
    }
    else if (proxyType.equalsIgnoreCase("ssh"))
    {
      if(protocol == TCP.protocol())
      {
        result = new SSHTCPConnection();
      }
      else
      {
        throw new IOException("Not supported protocol : " + protocol);
      }
    }
    else
    {
      throw new IOException("Not supported connection : " + proxyType);
    }
    
    // The returned connection is already connected and, for most types, already listening, so it
    // needs its consumer first: a destination may speak first.
    result.onData(IP.protocol());
    result.connect(host, port);
    return result;
  }

}
