package com.obmenix.isxc.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a server can be reached.
 */
public final class Pinger {
	private Pinger() {
	}

	/**
	 * Opens (and closes) a TCP connection to the host and port.
	 *
	 * @param timeout seconds to wait for the connection
	 * @return true when the connection was made, false when the name does not resolve or nothing
	 *         answered in time
	 * @throws IllegalArgumentException when the port is out of range
	 */
	public static boolean ping(String host, int port, int timeout) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout * 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}
}
