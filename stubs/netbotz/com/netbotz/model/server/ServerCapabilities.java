/*
 * Stand-in for the outside library class com.netbotz.model.server.ServerCapabilities, which is not
 * part of this project: what the server reports about itself at login.
 */
package com.netbotz.model.server;

/**
 * The server's MAC address and grade (e.g. "VIRTUAL"), as reported at login.
 */
public class ServerCapabilities {
	private final String macAddress;
	private final String serverGrade;

	public ServerCapabilities(String macAddress, String serverGrade) {
		this.macAddress = macAddress;
		this.serverGrade = serverGrade;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getServerGrade() {
		return serverGrade;
	}
}
