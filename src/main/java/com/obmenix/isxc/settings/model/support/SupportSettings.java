package com.obmenix.isxc.settings.model.support;

/**
 * The server's support settings.
 */
public class SupportSettings {

	private final boolean supportPasswordSet;

	public SupportSettings(boolean supportPasswordSet) {
		this.supportPasswordSet = supportPasswordSet;
	}

	/** @return whether a support password is set */
	public boolean isSupportPasswordSet() {
		return supportPasswordSet;
	}
}
