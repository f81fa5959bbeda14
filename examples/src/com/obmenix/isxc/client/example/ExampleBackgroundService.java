package com.obmenix.isxc.client.example;

import com.obmenix.isxc.services.AbstractBackgroundStartupService;

/**
 * A background start-up service whose loading takes ten seconds, in steps, and ends early when it
 * is stopped.
 */
public class ExampleBackgroundService extends AbstractBackgroundStartupService {

	private static final int STEPS = 40;
	private static final int STEP_MILLIS = 250;

	public String getName() {
		return "Loading example data";
	}

	public void load() throws Exception {
		for (int step = 0; step < STEPS && !isStopped(); step++) {
			try {
				Thread.sleep(STEP_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
