package com.obmenix.isxc.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builds Host values.
 */
public final class HostUtils {
	private HostUtils() {
	}

	/**
	 * @return the host under the given name, with its IP address, or none when the name does not
	 *         resolve
	 */
	public static Host resolve(String hostname, int port, boolean useSSL) {
		IPAddress address = null;
		try {
			address = new IPAddress(InetAddress.getByName(hostname).getHostAddress());
		} catch (UnknownHostException e) {
			// no address
		}
		return new Host(hostname, address, port, useSSL);
	}
}
