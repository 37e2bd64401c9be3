/*
 * Base for stream-backed connections: a subclass's connect sets _is and _os (and host and port),
 * then calls listen, which wraps them in channels and starts a reader thread running run. run
 * reads into one growable buffer and hands it to the consumer one message at a time, keeping
 * partial bytes for the next read. End of input is reported to the consumer as a null buffer, and
 * so is a read error that shutdown did not cause when reconnect is off. sendData writes through
 * the same channel pair from any thread, and shutdown closes both channels and interrupts the
 * reader.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.transport.spi.DataConnection;
import com.sollanor.bitsToGo.transport.spi.Transport;
import com.sollanor.bitsToGo.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public abstract class BaseConnection extends BaseDataExchanger 
                                     implements DataConnection, 
                                                Runnable
{
  static final int _IO_BUFFER_SIZE_ = 1024;
  
  //--Can be set on client side
  Transport    _transport;
  String       _host;
  int          _port;
  //-- end of the list
  
  protected InputStream      _is;
  protected OutputStream     _os;

  protected ReadableByteChannel _rch;
  protected WritableByteChannel _wch;
  
  
  /**
   * Reader thread started by listen; it stays null until then, so join returns at once.
   */
  Thread _thread        = null;
  /**
   * Set by shutdown and cleared by listen; the reader loop checks it before each read.
   */
  boolean _timeToDie    = false;
  
  
  @Override
  public void start() throws IOException
  {
    Log.message("BaseConnection.start : " + this);
  }
  
  @Override
  public void stop() throws IOException
  {
    Log.message("BaseConnection.stop : " + this);
  }
  
  /**
   * Waits for the reader thread to end and retries after each interrupt, so it returns only once
   * the thread has died or when no thread was started.
   */
  public void join() throws IOException
  {
    while(true)
    {
      try
      {
        if (_thread  != null) _thread.join();
        return;
      }
      catch(InterruptedException ie)
      {
      }
    }
  }
  
  private ByteBuffer _ioBuffer;
  /**
   * Creates the 1024-byte buffer lazily; after run swaps in a larger buffer, this returns that
   * one.
   */
  protected synchronized ByteBuffer ioBuffer()
  {
    if(_ioBuffer == null)
    {
      _ioBuffer = ByteBuffer.allocate(_IO_BUFFER_SIZE_);
    }
    return _ioBuffer;
    
  }
  /**
   * When set, an I/O error in run calls connect again with the same host and port.
   */
  boolean _reconnectOnFailure = false;
  
  public Transport transport()
  {
    return this._transport;
  }
  
  public void   setTransport(Transport transport)
  {
    this._transport = transport;
  }
  @Override
  public String toString()
  {
    // listen reads this label when it creates the reader thread, so it also becomes the thread's
    // name.
    if(_host != null)
    {
      return "SocketBasedConnection " + _host + ":" + _port;
    }
    
    return super.toString();
  }
  
  
  
  @Override
  public synchronized void sendData(ByteBuffer buffer) throws IOException
  {
    // A channel write may take only part of the buffer, so this loops until nothing remains.
    // synchronized keeps two senders from interleaving their bytes, and the flush after each write
    // pushes bytes out of a buffered stream.
    while(buffer.remaining() > 0)
    {
      _wch.write(buffer);
      _os.flush();
    }
  }
  
  abstract public void connect(String host, int port) throws IOException;
  
  public void shutdown()
  {
    // Set before the channels close, so the I/O error this causes in run is not reported to the
    // consumer as a read error.
    this._timeToDie = true;
    try
    {
      _rch.close();
    }
    catch(Throwable t){}
    
    try
    {
      _wch.close();
    }
    catch(Throwable t){}
    
    this._thread.interrupt();
    
  }
  protected void listen()
  {
    // The channels exist before the thread starts, so sendData may be called at once.
    _rch = Channels.newChannel(_is);
    _wch = Channels.newChannel(_os);
    _timeToDie = false;
    _thread    = new Thread(this);
    _thread.setName(this.toString());
    _thread.start();
    
    
  }
  
  public void run()
  {
    int bytesCount;
    while( ! _timeToDie)
    {
      bytesCount          = 0;
      try
      {
        ByteBuffer bb     = ioBuffer();

        // Blocks on a single byte first, so the channel read below runs only once data has
        // arrived.
        int   firstByte   = _is.read();
        
        if(firstByte >= 0)
        {
          bb.put((byte)firstByte);
          bytesCount = _rch.read(bb);
          // The first byte is already in the buffer, so the count is at least 1 even when the
          // channel read returns 0 or -1; an end of input here shows up on the next single-byte
          // read.
          if(bytesCount <= 0) bytesCount = 1;
        }
        else
        {
          bytesCount = -1;
        }
        
        
        
        if(bytesCount >= 0)
        {
          if (bytesCount == 0)
          {
            Log.message("read 0 bytes : " + this);
          }
          else
          {
            
            // Switches the buffer from filling to draining: the limit becomes the end of the data
            // and the position goes back to 0.
            bb.flip();
            
            while(bb.remaining() > 0)
            {
              try
              {
                // mark records where this message starts. If the consumer throws
                // BufferUnderflowException because the message is incomplete, reset rewinds to
                // that point and the bytes wait for the next read.
                bb.mark();
                _consumer.data(bb, this);
              }
              catch (BufferUnderflowException bue)
              {
                bb.reset();
                
                //TODO XXX Dangerous code as it may cause livelock
                Log.message("BaseConnection.runBaseConnect : not enough data : " + bb.remaining());
                break;
              }
            }
            
            // keep the unconsumed bytes for the next read
            bb.compact();
            // a message larger than the buffer goes on in one twice as large
            if(!bb.hasRemaining())
            {
              // Example: a 1024-byte buffer full of one unfinished message is flipped and copied
              // into a 2048-byte buffer, and the next read appends after byte 1024.
              bb.flip();
              _ioBuffer = ByteBuffer.allocate(2 * bb.capacity()).put(bb);
            }
          }
        }
        else
        {
          Log.message("read eof : " + this + " : " + this._consumer);
          // A null buffer tells the consumer that the stream has ended.
          _consumer.data(null, this);
          break;
        }
      }
      catch(IOException ie)
      {
        Log.message("BaseConnection.run : Got exception : " + ie);
        // Errors close both channels; with reconnect on, connect reopens the streams and starts a
        // new reader thread, which takes over from this one. Otherwise a read error that no
        // shutdown caused ends the stream for the consumer, as end of file does.
        boolean readError = !_timeToDie;
        // shutdown sets _timeToDie, which is why readError must be taken before this call.
        shutdown();
        
        if(_reconnectOnFailure)
        {
          try
          {
            connect(_host, _port); 
          }
          catch(IOException ie1)
          {
            Log.message("BaseConnection.run : Fail to reconnect : " + ie1);
          }
        }
        else if(readError)
        {
          _consumer.data(null, this);
        }
        break;
      }
    }
  }
}
