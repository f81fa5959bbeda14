/*
 * Stand-in for the outside library class com.netbotz.xfer.settings.ServerVersion, which is not part
 * of this project: the server's about information.
 */
package com.netbotz.xfer.settings;

import com.netbotz.util.NBVersion;

/**
 * The server's version, MAC address, model (its grade name, e.g. "VIRTUAL") and serial number.
 */
public class ServerVersion {
	private final NBVersion serverVersion;
	private final String macAddress;
	private final String model;
	private final String serialNumber;

	public ServerVersion(NBVersion serverVersion, String macAddress, String model, String serialNumber) {
		this.serverVersion = serverVersion;
		this.macAddress = macAddress;
		this.model = model;
		this.serialNumber = serialNumber;
	}

	public NBVersion getServerVersion() {
		return serverVersion;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
