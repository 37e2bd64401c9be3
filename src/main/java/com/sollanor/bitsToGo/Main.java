/*
 * Starts the tool by copying settings from wow2go.properties into system properties, building the
 * transport and connection factory, and hooking IP packet handling onto the transport. main blocks
 * on the connection factory until it ends and then shuts both down. start must run before stop,
 * which uses the transport that start stored.
 */
package com.sollanor.bitsToGo;

import com.sollanor.bitsToGo.protocol.IP;
import com.sollanor.bitsToGo.transport.DefaultConnectionFactory;
import com.sollanor.bitsToGo.transport.DefaultTransportFactory;
import com.sollanor.bitsToGo.transport.spi.Transport;
import com.sollanor.bitsToGo.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class Main {

    static Transport _transport;
    
    public static void start() throws IOException {	
    	try { 
		    Log.enable();
		    // Configuration reads system properties only once, when the class is first used, so
		    // the file has to be copied in before anything touches it.
		    readConfiguration();
		    _transport = DefaultTransportFactory.factory().transport();
		    DefaultConnectionFactory.factory().start();
		    // Packets are read only once the proxy is ready.
		    _transport.onData(IP.protocol());
		    Log.message(Main.class.toString() + ".start() DONE");
    	}
    	catch (IOException e) {
    		Log.error(e);
    		throw e;
    	}
	}

    public static void stop() {
        try {
            Log.message(Main.class.toString() + ".stop() START");
            _transport.shutdown();
            DefaultConnectionFactory.factory().stop();
            Log.message(Main.class.toString() + ".stop() DONE");
        }
        catch (IOException e) {
            Log.error(e);
        }
    }
    
    public static void main(String [] args) throws IOException{
    	start();
    	try { 
    		// Blocks until the connection factory finishes; an IOException from join is ignored so
    		// that stop still runs.
    		DefaultConnectionFactory.factory().join();
    	}
    	catch (IOException e) 
    	{
    		
    	}
        stop();
    }
    
    private static void readConfiguration() {
        File conf = new File("wow2go.properties");
        if (conf.isFile()) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(conf)) {
                p.load(in);
                for (Map.Entry<Object, Object> e : p.entrySet()) {
                    Log.message("wow2go.properties : " + e.getKey() + "=" + e.getValue());
                    // Each entry overwrites any system property of the same name given on the
                    // command line. Properties.load yields only String keys and values, so the
                    // casts hold.
                    System.setProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            catch (Throwable t) {
                // A broken file is logged and not rethrown, and start carries on with whatever
                // properties are already set.
                Log.message("Fail to load wow2go.properties file : " + t);
                Log.error(t);
            }
        }
    }

}
