/*
 * Opens a TCP tunnel through an HTTP proxy. connect opens a socket to the proxy, sends a CONNECT
 * request with optional Basic credentials, checks the status line for 200, skips the headers, and
 * then starts the reader thread on the same socket. The status line and headers are read byte by
 * byte into the shared I/O buffer, which is cleared afterwards so that the reader thread starts
 * empty.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.Configuration;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.codec.binary.Base64;

public class HTTPProxyTCPConnection extends SocketBasedConnection
{

  String _proxyHost;
  int    _proxyPort;
  
  String _proxyUser     = Configuration.userName();
  String _proxyPassword = Configuration.secret(); 
  
  public HTTPProxyTCPConnection()
  {
    this(null, 0);
  }
  
  /**
   * A null host or a zero port falls back to the configured proxy host or port.
   */
  public HTTPProxyTCPConnection(String proxyHost, int proxyPort)
  {
    super();
    
    _proxyHost = (proxyHost != null) ? proxyHost : Configuration.proxyHost();
    _proxyPort = (proxyPort != 0) ? proxyPort : Configuration.proxyPort();
    
  }
  

  @Override
  public void start() throws IOException
  {
    super.start();
    
    try
    {
      // Only a probe: the socket is closed at once, so start just checks that the proxy is
      // reachable and reports which address failed.
      _socket = new Socket(_proxyHost, _proxyPort);
      _socket.close();
    }
    catch(IOException ioe)
    {
      throw new IOException("Fail to connect to proxy '" + _proxyHost + ":" +_proxyPort + "'");
    }
  }


  @Override
  public void connect(String host, int port) throws IOException
  {
    _host = host;
    _port = port;
    
    _socket = new Socket(_proxyHost, _proxyPort);
    _is = _socket.getInputStream();
    _os = _socket.getOutputStream();
    
    try
    {
      doHTTPConnect();
    }
    catch(IOException ioe)
    {
      // On a failed handshake the socket is closed before the exception is rethrown, and listen is
      // never reached.
      _socket.close();
      throw ioe;
    }
    
    listen();
  }
  
  private void doHTTPConnect() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("CONNECT ");
    sb.append(_host);
    sb.append(':');
    
    sb.append(_port);
    sb.append(" HTTP/1.0\r\n");

    // Basic auth
    if (_proxyUser != null && _proxyPassword != null)
    {
      String credentials = _proxyUser + ":" + _proxyPassword;

      byte[] encodedCredentials = Base64.encodeBase64(credentials.getBytes());
      // Basic credentials are user:password encoded as Base64; the header is sent only when both
      // values are set.
      sb.append("Proxy-Authorization: Basic " + new String(encodedCredentials));
      sb.append("\r\n");
    }
    
    sb.append("\r\n");

    _os.write(sb.toString().getBytes());
    
    _os.flush();
    
    readLine();
    
    String httpReponse = new String(ioBuffer().array(), 0, ioBuffer().limit());
    
    if (!httpReponse.startsWith("HTTP/"))
    {
      throw new IOException("Proxy did not send back a valid response.");
    }

    // Checks the shape of the status line, e.g. "HTTP/1.0 200 Connection established": index 8 is
    // a space, indexes 9 to 11 hold the code, and index 12 is a space.
    if (httpReponse.length() < 14
        || httpReponse.charAt(8) != ' '
        || httpReponse.charAt(12) != ' ')
    {
      throw new IOException("Proxy did not send back a valid response.");
    }

    int errorCode = 0;

    try
    {
      errorCode = Integer.parseInt(httpReponse.substring(9, 12));

    } catch (NumberFormatException ignore)
    {
      throw new IOException("Proxy did not send back a valid response.");
    }

    if (errorCode < 0 || errorCode > 999)
    {
      throw new IOException("Proxy did not send back a valid response (" + errorCode + ")");
    }

    if (errorCode != 200)
    {
      throw new IOException("Proxy refuse to connect (" + errorCode + ")");
    }
    
    // Keep on reading until we find a blank line
    do
    {
      readLine();
    }
    while (ioBuffer().limit() != 0);

    // leave the buffer ready for the reader thread
    ioBuffer().clear();
  }


  private void readLine() throws IOException
  {
    ioBuffer().clear();
    
    while (true)
    {
      // Reads one byte at a time so that nothing after the headers is taken from the stream; those
      // bytes belong to the tunnel and are left for the reader thread.
      int ch = _is.read();

      if (ch < 0)
      {
        throw new IOException("Proxy closed the connection.");
      }

      if (ch == '\r' || ch == '\n')
      {
        break;
      }

      // A line longer than the buffer's capacity fails instead of growing the buffer.
      if (!ioBuffer().hasRemaining())
      {
        throw new IOException("Proxy did not send back a valid response.");
      }
      ioBuffer().put((byte)ch);
    }
    
    // Consumes the byte after the CR, taken to be the LF of a CRLF pair.
    _is.read();
    // flip sets the limit to the line length and the position to 0, so the caller can read the
    // line from array().
    ioBuffer().flip();
  }


}
