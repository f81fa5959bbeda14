/*
 * Fetches GET /backup on each load and keeps the result until the next load; before any load the
 * settings are null and the backup list is empty.
 */
package com.obmenix.isxc.settings.model.backuprestore;

import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.ServerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the server's backup settings and backups, fetched from GET /backup when the service is
 * loaded.
 */
public class ServerBackupService implements IServerBackupService, IStartupService {

	private BackupProperties backupProperties;
	private List<String> backups = new ArrayList<String>();

	@Override
	public String getName() {
		return "Backup settings";
	}

	@Override
	public void load() throws Exception {
		Map<String, List<String>> lines = ServerData.request("GET", "/backup", null);
		// A missing PASSWORD_SET line gives null, which parseBoolean reads as false.
		backupProperties = new BackupProperties(Boolean.parseBoolean(ServerData.value(lines, "PASSWORD_SET")));
		// Each BACKUP line becomes one entry, in answer order; with none, the list becomes a fresh
		// empty one, not the last load's list.
		backups = lines.containsKey("BACKUP") ? lines.get("BACKUP") : new ArrayList<String>();
	}

	@Override
	public BackupProperties getBackupProperties() {
		return backupProperties;
	}

	@Override
	public List<String> getBackups() {
		return backups;
	}
}
