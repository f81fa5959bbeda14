package com.obmenix.isxc.client;

import com.obmenix.isxc.client.internal.dialogs.AwesomeProgressDialog;
import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.services.AbstractBackgroundStartupService;
import com.obmenix.isxc.services.ILoadingGroup;
import com.obmenix.isxc.services.IServiceService;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.services.IStartupServiceLifeCycleListener;
import com.obmenix.isxc.services.ServiceRegistryReader;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.dialogs.PropertyPageNode;
import org.eclipse.ui.model.ContributionComparator;
import org.eclipse.ui.model.IComparableContribution;

/**
 * A workbench advisor is responsible for creating the window advisor, and
 * specifying the perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor implements IStartupServiceLifeCycleListener {
	
	private final ServiceRegistryReader reader = new ServiceRegistryReader();
	
	long totalTimeStart = 0;
	
	public ApplicationWorkbenchAdvisor() {
		// empty
	}
	
	/*+ (non-Javadoc)
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#preStartup()
	 */
	public void preStartup() {
		// The event handler starts before any services load, using the host chosen at login.
		ServerEventHandler.start(ServerConnectionData.getInstance().getHost());
		Logger.getInstance().logInfo("Connected to " + ServerConnectionData.getInstance().getHost());
		
		// Total loading time is measured from this point and logged in
		// loadingGroupLoadingComplete.
		totalTimeStart = System.currentTimeMillis();
		
		loadServices();
		
		//Perform background loading
		reader.loadBackgroundServices();
		
		IServiceService ss = (IServiceService)PlatformUI.getWorkbench().getService(IServiceService.class);
		Map<String, ILoadingGroup> loadingGroups = ss.getLoadingGroups();
		// Only the sensor background group reports completion here; other groups are not timed.
		ILoadingGroup group = loadingGroups.get("SensorBackground.LoadingSet");
		group.addListener(this);
		
		super.preStartup();
	}
	
	/**
	 * Loads all foreground services via {@link ServiceRegistryReader#loadServices}.
	 */
	private void loadServices() {
		AwesomeProgressDialog dialog = new AwesomeProgressDialog(null);
		
		//create the runnable that will wrap our loading logic
		IRunnableWithProgress runnable = new IRunnableWithProgress(){

			/**
			 * The initialization code to be run will be the code contained in
			 * ServiceRegistryReader.loadServices();
			 */
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				reader.loadServices(monitor);
			}
			
		};
		
		//Run the dialog with our loading logic
		try {
			// Foreground loading cannot be cancelled, and any failure, including an interrupt, is
			// rethrown unchecked and stops startup.
			dialog.run(true, false, runnable);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}
	
	/*+ (non-Javadoc)
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor(org.eclipse.ui.application.IWorkbenchWindowConfigurer)
	 */
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/**
	 * Get the perspective that will be used when opening the client for the first time.
	 * We choose the "monitoring" perspective.
	 */
	public String getInitialWindowPerspectiveId() {
		return "com.obmenix.isxc.monitoring.monitoringperspective";
	}
	
	/**
	 * Sets the workbench to save and restore aspects of the application
	 */
	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// Set the workbench to save state (aka remember) the user's settings
		configurer.setSaveAndRestore(true);
	}
	
	/**
	 * Stops additional functionality from running for the application.
	 */
	public void postShutdown() {
		
		//stop our connection to ServerEventHandler
		ServerEventHandler.stop();
		
		//stop our background services
		terminateLoadingBackgroundServices();
		
		//Log the user out of the server
		ServerEventHandler.logout();
		super.postShutdown();
	}
	
	/**
	 * Shut down any background loading services whose loading group has not
	 * finished loading.
	 */
	private void terminateLoadingBackgroundServices() {
		IServiceService ss = (IServiceService)PlatformUI.getWorkbench().getService(IServiceService.class);
		Map<String, ILoadingGroup> loadingGroups = ss.getLoadingGroups();
		//No foreground services are allowed to be canceled
		loadingGroups.remove("foreground");
		
		// Only groups that are still loading are stopped; groups that have finished are left as
		// they are.
		for(ILoadingGroup group : loadingGroups.values()) {
			if(!group.isLoaded()) {
				for(IStartupService service : group.getServices()) {
					if(service instanceof AbstractBackgroundStartupService) {
						((AbstractBackgroundStartupService) service).stop();
					}
				}
				
				// Each unfinished group gets 500 ms to stop on its own, then is forced down with
				// up to another 500 ms wait. An interrupt ends the wait for that group only.
				group.getExecutor().shutdown();
				try
				{
						if (!group.getExecutor().awaitTermination(500, TimeUnit.MILLISECONDS))
						{
								group.getExecutor().shutdownNow();

								group.getExecutor().awaitTermination(500, TimeUnit.MILLISECONDS);
						}
				} catch (InterruptedException ie) {
					//No-Op
				}
			}
		}
	}
	
	/**
	 * Comparator for property tabs. Ensures that the Security property tab will be
	 * at the far right.
	 */
	@SuppressWarnings("restriction")
	public ContributionComparator getComparatorFor(String contributionType) {
		// Move the property page for managing Camera security alerts to far right
		if (contributionType.equals("property")) {
			return new ContributionComparator() {
				@SuppressWarnings("deprecation")
				public int compare(IComparableContribution c1, IComparableContribution c2) {
					// The camera security page compares greater than any other page, so it sorts
					// last. The check on c2 comes first.
					if( c2 instanceof PropertyPageNode) {
						String id2 = ((PropertyPageNode)c2).getId();
						if(id2.equals("com.obmenix.isxc.settings.netbotzrestcamerasecurity")) {
							return -1;
						}
					}
					if( c1 instanceof PropertyPageNode) {
						String id1 = ((PropertyPageNode)c1).getId();
						if(id1.equals("com.obmenix.isxc.settings.netbotzrestcamerasecurity")) {
							return 1;
						}
					}
					return super.compare(c1, c2);
				}
			};
		}
		return super.getComparatorFor(contributionType);
	}

	/**
	 * Action to take when loading of a model has begun
	 * Unused in this implementation
	 */
	public void modelLoadingBegin(String modelName) {
	}
	
	/**
	 * Action to take on model loading
	 * Unused in this implementation
	 */
	public void modelLoadIncrement(int amount, int remaining) {
	}
	
	/**
	 * Action to take on model loading completion
	 * Unused in this implementation
	 */
	public void modelLoadingEnd(long seconds) {
	}

	/**
	 * Action to take when the loading of a model group has begun
	 * Unused in this implementation
	 */
	public void loadingGroupLoadingBegin(String groupName) {
	}

	/**
	 * Action to take when the loading of a model group has completed
	 * Used in this implementation to log service loading time
	 */
	public void loadingGroupLoadingComplete(long seconds) {
		long totalTimeEnd = System.currentTimeMillis();
		long milliseconds = (totalTimeEnd - totalTimeStart);
		// Elapsed time is measured from preStartup rather than taken from the seconds argument;
		// for example, 125000 ms is logged as 2 minutes 5 seconds.
		long minutes   = (milliseconds/1000)/60;
		long remainingSeconds = (milliseconds/1000) % 60;
		
		Logger.getInstance().logInfo("Total Service Loading: " + minutes + " minutes " + remainingSeconds + " seconds");
	}
}
