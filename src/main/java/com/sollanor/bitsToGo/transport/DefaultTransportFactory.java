/*
 * Hands out one shared DefaultTransport, made on the first call to transport(). Creating it opens
 * stdin and stdout for the divert connection, and later calls return that same instance.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.transport.spi.Transport;
import com.sollanor.bitsToGo.transport.spi.TransportFractory;

import java.io.IOException;

public class DefaultTransportFactory implements TransportFractory
{
  static DefaultTransportFactory _factory = new DefaultTransportFactory();
  
  public static DefaultTransportFactory factory()
  {
    return _factory;
  }
  
  
  DefaultTransport _sharedTransportInstance = null;
  
  
  @Override
  public Transport transport() throws IOException
  {
    if(_sharedTransportInstance == null) _sharedTransportInstance = new DefaultTransport();
    return _sharedTransportInstance;
  }
  
}
