package com.obmenix.isxc.services;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * A named set of start-up services that are loaded one after the other.
 */
public interface ILoadingGroup {

	void addListener(IStartupServiceLifeCycleListener listener);

	void removeListener(IStartupServiceLifeCycleListener listener);

	/**
	 * @return true once every service of the group has been loaded
	 */
	boolean isLoaded();

	Collection<IStartupService> getServices();

	/**
	 * @return the executor the group loads on when it loads in the background
	 */
	ExecutorService getExecutor();

	/**
	 * @return the name of the service loading now, or an empty string
	 */
	String getLoadingMessage();
}
