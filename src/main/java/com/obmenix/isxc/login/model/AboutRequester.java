package com.obmenix.isxc.login.model;

import com.obmenix.isxc.settings.model.ServerData;
import com.obmenix.isxc.util.Host;
import com.obmenix.isxc.util.IPAddress;
import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.netbotz.util.NBVersion;
import com.netbotz.xfer.settings.ServerVersion;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Asks the server about itself (GET /about): version, MAC address, model, serial number, host name
 * and address. run() is synchronous.
 */
public class AboutRequester {
	private static final String ABOUT_PATH = "/about";

	private Host host;
	private ServerVersion serverVersion;

	public AboutRequester(Host host) {
		this.host = host;
	}

	public void run() {
		HttpResult result;
		try {
			result = Http.execute(new HttpHints(host.createURL(ABOUT_PATH)));
		} catch (MalformedURLException e) {
			return;
		}
		if (result.isSuccess()) {
			Map<String, List<String>> values = ServerData.parse(result.getResultString());
			String hostName = ServerData.value(values, "HOSTNAME");
			String address = ServerData.value(values, "ADDRESS");
			host = new Host(hostName == null || hostName.length() == 0 ? null : hostName,
					address == null || address.length() == 0 ? null : new IPAddress(address),
					host.getPort(), host.isUsingSSL());
			try {
				NBVersion version = new NBVersion(ServerData.value(values, "VERSION"));
				version.setBuildNumber(ServerData.value(values, "BUILD"));
				serverVersion = new ServerVersion(version, Objects.toString(ServerData.value(values, "MAC"), ""),
						Objects.toString(ServerData.value(values, "MODEL"), ""),
						Objects.toString(ServerData.value(values, "SERIAL"), ""));
			} catch (IllegalArgumentException e) {
				// no usable version: no about information
			}
		}
	}

	/**
	 * @return the server as it names itself once run() succeeded, else the host given
	 */
	public Host getHost() {
		return host;
	}

	/**
	 * @return the server's about information, or null when the request failed
	 */
	public ServerVersion getServerVersion() {
		return serverVersion;
	}
}
