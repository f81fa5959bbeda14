package com.obmenix.isxc.util;

/**
 * A numeric IP address, e.g. "127.0.0.1".
 */
public class IPAddress {
	private final String address;

	public IPAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return address;
	}
}
