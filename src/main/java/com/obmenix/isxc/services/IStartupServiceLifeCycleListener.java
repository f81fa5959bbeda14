package com.obmenix.isxc.services;

/**
 * Told how a loading group gets on. Called on the group's thread.
 */
public interface IStartupServiceLifeCycleListener {

	/**
	 * @param modelName the name of the service that starts loading
	 */
	void modelLoadingBegin(String modelName);

	/**
	 * @param totalWorkDone the services of the group loaded so far
	 * @param totalWork the services of the group
	 */
	void modelLoadIncrement(int totalWorkDone, int totalWork);

	/**
	 * @param seconds how long the service took to load
	 */
	void modelLoadingEnd(long seconds);

	/**
	 * @param groupName the name of the group that starts loading
	 */
	void loadingGroupLoadingBegin(String groupName);

	/**
	 * @param seconds how long the whole group took to load
	 */
	void loadingGroupLoadingComplete(long seconds);
}
