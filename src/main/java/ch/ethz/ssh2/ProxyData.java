package ch.ethz.ssh2;

import java.io.IOException;
import java.net.Socket;

/**
 * Proxy abstraction: credentials are set first, then connect returns a socket already tunnelled to
 * the destination through the proxy.
 */
public interface ProxyData 
{
	/**
	 * 给代理数据设置认证标识
	 * @param username - 用户名
	 * @param password - 密码
	 */
	void setAuthentication(String username, String password);
	
	/**
	 * 连接代理目标服务器
	 * @param destinationAddress - 目标服务器地址
	 * @param destinationPort - 目标服务器端口
	 * @param connectTimeout - 连接超时
	 * @return - 代理返回Socket对象
	 * @throws IOException
	 */
	Socket connect(String destinationAddress, int destinationPort, int connectTimeout) throws IOException;
}
