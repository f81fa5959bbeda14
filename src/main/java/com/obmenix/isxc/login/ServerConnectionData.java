package com.obmenix.isxc.login;

import com.obmenix.isxc.util.Host;
import com.obmenix.isxc.util.HostUtils;
import com.obmenix.varlib.model.usergroup.IUser;
import com.netbotz.xfer.settings.ServerVersion;

/**
 * The session: the server logged in to and the user, filled by a successful login.
 */
public class ServerConnectionData {
	private static final ServerConnectionData INSTANCE = new ServerConnectionData();

	private volatile String server;
	private volatile int port;
	private volatile boolean usingSSL;
	private volatile IUser user;
	private volatile String macAddress;
	private volatile String serverGrade;
	private volatile ServerVersion serverVersion;

	private ServerConnectionData() {
	}

	public static ServerConnectionData getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the server, built from the name, port and SSL flag set at login
	 */
	public Host getHost() {
		return HostUtils.resolve(server, port, usingSSL);
	}

	public void setServer(String hostname) {
		this.server = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}

	/**
	 * @return the logged-in user; null before login
	 */
	public IUser getUser() {
		return user;
	}

	public void setUser(IUser user) {
		this.user = user;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setServerGrade(String serverGrade) {
		this.serverGrade = serverGrade;
	}

	/**
	 * @param serverVersion may be null when the about request failed
	 */
	public void setServerVersion(ServerVersion serverVersion) {
		this.serverVersion = serverVersion;
	}
}
