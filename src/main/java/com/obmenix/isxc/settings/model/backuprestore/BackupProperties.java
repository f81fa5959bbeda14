package com.obmenix.isxc.settings.model.backuprestore;

/**
 * The server's backup settings.
 */
public class BackupProperties {

	private final boolean passwordSet;

	public BackupProperties(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	/** @return whether a backup password is set */
	public boolean isPasswordSet() {
		return passwordSet;
	}
}
