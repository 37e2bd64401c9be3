/*
 * Base for connections through a SOCKS proxy. When no password is configured, connect tries a
 * SOCKS4 request first; on failure it starts over on a new socket with SOCKS5, which negotiates
 * either no authentication or user name and password. The request for the target is left to
 * subclasses through the two setup methods. start runs the same handshake with no target and then
 * closes everything. fill reads the proxy's fixed-size replies.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.Configuration;
import com.sollanor.bitsToGo.protocol.spi.Protocol;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

public abstract class SOCKSProxyConnection extends SocketBasedConnection
{
  // One log for all SOCKS connections, opened by the first.
  static PrintStream log;
  
  /**
   * Protocol carried by this connection, set by the subclass constructor.
   */
  protected Protocol                       _protocol;
  
  String _proxyHost = Configuration.proxyHost();
  int    _proxyPort = Configuration.proxyPort();
  
  String _proxyUser     = Configuration.userName();
  String _proxyPassword = Configuration.secret(); 
  
  public SOCKSProxyConnection(Protocol protocol)
  {
    super();
    _protocol      = protocol;
    
    // If the file cannot be opened, standard error serves as the log.
    if(log == null)
    {
      try
      {
        log = new PrintStream(new FileOutputStream("/tmp/wow2go.log"));
      }
      catch(FileNotFoundException fnfe)
      {
        log = System.err;
      }
    }
  }
  
  @Override
  public void start() throws IOException
  {
    super.start();
    
    try
    {
      // With a null host no target request is sent: the SOCKS4 step does nothing, and the SOCKS5
      // step, when it runs, stops after authentication. listen is skipped too.
      connect(null, 0);
    }
    finally
    {
      // Closes streams and socket whether or not the handshake worked, so start leaves nothing
      // open. Failed closes, including those on streams that were never opened, are ignored.
      try
      {
        _is.close();
      }
      catch(Throwable t){}
      
      try
      {
        _os.close();
      }
      catch(Throwable t){}
      
      if (_socket != null) _socket.close();
      
      _socket = null;
    }
  }
  
  
  @Override
  public void connect(String host, int port) throws IOException
  {
    // SOCKS4 is tried only when no password is configured, since a SOCKS4 request carries just a
    // user id.
    if ( _proxyPassword == null || _proxyPassword.length() == 0)
    {
      _socket = new Socket(_proxyHost, _proxyPort);
      _is = _socket.getInputStream();
      _os = _socket.getOutputStream();
      
      try
      {
        doSOCKS4Connect(host, port);
      }
      catch (IOException ioe)
      {
        log.println("SOCKS.connect : Fail to connect as SOCKS4");
        try
        {
          _is.close();
        }
        catch(Throwable t){}
        
        try
        {
          _os.close();
        }
        catch(Throwable t){}
        
        _socket.close();
        
        // Clearing _socket makes the block below retry with SOCKS5 on a fresh socket.
        _socket = null;
      }
    }
    
    if (_socket == null)
    {
      _socket = new Socket(_proxyHost, _proxyPort);
      _is = _socket.getInputStream();
      _os = _socket.getOutputStream();
      
      doSOCKS5Connect(host, port);
    }
    
    // Only a real target starts the reader thread; the probe from start leaves none running.
    if (host != null) listen();
  }
  
  
  public void doSOCKS4Connect(String addr, int port) throws IOException
  {
    if(addr != null)
    {
      setupSOCKS4Connection(addr, port);
    }
  }
  
  abstract public void setupSOCKS4Connection(String addr, int port) throws IOException;
  
  public void doSOCKS5Connect(String addr, int port) throws IOException
  {
    try
    {
      _socket.setTcpNoDelay(true);
      byte buf[] = new byte[1024];
      int index = 0;
      // version 5
      buf[index++] = 5;
      // Two methods supported
      buf[index++] = 2;
      // Method 0 : No Auth
      buf[index++] = 0;
      // Method 2 : User name + password
      buf[index++] = 2;

      _os.write(buf, 0, index);

      // The reply is two bytes: the version and the method the proxy chose.
      fill(_is, buf, 2);

      boolean check = false;
      String authenticateMessage = "Proxy fail to authenticate";
      switch (buf[1]&0xff)
      {
      case 0:
        check = true;
        break;
      case 2:
        // User name and password sub-negotiation: version 1, user length, user bytes, password
        // length, password bytes. The second byte of the reply is 0 on success. Example: user "ab"
        // and password "xyz" give 1,2,a,b,3,x,y,z, which is 8 bytes.
        if(_proxyUser == null || _proxyPassword == null)
        {
          authenticateMessage = "Proxy requires user name/password";
          break;
        }
        
        index = 0;
        buf[index++] = 1;
        buf[index++] = (byte) _proxyUser.length();
        System.arraycopy(_proxyUser.getBytes(), 0, buf, index, _proxyUser.length());
        index += _proxyUser.length();
        buf[index++] = (byte) _proxyPassword.length();
        System.arraycopy(_proxyPassword.getBytes(), 0, buf, index, _proxyPassword.length());
        index += _proxyPassword.length();
        _os.write(buf, 0, index);
        fill(_is, buf, 2);
        if (buf[1] == 0)
        {
          check = true;
        }
        break;
      // Any other method choice leaves check false and fails with the default message.
      default:
        break;
      }
      if (!check)
      {
        try
        {
          _socket.close();
        }
        catch (Exception eee)
        {
        }
        throw new IOException(authenticateMessage);
      }

      
      if(addr != null)
      {
        setupSOCKS5Connection(addr, port);
      }
    } 
    catch (RuntimeException effe)
    {
      log.println("Proxy internal error : " + effe);
      effe.printStackTrace(log);
      
      // Runtime failures are logged with their stack trace and turned into IOException, so callers
      // see one exception type.
      throw new IOException("Proxy internal error (" + effe + ")");
    }
    catch (IOException ee)
    {
      // Any I/O failure closes the socket before rethrowing; the check above may already have
      // closed it.
      try
      {
        if (_socket != null) _socket.close();
      }
      catch (Exception eee)
      {
      }
      throw ee;
    }

  }
  
  abstract public void setupSOCKS5Connection(String addr, int port) throws IOException;
  /**
   * Reads exactly len bytes into buf from index 0, looping over short reads. Example: len 4 with
   * reads of 1 and 3 bytes ends after two calls. End of stream throws; a read of 0 waits 500 ms
   * and retries, ignoring interrupts.
   */
  protected void fill (InputStream in, byte[] buf, int len) throws IOException 
  {
    int s = 0;
    while (s < len)
    {
      int i = in.read(buf, s, len - s);
      if (i < 0) 
      {
        throw new IOException("Proxy fail to connect");
      } 
      else if (i == 0) 
      {
        try 
        {
          Thread.sleep(500);
        } 
        catch (java.lang.InterruptedException eee) 
        {
        }
        continue;
      }
      s += i;
    }
  }
}
