/*
 * Lets one process ask another on the same machine to stop, over a loopback TCP socket. The
 * constructor binds an ephemeral loopback port, and that port number in text form is the stop
 * token. start runs a daemon thread that accepts connections and treats one whose first four bytes
 * spell STOP as a stop request. sendStop connects to the token's port and writes those bytes. stop
 * sets the volatile flag, closes the socket to unblock accept, and wakes any waitForStop caller,
 * which then interrupts and joins the accept thread.
 */
package com.sencha.util;

import com.sencha.exceptions.ExInterrupted;
import com.sencha.exceptions.ExState;
import com.sencha.logging.LogUtil;
import com.sencha.logging.SenchaLogManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;

public class StopListener implements Stopper {
	
	public StopListener () {
		
		try {
			
			_logger.info("Starting shutdown listener socket");
			
			// A null host name resolves to the loopback address.
			final InetAddress loopback = InetAddress.getByName(null);
			
			// Port 0 lets the OS pick a free port. Binding to loopback accepts only local
			// connections.
			_serverSocket = new ServerSocket(0, 0, loopback);
			
			_logger.info("Listening for stop requests on: {}", getStopToken());
		}
		catch (IOException ex) {
			throw new ExState(ex, "Cannot create server socket");
		}
		
		_thread = new Thread(_server);
		// Daemon, so the accept thread alone does not keep the JVM running.
		_thread.setDaemon(true);
	}
	
	public static void sendStop (String token) {
		try {
			
			_logger.info("Sending shutdown");
			
			final InetAddress loopback = InetAddress.getByName(null);
			// The token is the port number; text that is not a number throws NumberFormatException
			// from parseInt.
			final Socket socket = new Socket(loopback, Integer.parseInt(token.trim()));
			
			byte [] stop = StringUtil.getBytes(STOP_MESSAGE, "ASCII");
			
			OutputStream out = socket.getOutputStream();
			
			out.write(stop);
			
			_logger.info("Shutdown away");
			
			StreamUtil.close(out);
			
			socket.close();
		}
		catch (IOException ex) {
			throw new ExState(ex, "Cannot connect to socket");
		}
	}
	
	public StopListener start () {
		_thread.start();
		return this;
	}
	
	public synchronized void stop () {
		// The flag is set before closing so that the IOException this close causes in accept is
		// not logged as an error.
		_stopped = true;
		
		try {
			_serverSocket.close();
		}
		catch (IOException ex) {
			_logger.warn("Error closing stop socket: {}", ex.getMessage());
		}
		
		notifyAll();
	}
	
	public String getStopToken () {
		final int port = _serverSocket.getLocalPort();
		return String.valueOf(port);
	}
	
	public synchronized void waitForStop () {
		try {
			// The loop guards against spurious wakeups; only stop sets the flag and notifies.
			while(!_stopped) {
				wait();
			}
			
			_thread.interrupt();
			// Waits at most 2000 ms for the accept thread to end.
			_thread.join(2000);
		}
		catch (ExInterrupted ex) {
			// ok
		}
		catch (InterruptedException ex) {
			// ok
		}
	}
	
	private final Runnable _server = new Runnable() {
		
		public void run () {
			
			while(!_stopped) {
				try {
					
					final Socket sock = _serverSocket.accept();
					
					if(!isStop(sock)) {
						continue;
					}
					
					// Calls the outer instance's stop, which closes the server socket and releases
					// waitForStop.
					stop();
					break;
				}
				catch (IOException ex) {
					if(!_stopped) {
						LogUtil.error(_logger, "Cannot accept connection", ex);
					}
				}
			}
		}
		
		private boolean isStop (Socket socket) {
			try {
				
				byte [] bytes = new byte[4];
				
				// The timeout keeps a silent client from blocking the accept loop for more than
				// 2000 ms.
				socket.setSoTimeout(2000);
				// One read may return fewer than four bytes; the unfilled zero bytes then make the
				// message differ from STOP, and the connection is ignored.
				socket.getInputStream().read(bytes);
				
				String message = new String(bytes, "ASCII");
				
				return STOP_MESSAGE.equals(message);
			}
			catch (Exception ex) {
				_logger.warn("Error reading from stop connection: {}", ex.getMessage());
				return false;
			}
			finally {
				try {
					socket.close();
				}
				catch (IOException ex) {
					_logger.warn("Error closing stop connection: {}", ex.getMessage());
				}
			}
		}
	};
	
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	private static final String STOP_MESSAGE = "STOP";
	
	private final ServerSocket _serverSocket;
	private volatile boolean _stopped;
	private final Thread _thread;
}
