/*
 * Holds the state shared by all data exchangers: an opaque context object for callers, and the
 * consumer that onData sets to receive incoming data. Subclasses supply sendData.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.transport.spi.DataExchanger;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class BaseDataExchanger implements DataExchanger
{
  protected Object _context               = null;
  protected DataConsumer _consumer        = null;
  
  
  public Object getContext()
  {
    return this._context;
  }
  
  public void   setContext(Object context)
  {
    this._context = context;
  }

  @Override
  public void onData(DataConsumer consumer)
  {
    _consumer = consumer;
  }
  
  @Override
  public abstract void sendData(ByteBuffer data) throws IOException;
}
