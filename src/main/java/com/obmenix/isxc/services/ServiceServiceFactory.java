package com.obmenix.isxc.services;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates the one IServiceService of the workbench.
 */
public class ServiceServiceFactory extends AbstractServiceFactory {

	private static final ServiceService SERVICE = new ServiceService();

	@SuppressWarnings("rawtypes")
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		if (serviceInterface.equals(IServiceService.class)) {
			return SERVICE;
		}
		return null;
	}
}
