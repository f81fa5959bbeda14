package com.obmenix.isxc.permissions.model;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates the one IPermissionsService of the workbench.
 */
public class PermissionsServiceFactory extends AbstractServiceFactory {

	private static final PermissionsService SERVICE = new PermissionsService();

	@SuppressWarnings("rawtypes")
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		if (serviceInterface.equals(IPermissionsService.class)) {
			return SERVICE;
		}
		return null;
	}
}
