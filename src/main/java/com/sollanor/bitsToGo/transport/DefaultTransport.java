/*
 * Joins the process's standard input and output to the proxy connections. Data read from the
 * divert connection (stdin) passes to this transport's consumer, and sendData writes to stdout.
 * Connections made through getConnection come from the connection factory, are tagged with this
 * transport and are kept so that shutdown can close them all.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.protocol.spi.Protocol;
import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.transport.spi.DataExchanger;
import com.sollanor.bitsToGo.transport.spi.Transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DefaultTransport extends BaseDataExchanger implements 
                                                                   Transport,
                                                                   DataExchanger.DataConsumer
{
  /**
   * Reads stdin and writes stdout; this transport is its consumer.
   */
  DivertPacketConnection  _divertPacketConnection = null;
  
  
  ArrayList<DataConnection> _connections;
  
  /**
   * Opens stdin and stdout; reading starts only once onData gives this transport its consumer.
   */
  public DefaultTransport() throws IOException
  {
    _connections                = new ArrayList<DataConnection>();
    
    _divertPacketConnection     = new DivertPacketConnection();
    _divertPacketConnection.setTransport(this);
    _divertPacketConnection.connect(null, 0);
    
    _divertPacketConnection.onData(this);
  }
  
  @Override
  public void onData(DataConsumer consumer)
  {
    super.onData(consumer);
    _divertPacketConnection.listen();
  }
  
  @Override
  public DataConnection getConnection(Protocol protocol, String host, int port) throws IOException
  {

    DataConnection result = DefaultConnectionFactory.factory().getConnection(protocol, host, port);
    // Tracked here so that shutdown closes it.
    result.setTransport(this);
    _connections.add(result);
    
    return result;
  }
  
  @Override
  public void sendData(ByteBuffer data) throws IOException
  {
    _divertPacketConnection.sendData(data);
  }
  
  public void shutdown()
  {
    // Removing from the front until the list is empty closes each connection once; the divert
    // connection is closed last.
    while(_connections.size() > 0)
    {
      _connections.remove(0).shutdown();
    }
    
    _divertPacketConnection.shutdown();
  }


  @Override
  public void data(ByteBuffer data, DataExchanger producer)
  {
    // The producer is dropped and this transport is named instead, so consumers see a single
    // source. A null end-of-input buffer passes through unchanged.
    _consumer.data(data, this);
  }
}
