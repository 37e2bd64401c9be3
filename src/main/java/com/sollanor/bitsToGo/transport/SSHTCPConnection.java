/*
 * Carries each logical connection over one SSH connection to the configured proxy host, shared by
 * all instances through static fields. start raises a static count, and only the first caller
 * builds the connection, authenticates and opens a PTY session; a background thread copies that
 * session's stdout into the log. connect then opens a forwarder to the target host and port, uses
 * its streams as this connection's input and output, and calls listen. stop lowers the count, and
 * the last caller closes the shared connection. The instance also answers keyboard-interactive
 * prompts, verifies the server host key and is told when the connection is lost.
 */
package com.sollanor.bitsToGo.transport;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.LocalStreamForwarder;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;

import com.sollanor.bitsToGo.Configuration;
import com.sollanor.bitsToGo.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SSHTCPConnection extends BaseConnection implements InteractiveCallback, ConnectionMonitor, ServerHostKeyVerifier {
	
	/**
	 * Shared by every instance: null until the first startSSH and set back to null by the last
	 * stopSSH.
	 */
	static Connection _sshConnection = null;
	static Session _sshSession	= null;
	static Thread _sink = null;
	// number of connections sharing the single SSH connection
	static int _startCount = 0;  
	/**
	 * One per instance; connect creates it and shutdown closes it.
	 */
	LocalStreamForwarder _forwarder = null;
	
	String _host;
	int    _port;
	
	public String toString() {
		return "SSHTCPConnection(" + _host + ":" + _port + " )";
	}
	
	public void start() throws IOException {
		super.start();
		startSSH(this);
	}
	
	public void stop() throws IOException {
		stopSSH();
		super.stop();
	}
	
	@Override
	public void connect(String host, int port) throws IOException {
		_host = host;
		_port = port;
		
		// Needs startSSH to have finished, since a null _sshConnection here throws
		// NullPointerException.
		_forwarder = _sshConnection.createLocalStreamForwarder(host, port);
		_is = _forwarder.getInputStream();
		_os = _forwarder.getOutputStream();
		
		listen();
	}
	
	/**
	 * A failure to close the forwarder is ignored so that super.shutdown still runs.
	 */
	public void shutdown() {
		try {
			_forwarder.close();
		} catch (IOException ignored) {
		}
		super.shutdown();
	}	
	
	/**
	 * Asks the server which auth methods remain for the configured user and matches them without
	 * regard to case, so with ["publickey", "password"] a request for "PASSWORD" returns true. A
	 * failed query or an empty list also returns true, so the caller tries the method anyway.
	 */
	private static boolean methodPossible(String method) {
		String[] methods = null;
		try {
			methods = _sshConnection.getRemainingAuthMethods(Configuration.userName());
		} catch (IOException e) {
			Log.message("Fail to get auth methods");
			return true;
		}
		
		for (int i=0; i<methods.length; i++) {
			Log.message("Possible methods : " + methods[i] + " - " + method);
			if (methods[i].equalsIgnoreCase(method)) return true;
		}
		
		if (methods.length == 0) {
			Log.message("methods.length == 0.");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds one answer per prompt: a prompt such as "Password:" or one containing "passphrase
	 * for" gets the configured secret, and any other prompt gets null.
	 */
	public String[] replyToChallenge(
			String name, 
			String instruction,
			int numPrompts,
			String[] prompt,
			boolean[] echo
	) throws Exception {
		
		Log.message("replyToChallenge : "+name+" "+instruction);
		String[] result = new String[prompt.length];
	
		
		for (int i=0; i<prompt.length; i++) {
			Log.message("replyToChallenge : "+i+") "+prompt[i]);
			if (prompt[i].indexOf("assword:") > 0 ) {
				result[i] = Configuration.secret();
			} else if (prompt[i].indexOf("passphrase for") >= 0 ) {
				result[i] = Configuration.secret();
			}
			Log.message("REMOVE : replyToChallenge : "+i+") "+prompt[i]+" -> "+(result[i] != null ? "****" : null));
			}
		
		return result;
	}
	
	
	// Static: the shared connection and its count belong to the class, not to one instance.
	private static synchronized void startSSH(SSHTCPConnection callback) throws IOException {
		// Only the first caller sets up the connection; a second start raises the count to 2 and
		// returns at once, reusing the connection.
		_startCount ++;
		if (_startCount > 1) return;
		
		try {	
			_sshConnection = new Connection(
					Configuration.proxyHost(),
					Configuration.proxyPort());
			
			// Any value other than "true" turns TCP no-delay off; an unset property counts as
			// true.
			boolean noDelay = System.getProperty("wow2go.tcpnodelay","true").equals("true");
			Log.message("SSHTCPConnection : setTCPNoDelay "+noDelay);
			_sshConnection.setTCPNoDelay(noDelay);
			
			_sshConnection.addConnectionMonitor(callback);
			
			try {
				// The callback also acts as host key verifier, and the IOException thrown here
				// names the proxy host and port in place of the library's message.
				_sshConnection.connect(callback);
			}catch (IOException e) {
				throw new IOException("Fail to connect to "+Configuration.proxyHost()+":"+Configuration.proxyPort());
			}
			
			boolean authenticated = false;
			String message = null;
			
			Log.message("Trying : keyboard-interactive : "+_sshConnection.isAuthenticationComplete());
			
			// Methods are tried in the order keyboard-interactive, password, publickey; each is
			// skipped once authentication is complete, and a thrown failure is only logged so the
			// next method can still run.
			if (!_sshConnection.isAuthenticationComplete()) {
				if (methodPossible("keyboard-interactive")) {
					try {
						Log.message("Trying to authenticate using keyboard interactive");
						authenticated = _sshConnection.authenticateWithKeyboardInteractive(Configuration.userName(), callback);
					} catch (Throwable e) {
						message = "Fail to authenticate using keyboard interactive";
						Log.message(message);
					}
				}
			}
			
			Log.message("Trying : password : "+_sshConnection.isAuthenticationComplete());
			if (!_sshConnection.isAuthenticationComplete()) {
				if (methodPossible("password")) {
					if (Configuration.secret() != null) {
						try {
							Log.message("Trying to authenticate using password");
							authenticated = _sshConnection.authenticateWithPassword(Configuration.userName(), Configuration.secret());
						} catch (Throwable e) {
							message = "Fail to authenticate using password ";
							Log.message(message);
						}
					}
				}
			}
			
			
			Log.message("Trying : publickey : "+_sshConnection.isAuthenticationComplete());
			if (!_sshConnection.isAuthenticationComplete()) {
				if (methodPossible("publickey")) {
					if (Configuration.identity() != null) {
						try {
							Log.message("Trying to authenticate using identity "+Configuration.identity());
							// The secret is passed as the passphrase of the identity key file.
							authenticated = _sshConnection.authenticateWithPublicKey(Configuration.userName(), new File(Configuration.identity()), Configuration.secret());
						} catch (Throwable e) {
							message = "Fail to authenticate using identity "+Configuration.identity();
							Log.message(message);
						}
					}
				}
			}
			
			
			try {
				// The session is opened before the authenticated check below, and a failure here
				// is only logged, not thrown.
				_sshSession = _sshConnection.openSession();
				_sshSession.requestPTY("xterm");
				
				// drains the session's stdout into the log
				final Session sshSession = _sshSession;
				// Reads stdout in chunks of 1024 bytes until end of stream or an IOException, and
				// decodes each chunk with the platform default charset.
				_sink = new Thread(new Runnable() {
					
					Session session = sshSession;

					@Override
					public void run() {
						InputStream in = session.getStdout();
						byte[] buffer = new byte[1024];
						while (true) {
							try {
								int rc = in.read(buffer);
								if (rc <=  0) break;
								Log.message("stdin : " + new String(buffer, 0, rc));
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
						}
					}});
				
				_sink.start();
				
			} catch (Throwable t) {
				Log.message("Fail to open session : " + t);
			}
			
			
			// authenticated holds the result of the last method tried, and false ends setup with
			// an IOException.
			if (!authenticated) {
				if (_sshConnection.isAuthenticationComplete()) Log.message("isAuthenticationComplete : TRUE");
				throw new IOException ("Fail to authenticate user '"+Configuration.userName()+"'");
			}
		} catch (IOException e) {
			// Forcing the count to 0 makes stopSSH close the connection rather than just decrement
			// it; the error is then rethrown to the caller.
			_startCount = 0;
			stopSSH();
			throw e;
		}
	}

	/**
	 * With 3 users the count drops to 2 and the connection stays open; with 1 (or 0) the count
	 * becomes 0 and the connection is closed.
	 */
	public static synchronized void stopSSH() {
		if (_startCount > 1) {
			_startCount -- ;
			return;
		}
		_startCount = 0;
		
		if (_sshConnection != null) {
			// The field is cleared before close, so connectionLost, which logs only while the
			// field is set, stays silent if it fires during this close.
			Connection c = _sshConnection;
			_sshConnection = null;
			c.close();
		}
	}

	/**
	 * The server's host key is checked against ~/.ssh/known_hosts ("[host]:port" when the port is
	 * not 22): a host seen for the first time is added to it, a key other than the one recorded is
	 * refused.
	 */
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
		File knownHostsFile = new File(System.getProperty("user.home"), ".ssh/known_hosts");
		// Port 22 keeps the bare name, while host h on port 2222 becomes "[h]:2222".
		String host = (port == 22) ? hostname : "[" + hostname + "]:" + port;
		KnownHosts knownHosts = new KnownHosts();
		// With no file the store is empty, so every host counts as new.
		if (knownHostsFile.isFile()) knownHosts.addHostkeys(knownHostsFile);
		String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
		
		switch (knownHosts.verifyHostkey(host, serverHostKeyAlgorithm, serverHostKey)) {
		case KnownHosts.HOSTKEY_IS_OK:
			return true;
		case KnownHosts.HOSTKEY_IS_NEW:
			Log.message("SSHTCPConnection : adding the host key of " + host + " to " + knownHostsFile + " : " + fingerprint);
			// Creates ~/.ssh when it is missing, so the first write to the file can succeed.
			knownHostsFile.getParentFile().mkdirs();
			KnownHosts.addHostkeyToFile(knownHostsFile, new String[] { host }, serverHostKeyAlgorithm, serverHostKey);
			return true;
		// Reached when the recorded key differs, and returning false rejects the connection.
		default:
			Log.error("SSHTCPConnection : the host key of " + host + " is not the one in " + knownHostsFile + " : " + fingerprint);
			return false;
		}
	}

	@Override
	public void connectionLost(Throwable reason) {
		// Logs only while a shared connection is set.
		if (_sshConnection != null) {
			Log.error(reason);
		}
	}
}
