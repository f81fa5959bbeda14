package com.obmenix.isxc.permissions.model;

import java.util.Map;

/**
 * Implemented by contributions that are shown only to users allowed to see them.
 */
public interface IVerifyPermissions {

	/**
	 * @param config details of the check, or null
	 * @return true when the logged-in user may see the contribution
	 */
	boolean verifyPermissions(Map<String, Object> config);
}
