package com.obmenix.isxc.services;

/**
 * A service whose model is loaded at start-up, in the loading group it is contributed to through
 * the startupservices extension point.
 */
public interface IStartupService {

	/**
	 * @return the name shown while the service loads
	 */
	String getName();

	/**
	 * Loads its model; runs on its group's thread.
	 */
	void load() throws Exception;
}
