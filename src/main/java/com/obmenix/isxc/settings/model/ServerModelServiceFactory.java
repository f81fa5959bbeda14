/*
 * Builds each supported service lazily, on its first request, and gives every later request for
 * the same interface that same object. The objects are kept in one static map keyed by the
 * interface class, so they are shared across locators and across factory instances alike. A
 * request for an interface the if-chain does not name gets null and leaves the map unchanged, so a
 * later request for it is checked afresh.
 */
package com.obmenix.isxc.settings.model;

import com.obmenix.isxc.permissions.model.IPermissionsService;
import com.obmenix.isxc.permissions.model.PermissionsService;
import com.obmenix.isxc.services.IServiceService;
import com.obmenix.isxc.services.ServiceService;
import com.obmenix.isxc.settings.model.backuprestore.IServerBackupService;
import com.obmenix.isxc.settings.model.backuprestore.ServerBackupService;
import com.obmenix.isxc.settings.model.emailsettings.EmailSettingsService;
import com.obmenix.isxc.settings.model.emailsettings.IEmailSettingsService;
import com.obmenix.isxc.settings.model.license.ILicenseService;
import com.obmenix.isxc.settings.model.license.LicenseService;
import com.obmenix.isxc.settings.model.serveraccess.IServerAccessService;
import com.obmenix.isxc.settings.model.serveraccess.ServerAccessService;
import com.obmenix.isxc.settings.model.support.ISupportSettingsService;
import com.obmenix.isxc.settings.model.support.SupportSettingsService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.UserAndUserGroupsService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates the client's own workbench services (start-up loading, permissions, and those that hold
 * the server's settings and users): one shared instance per service interface, whichever locator asks.
 */
public class ServerModelServiceFactory extends AbstractServiceFactory {

	/**
	 * Static, so every factory instance shares this one cache; all reads and writes of it happen
	 * while create holds its monitor.
	 */
	private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

	/**
	 * @return the shared service for the interface, or null if the interface isn't supported
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		// The lookup and the put sit in one synchronized block, so two threads asking at once for,
		// say, ILicenseService cannot both build one; a second LicenseService would register a
		// second licenseExpired event listener.
		synchronized (SERVICES) {
			Object service = SERVICES.get(serviceInterface);
			if (service == null) {
				if (serviceInterface.equals(ILicenseService.class)) {
					service = new LicenseService();
				} else if (serviceInterface.equals(IUserAndUserGroupsService.class)) {
					service = new UserAndUserGroupsService();
				} else if (serviceInterface.equals(IEmailSettingsService.class)) {
					service = new EmailSettingsService();
				} else if (serviceInterface.equals(IServerBackupService.class)) {
					service = new ServerBackupService();
				} else if (serviceInterface.equals(ISupportSettingsService.class)) {
					service = new SupportSettingsService();
				} else if (serviceInterface.equals(IServerAccessService.class)) {
					service = new ServerAccessService();
				} else if (serviceInterface.equals(IPermissionsService.class)) {
					service = new PermissionsService();
				} else if (serviceInterface.equals(IServiceService.class)) {
					service = new ServiceService();
				} else {
					// Returned before the put, so an unsupported interface is never cached.
					return null;
				}
				SERVICES.put(serviceInterface, service);
			}
			return service;
		}
	}
}
