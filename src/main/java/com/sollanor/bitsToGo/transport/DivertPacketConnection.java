/*
 * Connection over the process's own standard input and output: connect ignores host and port and
 * only sets the streams, and a later listen starts reading stdin. Its fixed name also names the
 * reader thread.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.utils.Log;

import java.io.IOException;

public class DivertPacketConnection extends BaseConnection implements DataConnection,
                       Runnable
{


  public DivertPacketConnection()
  {
  }

  @Override
  public String toString()
  {
    return "DivertPacketConnection";
  }
  
  @Override
  public void shutdown()
  {
    Log.message("DiverPacketConnection.shutdown");
    super.shutdown();
  }

  @Override
  public void connect(String host, int port) throws IOException
  {
    _is = System.in;
    _os = System.out;
  }
}
