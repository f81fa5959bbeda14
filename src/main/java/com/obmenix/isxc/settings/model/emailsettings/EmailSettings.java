package com.obmenix.isxc.settings.model.emailsettings;

/**
 * The server's e-mail settings.
 */
public class EmailSettings {

	private final String smtpServer1;

	public EmailSettings(String smtpServer1) {
		this.smtpServer1 = smtpServer1;
	}

	/** @return the primary SMTP server; null or empty when none is set */
	public String getSmtpServer1() {
		return smtpServer1;
	}
}
