package com.obmenix.isxc.settings.model.emailsettings;

/**
 * The server's e-mail settings.
 */
public interface IEmailSettingsService {

	/** @return the settings; never null */
	EmailSettings getEmailSettings();
}
