package com.obmenix.isxc.settings.model.backuprestore;

import java.util.List;

/**
 * The server's backup settings and its backups.
 */
public interface IServerBackupService {

	/** @return the backup settings, or null when they are not known */
	BackupProperties getBackupProperties();

	/** @return the names of the server's backups */
	List<String> getBackups();
}
