package com.obmenix.isxc.settings.model.support;

/**
 * The server's support settings.
 */
public interface ISupportSettingsService {

	/** @return the settings; never null */
	SupportSettings getSupportSettings();
}
