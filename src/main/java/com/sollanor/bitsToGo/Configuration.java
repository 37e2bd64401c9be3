/*
 * Reads proxy and identity settings from JVM system properties once, when the class is first
 * initialized, and hands them out through static getters. The proxy server string is split into
 * host and port, and the port falls back to a default for the proxy type. Empty user, secret or
 * identity values are reported as null.
 */
package com.sollanor.bitsToGo;

import com.sollanor.bitsToGo.utils.Log;

public class Configuration {
    static int divertPort;

    static String proxyType;
    static String proxyServer;
    static String proxyHost;
    static int proxyPort;
    
    static String userName;
    static String secret;
    static String idenityFile;

    static {
        // Integer.getInteger reads the system property named divertPort, not an environment
        // variable; a missing or non-numeric value gives 6666.
        divertPort = Integer.getInteger("divertPort", 6666);
        
        proxyType = System.getProperty("B2G_PROTOCOL", "http");
        
        proxyServer = System.getProperty("B2G_SERVER", "127.0.0.1");
        // proxyType must already be set here, since getPort falls back to defaultPort, which reads
        // it.
        proxyHost = getHost(proxyServer);
        proxyPort = getPort(proxyServer);
        
        userName = System.getProperty("B2G_USER_NAME", "");
        secret   = System.getProperty("B2G_SECRET", "");
        idenityFile   = System.getProperty("B2G_SSH_IDENTITY", "");
    }

    public static String getHost(String proxyServer) {
        String[] parts = proxyServer.split(":");
        return parts[0];
    }
    
    public static int getPort(String proxyServer) {
        String[] parts = proxyServer.split(":");
        return parts.length == 1 ? defaultPort() : Integer.parseInt(parts[1]);
    }
    
    public static int defaultPort()
    {
    	if(proxyType.equalsIgnoreCase("http"))
    	{
    		return 80;
    	}
    	else if(proxyType.equalsIgnoreCase("socks"))
    	{
    		return 1080;
    	}
    	else if(proxyType.equalsIgnoreCase("ssh"))
    	{
    		return 22;
    	}
    	Log.error("Configuration.defaultPort : unknown proxyType : "+proxyType);
    	return 0;
    }
    
    public static String proxyType() {
        return proxyType;
    }
    
    public static String proxyHost() {
        return proxyHost;
    }
    
    public static int proxyPort() {
        return proxyPort;
    }

    public static String userName() {
        return userName.length() == 0 ? null : userName;
    }
    
    public static String secret() {
		// A secret is only returned alongside a user name, so an empty user hides any secret.
		return ((userName() == null) || (secret.length() == 0)) ? null : secret;
	}

    public static String identity() {
        return idenityFile.length() == 0 ? null : idenityFile;
    }
}
