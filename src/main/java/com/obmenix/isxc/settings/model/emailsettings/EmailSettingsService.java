package com.obmenix.isxc.settings.model.emailsettings;

import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

/**
 * Holds the server's e-mail settings, fetched from GET /email when the service is loaded.
 */
public class EmailSettingsService implements IEmailSettingsService, IStartupService {

	private EmailSettings emailSettings = new EmailSettings(null);

	@Override
	public String getName() {
		return "E-mail settings";
	}

	@Override
	public void load() throws Exception {
		emailSettings = new EmailSettings(ServerData.value(ServerData.request("GET", "/email", null), "SMTP_SERVER1"));
	}

	@Override
	public EmailSettings getEmailSettings() {
		return emailSettings;
	}
}
