package com.obmenix.isxc.permissions.model;

import java.util.Map;

/**
 * Workbench service that tells what the logged-in user may do.
 */
public interface IPermissionsService {

	/**
	 * @param verifierId the id of the permission's verifier
	 * @param params details of the check; may be empty
	 * @return true when the user holds the permission
	 */
	boolean hasPermission(String verifierId, Map<String, String> params);
}
