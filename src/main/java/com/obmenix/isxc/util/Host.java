package com.obmenix.isxc.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A server: its name (as given, or as it reports itself), its IP address, port and whether it is
 * reached over SSL.
 */
public class Host {
	private final String hostName;
	private final IPAddress ipAddress;
	private final int port;
	private final boolean useSSL;

	/**
	 * @param hostName may be null when only the address is known
	 * @param ipAddress may be null when the name did not resolve
	 */
	public Host(String hostName, IPAddress ipAddress, int port, boolean useSSL) {
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.port = port;
		this.useSSL = useSSL;
	}

	public String getHostName() {
		return hostName;
	}

	public IPAddress getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isUsingSSL() {
		return useSSL;
	}

	/**
	 * @return the name, or the address when there is no name (no port)
	 */
	public String getHostString() {
		return hostName != null && hostName.length() > 0 ? hostName : String.valueOf(ipAddress);
	}

	/**
	 * @param path e.g. "/login"
	 * @return http(s)://host:port/path
	 */
	public URL createURL(String path) throws MalformedURLException {
		return new URL(useSSL ? "https" : "http", getHostString(), port, path);
	}

	@Override
	public String toString() {
		return (useSSL ? "https://" : "http://") + getHostString() + ":" + port;
	}
}
