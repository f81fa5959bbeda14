package com.obmenix.isxc.permissions.model;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the permissions of the logged-in user, fetched from GET /permissions when the service is
 * loaded. An administrator holds every permission.
 */
public class PermissionsService implements IPermissionsService, IStartupService {

	private volatile Set<String> permissions = Collections.emptySet();

	public String getName() {
		return "Permissions";
	}

	public void load() throws Exception {
		List<String> ids = ServerData.request("GET", "/permissions", null).get("PERMISSION");
		permissions = ids == null ? Collections.<String>emptySet() : new HashSet<String>(ids);
	}

	/**
	 * The parameters are not used: a permission is held or not.
	 */
	public boolean hasPermission(String verifierId, Map<String, String> params) {
		return ServerConnectionData.getInstance().getUser().isAdmin() || permissions.contains(verifierId);
	}
}
