package com.obmenix.isxc.client.internal;

import com.obmenix.isxc.client.services.ISelectionTrackerService;
import com.obmenix.isxc.client.services.IStatusContributionService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * <p>
 * <code>ServiceFactory</code> implements the API for creating manager
 * / model classes that modules can use to extend the client's capabilities.
 * </p>
 */
public class ServiceFactory extends AbstractServiceFactory {
  /**
   * Creates the status contribution service or the selection tracker service
   * for the given service interface.
   * 
   * @param serviceInterface - The service interface
   * @param parentLocator - The parent service locator
   * @param locator - The activating service locator
   * @return The service or <code>null</code> if the interface isn't supported
   */
  @SuppressWarnings("rawtypes")
  public Object create(final Class serviceInterface,
      final IServiceLocator parentLocator, final IServiceLocator locator) {
    // A new, not yet loaded instance is built on every call; callers run loadModel before use.
    // Unsupported interfaces give null.
    Object result = null;

    // ------------------------------------------
    // Check the status contribution service
    if (serviceInterface.equals(IStatusContributionService.class)) {
      result = new StatusContributionService();
    // ------------------------------------------
    // Check the selection tracker service
    } else if (serviceInterface.equals(ISelectionTrackerService.class)) {
      result = new SelectionTrackerService();
    }

    return result;
  }
}
