package com.obmenix.isxc.services;

import java.util.Map;

/**
 * Workbench service that holds the loading groups of the start-up services.
 */
public interface IServiceService {

	/**
	 * @return a new modifiable map of the loading groups by name
	 */
	Map<String, ILoadingGroup> getLoadingGroups();

	/**
	 * @return the group of that name, or null
	 */
	ILoadingGroup getLoadingGroup(String name);
}
