package com.obmenix.isxc.settings.model.serveraccess;

import com.netbotz.model.serveradmin.CryptoPolicySettings;

/**
 * The server's access settings.
 */
public interface IServerAccessService {

	/** @return the server's security policy; never null */
	CryptoPolicySettings getSecurityPolicy();
}
