package com.obmenix.isxc.services;

import com.obmenix.isxc.logging.Logger;

import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * Reads the startupservices extension point into the loading groups of the IServiceService and
 * loads them: the foreground group on the calling thread, every other group on its own thread.
 * A startupService element names its group and either a class (an IStartupService created
 * through the extension) or a service (a workbench service interface whose instance is an
 * IStartupService).
 */
public class ServiceRegistryReader {

	private static final String NAMESPACE = "com.obmenix.isxc.client";
	private static final String EXTENSION_POINT = "startupservices";
	private static final String ELEMENT = "startupService";

	/**
	 * Loads the foreground group, telling the monitor each service's name and one unit of work
	 * per service.
	 */
	public void loadServices(IProgressMonitor monitor) {
		readContributions().createLoadingGroup(ServiceService.FOREGROUND).load(monitor);
	}

	/**
	 * Starts every group but the foreground one on its executor, and returns.
	 */
	public void loadBackgroundServices() {
		for (Map.Entry<String, ILoadingGroup> entry : readContributions().getLoadingGroups().entrySet()) {
			if (!entry.getKey().equals(ServiceService.FOREGROUND)) {
				((LoadingGroup) entry.getValue()).start();
			}
		}
	}

	/**
	 * Puts the contributed services in their groups, the first time it is called.
	 */
	private ServiceService readContributions() {
		ServiceService serviceService = (ServiceService) PlatformUI.getWorkbench().getService(IServiceService.class);
		synchronized (serviceService) {
			if (!serviceService.contributionsRead) {
				serviceService.contributionsRead = true;
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(NAMESPACE, EXTENSION_POINT)) {
					if (element.getName().equals(ELEMENT)) {
						IStartupService service = createService(element);
						if (service != null) {
							serviceService.createLoadingGroup(element.getAttribute("group")).addService(service);
						}
					}
				}
			}
		}
		return serviceService;
	}

	/**
	 * @return the element's service, or null (logged) when it cannot be had
	 */
	private IStartupService createService(IConfigurationElement element) {
		String contributor = element.getContributor().getName();
		try {
			Object service;
			if (element.getAttribute("class") != null) {
				service = element.createExecutableExtension("class");
			} else {
				Class<?> serviceInterface = Platform.getBundle(contributor).loadClass(element.getAttribute("service"));
				service = PlatformUI.getWorkbench().getService(serviceInterface);
			}
			if (service instanceof IStartupService) {
				return (IStartupService) service;
			}
			Logger.getInstance().logError("A start-up service of " + contributor + " is not an IStartupService: " + service);
		} catch (Exception e) {
			Logger.getInstance().logError("A start-up service of " + contributor + " could not be created", e);
		}
		return null;
	}
}
