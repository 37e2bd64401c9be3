/*
 * Sends the connect request for a TCP target in SOCKS4 or SOCKS5 form once the base class has set
 * up the proxy socket. It then checks the reply and reads past the rest of it, so the next byte on
 * the stream is tunnel data.
 */
package com.sollanor.bitsToGo.transport;

import com.sollanor.bitsToGo.protocol.TCP;

import java.io.IOException;
import java.net.InetAddress;

public class SOCKSProxyTCPConnection extends SOCKSProxyConnection
{

  public SOCKSProxyTCPConnection()
  {
    super(TCP.protocol());
  }

  @Override
  public void setupSOCKS4Connection(String host, int port) throws IOException
  {
    byte buf[] = new byte[1024];
    int index = 0;

    buf[index++] = 4;
    buf[index++] = 1;

    // The port goes big-endian: 8080 is 0x1F90, sent as 0x1F then 0x90.
    buf[index++] = (byte) (port >>> 8);
    buf[index++] = (byte) (port & 0xff);

    // The host is resolved locally because SOCKS4 takes an address; the first four bytes of the
    // resolved address are sent.
    InetAddress addr = InetAddress.getByName(host);
    for (int i = 0; i < 4; i++)
    {
      buf[index++] = addr.getAddress()[i];
    }

    String user = "WoW2GO";
    
    // A configured user name, when non-empty, replaces the built-in default user id.
    if(_proxyUser != null && _proxyUser.length() > 0) user = _proxyUser;
    for (int i = 0; i < user.length(); i++)
    {
      buf[index++] = user.getBytes()[i];
    }
    
    // A zero byte ends the user id.
    buf[index++] = 0;
    _os.write(buf, 0, index);

    // The reply is 8 bytes: a version byte, the status code, then port and address. The first 2
    // are read here, and the other 6 are skipped after the status check.
    fill(_is, buf, 2);

    String connectMessage = "Proxy refuse to connect";

    // 90 means granted, 91 to 93 have their own messages, and any other code falls to the default
    // refusal.
    switch (buf[1])
    {
    case 90:
      connectMessage = null;
      break;
    case 91:
      connectMessage = "Request rejected or failed";
      break;
    case 92:
      connectMessage = "Client not reachable";
      break;
    case 93:
      connectMessage = "Fail to confirm user id";
      break;
    default:
      break;
    }
    
    if (connectMessage != null)
    {
      throw new IOException(connectMessage + "[" + buf[1] + "]");
    }

    fill(_is, buf, 6);
  }


  @Override
  public void setupSOCKS5Connection(String host, int port) throws IOException
  {
    byte buf[] = new byte[1024];
    int index = 0;

    // version 5
    buf[index++] = 5;
    // CMD : Connect
    buf[index++] = 1;
    // Reserved
    buf[index++] = 0;

    byte[] hostb = host.getBytes();
    int len = hostb.length;

    // Address type 3 is a domain name sent with a length byte, so the proxy resolves the host.
    // Example: a 9-byte host name makes a 16-byte request: 3 header bytes, the type, the length, 9
    // name bytes and 2 port bytes.
    buf[index++] = 3;
    buf[index++] = (byte) len;
    System.arraycopy(hostb, 0, buf, index, len);
    index += len;
    buf[index++] = (byte) (port >>> 8);
    buf[index++] = (byte) (port & 0xff);
    _os.write(buf, 0, index);

    // The reply begins with version, status, a reserved byte and the address type; a nonzero
    // status throws with its message and code.
    fill(_is, buf, 4);

    String connectMessage;

    if (buf[1] != 0)
    {
      // error
      connectMessage = "Proxy refuse to connect";
      switch (buf[1])
      {
      case 1:
        connectMessage = "General Proxy failure";
        break;
      case 2:
        connectMessage = "Connection not allowed";
        break;
      case 3:
        connectMessage = "Network unreachable";
        break;
      case 4:
        connectMessage = "Host unreachable";
        break;
      case 5:
        connectMessage = "Connection refused";
        break;
      case 6:
        connectMessage = "TTL Expired";
        break;
      case 7:
        connectMessage = "Command not supported";
        break;
      case 8:
        connectMessage = "Address type not supported";
        break;
      default:
        break;
      }
      throw new IOException(connectMessage + "[" + buf[1] + "]");
    }

    // Skips the bound address and port by address type: IPv4 is 4+2 = 6 bytes, a domain is a
    // length byte then that many bytes plus 2, and IPv6 is 16+2 = 18. An unknown type reads
    // nothing more.
    switch (buf[3]&0xff)
    {
    case 1:
      // just read InetAddress/port
      fill(_is, buf, 6);
      break;
    case 3:
      fill(_is, buf, 1);
      fill(_is, buf, (buf[0]&0xff) + 2);
      break;
    case 4:
      fill(_is, buf, 18);
      break;
    default:
      break;
    }
  }

}
