/*
 * Reads the FIPS flag from GET /securitypolicy on load; until then the policy is a default
 * CryptoPolicySettings.
 */
package com.obmenix.isxc.settings.model.serveraccess;

import com.netbotz.model.serveradmin.CryptoPolicySettings;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

/**
 * Holds the server's security policy, fetched from GET /securitypolicy when the service is loaded.
 */
public class ServerAccessService implements IServerAccessService, IStartupService {

	private CryptoPolicySettings securityPolicy = new CryptoPolicySettings();

	@Override
	public String getName() {
		return "Server access settings";
	}

	@Override
	public void load() throws Exception {
		// The new policy is filled in before it is assigned, so if the request throws, the
		// previous policy is kept.
		CryptoPolicySettings policy = new CryptoPolicySettings();
		policy.setFipsActive(Boolean.parseBoolean(ServerData.value(ServerData.request("GET", "/securitypolicy", null), "FIPS")));
		securityPolicy = policy;
	}

	@Override
	public CryptoPolicySettings getSecurityPolicy() {
		return securityPolicy;
	}
}
