/*
 * Reads PASSWORD_SET from GET /support on load; before that, and when the line is missing, the
 * password counts as not set.
 */
package com.obmenix.isxc.settings.model.support;

import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

/**
 * Holds the server's support settings, fetched from GET /support when the service is loaded.
 */
public class SupportSettingsService implements ISupportSettingsService, IStartupService {

	private SupportSettings supportSettings = new SupportSettings(false);

	@Override
	public String getName() {
		return "Support settings";
	}

	@Override
	public void load() throws Exception {
		// The request runs before the assignment, so a failed request leaves the earlier settings
		// in place.
		supportSettings = new SupportSettings(Boolean.parseBoolean(ServerData.value(
				ServerData.request("GET", "/support", null), "PASSWORD_SET")));
	}

	@Override
	public SupportSettings getSupportSettings() {
		return supportSettings;
	}
}
