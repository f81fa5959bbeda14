package com.obmenix.isxc.services;

/**
 * A start-up service loaded in the background, which can be asked to stop: its load() checks
 * isStopped() as it goes and returns early once it is true.
 */
public abstract class AbstractBackgroundStartupService implements IStartupService {

	private volatile boolean stopped;

	/**
	 * Asks the loading to end at its next check.
	 */
	public void stop() {
		stopped = true;
	}

	/**
	 * @return true once stop() has been called
	 */
	protected boolean isStopped() {
		return stopped;
	}
}
