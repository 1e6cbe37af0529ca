/*
 * Network helpers: listing the machine's IPv4 addresses, looking up the local host's address and
 * names, downloading a URL relative to a server with an optional cache-busting query, and finding
 * free TCP ports. A port check binds a throwaway ServerSocket or ServerSocketChannel and then
 * closes it; a port counts as free only where the bind succeeds. The public port methods are
 * synchronized static, so they lock on the class and do not interleave with one another. Failures
 * are rethrown through BasicException.raise or mapped to ExArg, ExTransfer or ExNotFound.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import org.slf4j.Logger;

public class NetworkUtil {



	/**
	 * Keeps only IPv4, non-loopback addresses on interfaces that are up, not loopback and not
	 * virtual. The list is empty if none qualify.
	 */
	public static List<NetworkAddress> getLocalAddresses() {
		try {
			List<NetworkAddress> localAddresses = new ArrayList<NetworkAddress>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while( interfaces.hasMoreElements() ) {
				NetworkInterface currIface = interfaces.nextElement();
				if( currIface.isUp() && !currIface.isLoopback() && !currIface.isVirtual() ) {
					Enumeration<InetAddress> addresses = currIface.getInetAddresses();

					while( addresses.hasMoreElements() ) {
						InetAddress currAddr = addresses.nextElement();

						if( !currAddr.isLoopbackAddress() ) {
							if( currAddr instanceof Inet4Address ) {
								localAddresses.add(new NetworkAddress(currAddr, currIface));
							}
						}
					}
				}
			}
			return localAddresses;

		} catch( Exception ex ) {
			throw BasicException.raise(ex);
		}
	}

	public static String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch( Exception ex ) {
			throw BasicException.raise(ex);
		}
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch( Exception ex ) {
			throw BasicException.raise(ex);
		}
	}

	public static String getCanonicalLocalHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch( Exception ex ) {
			throw BasicException.raise(ex);
		}
	}

	/**
	 * Appends a timestamp parameter so that each request URL differs: "app.js" becomes
	 * "app.js?_dc=<millis>", and "app.js?v=1" becomes "app.js?v=1&_dc=<millis>".
	 */
	public static String cacheBust(String path) {
		String sep = "?";
		if( path.contains("?") ) {
			sep = "&";
		}
		return path + sep + "_dc=" + System.currentTimeMillis();
	}

	public static void downloadFileNoProgress(URL server, String path, OutputStream to, boolean cacheBust) {
		URL url = null;
		try {
			if( cacheBust ) {
				path = cacheBust(path);
			}

			// A relative path resolves against server, while an absolute URL in path replaces it.
			url = new URL(server, path);
			StreamUtil.copyAll(url.openStream(), to, StreamUtil.Close.BOTH);
		} catch( MalformedURLException ex ) {
			new ExArg(ex, "Invalid URL path: {0}", path).raise();
		} catch( IOException ex ) {
			new ExTransfer(ex, "Error downloading {0}", url.toString()).raise();
		}
	}

	public static void downloadFileWithProgress(URL server, String path, OutputStream to, boolean cacheBust) {
		URL url = null;
		InputStream inputStream = null;

		URLConnection conn = null;

		try {
			if( cacheBust ) {
				path = cacheBust(path);
			}

			url = new URL(server, path);

			conn = url.openConnection();
			inputStream = conn.getInputStream();

			// getContentLength returns -1 when the length is unknown, and that value is then
			// passed on as the progress total.
			int total = conn.getContentLength();
			int complete = 0;
			int steps = 0;
			int stepswas = 0;

			final int BUFFER_SIZE = 100 * 1024;
			byte[] buff = new byte[BUFFER_SIZE];
			int read = 0;

			_logger.info("Source File : {}", url);
			String header = SenchaConsoleFormatter.formatMessage(Level.INFO, "Downloading : ");
			Ansi.print(header);
			Ansi.flush();

			while( (read = inputStream.read(buff)) > -1 ) {
				to.write(buff, 0, read);

				complete += read;
				// Prints one dot for each step gained since the previous chunk, so a large chunk
				// that advances several steps still prints a dot for every one of them.
				steps = MathUtil.getPercentageSteps(total, complete, 5);

				if( steps > stepswas ) {
					for( int x = 0; x < (steps - stepswas); x++ ) {
						Ansi.print(".");
						Ansi.flush();
					}
					stepswas = steps;
				}
			}

			Ansi.print(StringUtil.NewLine);
			Ansi.flush();

		} catch( MalformedURLException ex ) {
			new ExArg(ex, "Invalid URL path: {0}", path).raise();
		} catch( IOException ex ) {
			new ExTransfer(ex, "Error downloading {0}", url.toString()).raise();
		} finally {
			if( inputStream != null ) {
				StreamUtil.close(inputStream);
			}

			// The destination stream is closed here whether or not the download succeeded.
			StreamUtil.close(to);
		}
	}

	/**
	 * A null address makes the probe bind on the wildcard address.
	 */
	private synchronized static int _serverSocketFirstAvailablePort(int startPort) {
		return _serverSocketFirstAvailablePort(startPort, null);
	}

	/**
	 * Probes with SO_REUSEADDR turned off.
	 */
	private static boolean _serverSocketPortAvailable(int p, String address) {
		return _serverSocketPortAvailable(p, address, false);
	}

	/**
	 * Returns false on any bind failure, but a failure to close the probe socket is raised
	 * instead.
	 */
	private static boolean _serverSocketPortAvailable(int p, String address, Boolean reuseAddr) {
		ServerSocket srv = null;

		try {
			srv = new ServerSocket();

			srv.setReuseAddress(reuseAddr);

			if( !StringUtil.isNullOrEmpty(address) ) {
				srv.bind(new InetSocketAddress(address, p));
			} else {
				srv.bind(new InetSocketAddress(p));
			}

			return true;
		}

		catch( Exception ex ) {
			return false;
		} finally {
			if( srv != null ) {
				try {
					srv.close();
				} catch( Exception ex ) {
					throw BasicException.raise(ex);
				}
			}
		}
	}

	private synchronized static int _socketChannelFirstAvailablePort(int startPort) {
		return _socketChannelFirstAvailablePort(startPort, null);
	}

	private static boolean _socketChannelPortAvailable(int p, String address, boolean reuseAddr) {
		ServerSocketChannel srv = null;

		try {
			srv = ServerSocketChannel.open();

			// Only an explicit false is applied; with true, the channel keeps its default
			// SO_REUSEADDR setting.
			if( reuseAddr == false ) {
				srv.setOption(StandardSocketOptions.SO_REUSEADDR, false);
			}

			if( !StringUtil.isNullOrEmpty(address) ) {
				srv.bind(new InetSocketAddress(address, p));
			} else {
				srv.bind(new InetSocketAddress(p));
			}

			return true;
		} catch( Exception ex ) {
			return false;
		} finally {
			if( srv != null ) {
				try {
					srv.close();
				} catch( Exception ex ) {
				}
			}
		}
	}

	// a port counts as available only if both a channel and a socket can bind to it

	private static boolean _isPortAvailable(int port, String address) {
		// Short-circuits, so the ServerSocket probe runs only if the channel bind succeeded.
		return _socketChannelPortAvailable(port, address) &&
				_serverSocketPortAvailable(port, address, true);

	}

	private synchronized static int _serverSocketFirstAvailablePort(int startPort, String address) {
		// Scans upward from startPort to 32766. A result of -1 means no port in that range could
		// be bound.
		for( int p = startPort; p < Short.MAX_VALUE; p++ ) {
			if( _serverSocketPortAvailable(p, address) ) {
				return p;
			}
		}

		return -1;
	}

	/**
	 * Probes with address reuse allowed.
	 */
	private static boolean _socketChannelPortAvailable(int p, String address) {
		return _socketChannelPortAvailable(p, address, true);
	}

	private synchronized static int _socketChannelFirstAvailablePort(int startPort, String address) {
		for( int p = startPort; p < Short.MAX_VALUE; p++ ) {
			if( _socketChannelPortAvailable(p, address) ) {
				return p;
			}
		}

		return -1;
	}

	/**
	 * Checks only the loopback address 127.0.0.1.
	 */
	public synchronized static boolean isPortAvailable(int port) {
		return _isPortAvailable(port, "127.0.0.1");
	}

	/**
	 * Each probe type finds its own first free port and the larger of the two is returned: 8080
	 * for sockets and 8081 for channels gives 8081. If either probe finds no port, ExNotFound is
	 * raised.
	 */
	public synchronized static int getFirstAvailablePort(int startPort) {
		int[] ports = new int[] {
				_serverSocketFirstAvailablePort(startPort, "127.0.0.1"),
				_socketChannelFirstAvailablePort(startPort, "127.0.0.1") };

		int max = -1;

		for( int port : ports ) {
			if( port == -1 ) {
				throw new ExNotFound("No available port starting at {0}", startPort);
			}

			max = Math.max(max, port);
		}

		return max;
	}


	/**
	 * Pairs an address with the interface it was found on. The host name getters delegate to the
	 * InetAddress, which may perform a reverse lookup.
	 */
	public static class NetworkAddress {


		public NetworkAddress(InetAddress addr, NetworkInterface iface) {
			_address = addr;
			_interface = iface;
		}

		public InetAddress getAddress() {
			return _address;
		}

		public NetworkInterface getInterface() {
			return _interface;
		}

		public String getHostName() {
			return _address.getHostName();
		}

		public String getHostAddress() {
			return _address.getHostAddress();
		}

		public String getCanonicalHostName() {
			return _address.getCanonicalHostName();
		}


		private InetAddress _address;
		private NetworkInterface _interface;
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

}
