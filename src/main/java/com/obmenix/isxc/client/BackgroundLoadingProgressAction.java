/*
 * Shows the progress of the sensor background loading group as a status-bar action. The
 * constructor adds the action as a listener on that group and fetches the status contribution
 * service. The group's begin and complete callbacks start and stop the progress on the UI thread,
 * and modelLoadingBegin puts its message into the text before queueing a refresh. removeAction
 * takes out both the status contribution and the listener.
 */
package com.obmenix.isxc.client;

import com.obmenix.isxc.client.services.IStatusContributionService;
import com.obmenix.isxc.permissions.model.IVerifyPermissions;
import com.obmenix.isxc.services.ILoadingGroup;
import com.obmenix.isxc.services.IServiceService;
import com.obmenix.isxc.services.IStartupServiceLifeCycleListener;
import com.obmenix.isxc.widgetutils.statusbar.ProgressStatusBarAction;

import java.util.Map;

import org.eclipse.ui.PlatformUI;

/**
 * Action for displaying the loading service progress.
 */
public class BackgroundLoadingProgressAction extends ProgressStatusBarAction implements IStartupServiceLifeCycleListener, IVerifyPermissions {

	/**
	 * May be null if the service is not registered; every method that uses it checks first and
	 * otherwise does nothing.
	 */
	private final IStatusContributionService statusContributionService;
	
	private final IServiceService serviceService = (IServiceService)PlatformUI.getWorkbench().getService(IServiceService.class);
	
	/**
	 * Uses the same group id that createWindowContents checks. Field initializers run before the
	 * constructor body, so this is set when the constructor adds the listener.
	 */
	private final ILoadingGroup loadingGroup = serviceService.getLoadingGroup("SensorBackground.LoadingSet"); 
		
	
	/**
	 * Constructor
	 */	
	public BackgroundLoadingProgressAction() {
		// Starts with empty text; modelLoadingBegin and update put the real message in later.
		super("", "");
		
		// For this class to get updates...
		loadingGroup.addListener(this);
		
		// Needed to display this object's status
		statusContributionService = (IStatusContributionService) PlatformUI.getWorkbench().getService(IStatusContributionService.class);
	}
	
	public void update() {
		if (statusContributionService != null) {
			// The text is taken from the group's current loading message, then the whole status
			// contribution bar is refreshed.
			setText(loadingGroup.getLoadingMessage());
			statusContributionService.update(true);
		}
	}
	
	public void addAction() {
		if (statusContributionService != null) {
			statusContributionService.addActionContribution(this);
		}				
	}
	
	/**
	 * Undoes both registrations, the status contribution and the loading-group listener, so this
	 * action gets no more callbacks.
	 */
	public void removeAction() {
		if (statusContributionService != null) {
			statusContributionService.removeActionContribution(this);
		}
		if (loadingGroup != null) {
			loadingGroup.removeListener(this);
		}		
	}
	
	// Don't need to do anything here!
	@Override
	protected void updateText() {
	}
	

	/*----------------------------
	 * Start service init methods
	 *----------------------------*/
	

	public void modelLoadingBegin(String startMessage) {
		// Text and tooltip are set on the calling thread, and only the refresh is queued onto the
		// UI thread.
		setText(startMessage);
		setToolTipText(startMessage);

		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});			
	}

    @Override
    public void modelLoadIncrement(int totalWorkDone, int totalWork) {
            // nothing to do here...
    }

    @Override
    public void modelLoadingEnd(long duration) {
            // nothing to do here...
    }

	@Override
	public void loadingGroupLoadingBegin(String message) {
		// Loading callbacks may come from any thread, so start and stop are queued onto the
		// display thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
	        @Override
	        public void run() {
	        	start();
	        }
		});
	}

	@Override
	public void loadingGroupLoadingComplete(long duration) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
	        @Override
	        public void run() {
	        	stop();
	        }
		});
	}
	
	/*-----------------------
	 * End model init methods
	 *-----------------------*/

	// The status bar contribution is always permitted
	@Override
	public boolean verifyPermissions(Map<String, Object> config) {
		return true;
	}
}
