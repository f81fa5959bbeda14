/*
 * Sets up the main workbench window. It fixes the window size and bars, builds a title from the
 * server's host name or IP and the app version, and lays the shell out with a trim layout: a top
 * bar, a bottom bar of status contributions, and the page composite in the centre. The status
 * contribution and selection tracker services are fetched in the constructor, loaded in
 * preWindowOpen and unloaded in postWindowClose. The license listener is added in the constructor
 * and removed in preWindowShellClose. After the window opens, a queued task repeatedly shows a
 * proclamation dialog built from license, user, email, backup and support-password state, then
 * either closes the workbench or shows the credentials and marketing dialogs; a license-expiry
 * callback shows a single license proclamation.
 */
package com.obmenix.isxc.client;

import com.obmenix.isxc.client.internal.dialogs.ChangeDefaultCredsDialog;
import com.obmenix.isxc.client.internal.dialogs.IvanMarketingDialog;
import com.obmenix.isxc.client.perspectives.PerspectiveViewer;
import com.obmenix.isxc.client.services.ISelectionTrackerService;
import com.obmenix.isxc.client.services.IStatusContributionService;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.login.model.AboutRequester;
import com.obmenix.isxc.services.ILoadingGroup;
import com.obmenix.isxc.services.IServiceService;
import com.obmenix.isxc.settings.model.backuprestore.IServerBackupService;
import com.obmenix.isxc.settings.model.emailsettings.IEmailSettingsService;
import com.obmenix.isxc.settings.model.license.ILicenseExpiredListener;
import com.obmenix.isxc.settings.model.license.ILicenseService;
import com.obmenix.isxc.settings.model.support.ISupportSettingsService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.util.IPAddress;
import com.obmenix.isxc.widgetutils.dialogs.ProclamationDialog;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WindowTrimProxy;
import org.eclipse.ui.internal.layout.CacheWrapper;
import org.eclipse.ui.internal.layout.TrimLayout;

/**
 * Acts as both the window advisor and a license-expiry listener, so the license service holds a
 * reference to this object from construction until the shell is about to close.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements
		ILicenseExpiredListener {

	private static final String ERROR_EXECUTING_COMMAND = "error executing command";
	/**
	 * Settings dialog command shared by the license, email and backup handlers; each one passes a
	 * different page id through PROPERTY_PAGE_ID_PARAM.
	 */
	private static final String SERVER_SETTINGS_COMMAND = "com.obmenix.isxc.settings.serversettingsdialogcommand";
	private static final String PROPERTY_PAGE_ID_PARAM = "propertyPageId";
    /**
     * Preference key that becomes true after the marketing dialog has been shown once, so the
     * dialog does not appear on later starts.
     */
    public static final String PREFERENCE_HIDE_IVAN_MESSAGE = "squashIvanMessage";
    /**
     * Preference key that, while true, makes the change-default-credentials dialog open after
     * window start; it is set to false only when that dialog returns YES_ID.
     */
    public static final String PREFERENCE_USING_DEFAULT_CREDS = "usingDefaultCreds";

	/**
	 * Goes between the version and the host in the title, giving for example "... 5.1 - srv01".
	 */
	private static final String SPLIT = " - ";
	private static final String EMPTY = "";
	private static final String SPACE = " ";

	protected ISelection oldOverviewSelection;
	protected ISelection overviewSelection;
	
	/**
	 * These three services are fetched from the workbench in the constructor and then called
	 * directly, so they must be registered before any window is created.
	 */
	IStatusContributionService statusContributionService; 
	ISelectionTrackerService selectionTrackerService;
	ILicenseService licenseService;
	
	/**
	 * @param configurer
	 */
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
		
		// Configure the window
		configurer.setInitialSize(new Point(1024, 768));
		// The status line is asked for here, but preWindowOpen turns it off again because the
		// bottom trim built in createWindowContents takes its place.
		configurer.setShowPerspectiveBar(true);
		configurer.setShowCoolBar(false);
		configurer.setShowMenuBar(true);
		configurer.setShowStatusLine(true);
		
		// Set the window title
		configureWindowTitle(configurer);
		
		statusContributionService = (IStatusContributionService) PlatformUI.getWorkbench().getService(IStatusContributionService.class);
		selectionTrackerService = (ISelectionTrackerService) PlatformUI.getWorkbench().getService(ISelectionTrackerService.class);
		licenseService=(ILicenseService) PlatformUI.getWorkbench().getService(ILicenseService.class);
		
		// Keeps this advisor registered for licenseExpired callbacks until preWindowShellClose
		// removes it.
		licenseService.addLicenseExpiredListener(this);
		
	}
		
	/**
	 * The request's run() is called directly and the host it fills in is read right after, so
	 * building the title, and with it the constructor, waits for this server query.
	 */
	private void configureWindowTitle(IWorkbenchWindowConfigurer configurer) {
		// Set the window title information
		AboutRequester serverInfoReq = new AboutRequester(ServerConnectionData.getInstance().getHost());
		serverInfoReq.run();
		IPAddress ipAddr = serverInfoReq.getHost().getIpAddress();
		String hostname = serverInfoReq.getHost().getHostName();
		String serverInfo;
		if (hostname != null && hostname.length() > 0) {
			serverInfo = SPLIT + hostname;
		} else if (ipAddr != null && ipAddr.toString().length() > 0) {
			serverInfo = SPLIT+ipAddr;
		} else {
			serverInfo = EMPTY;
		}
		
		// Set the version
		Object currentVersion = Version.getCurrentAppVersion();
		String versionNumber;
		// The version is an Object; a String is used as it is, and any other type is turned into
		// text with toString().
		if(currentVersion instanceof String) {
			versionNumber = (String) currentVersion;
		} else {
			versionNumber = currentVersion.toString();
		}
		
		// Set the title
		configurer.setTitle(Messages.applicationTitle+SPACE+versionNumber+serverInfo);
	}
	
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    public void preWindowOpen() {
        // These values are written to the workbench-wide preference store before the window opens,
        // so the perspective bar, its docking and the tab style apply as the window is built.
        PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TEXT_ON_PERSPECTIVE_BAR, true);
        PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.DOCK_PERSPECTIVE_BAR, IWorkbenchPreferenceConstants.TOP_LEFT);
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.ENABLE_NEW_MIN_MAX, true);
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, true);
        
    	// A customized status line is used, so the built in one is not shown
    	getWindowConfigurer().setShowStatusLine(false);
    	
        // Binds selection tracking to this window before it opens; postWindowClose unloads it
        // again along with the status contribution model.
        selectionTrackerService.loadModel(getWindowConfigurer().getWindow());
        statusContributionService.loadModel();
    	
    }
    
    public void postWindowOpen() {
		// Turns on the help button for every TrayDialog, including the dialogs opened below.
		TrayDialog.setDialogHelpAvailable(true);
		try {
			// Queued with asyncExec so the dialogs run after window opening has returned and the
			// shell is shown. An SWTException, which asyncExec throws when the display is
			// disposed, is swallowed by the catch below.
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					// Keep opening the proclamation dialog while it returns REOPEN
					int returnCode = ProclamationDialog.REOPEN;
					// Each pass rebuilds the dialog, so license and settings state is re-read. The
					// loop ends on any code other than REOPEN, including the 0 returned when nothing is
					// shown.
					do {
						// Stop when there is no active workbench window
						if ((PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null)) {
							break;
						}
						returnCode = openProclamationDialog();
					} while (returnCode == ProclamationDialog.REOPEN);
					
					// A return code of EXIT closes the workbench
					if (returnCode == ProclamationDialog.EXIT) {
						PlatformUI.getWorkbench().close();
					} else {
						// The default-credentials dialog (its flag is cleared once the change is saved), then the marketing dialog once
						Shell shell = getWindowConfigurer().getWindow().getShell();
						// Because of the &&, the dialog opens only while the flag is true. Any
						// answer other than YES_ID leaves the flag set, so the dialog comes back
						// on the next start.
						if (PlatformUI.getPreferenceStore().getBoolean(PREFERENCE_USING_DEFAULT_CREDS) && new ChangeDefaultCredsDialog(shell).open() == IDialogConstants.YES_ID) {
							PlatformUI.getPreferenceStore().setValue(PREFERENCE_USING_DEFAULT_CREDS, false);
						}
						if (!PlatformUI.getPreferenceStore().getBoolean(PREFERENCE_HIDE_IVAN_MESSAGE)) {
							// The hide flag is set as soon as open() returns, whatever button
							// closed the dialog, so the marketing dialog shows at most once per
							// preference store.
							new IvanMarketingDialog(shell).open();
							PlatformUI.getPreferenceStore().setValue(PREFERENCE_HIDE_IVAN_MESSAGE, true);
						}
					}
				}
			});
		} catch (SWTException ex) {
			// Ignored
		}
	}
    
	/*
	 * Gather information, create the dialog, and wire buttons to take the user to the right place
	 */
	private int openProclamationDialog() {
		// Collect information for our proclamations
		ProclamationDialog dialog = new ProclamationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.proclamationDialogTitle);
		// Proclamations are added in a fixed order: the license entry first, then either the
		// expired-trial pair or the admin-only user, SMTP and backup checks, and last the support
		// password. The dialog opens only if at least one entry was added.
		final IUser loggedInUser = ServerConnectionData.getInstance().getUser();
		// isAdmin is passed as the third Proclamation argument for most entries; the about entry
		// passes true and the support entry passes false instead.
		boolean isAdmin = loggedInUser.isAdmin();

		// An expired trial cannot be dismissed
		dialog.setCanDismiss(!(licenseService.isTrial() && licenseService.isExpired()));
		
		// Evaluate license key state
		if (licenseService.isExpired() || licenseService.isTrial() || licenseService.isOverLimit()) {
			// Example: an expired trial gets expiredTrialMessage, while an unexpired trial, an
			// expired paid key or an over-limit key gets licenseKeyMessage, all with the same
			// license key button.
			String message = (licenseService.isExpired() && licenseService.isTrial()) ? Messages.expiredTrialMessage : Messages.licenseKeyMessage;
			String button = Messages.licenseKeyButton;
			dialog.addProclamation(new ProclamationDialog.Proclamation(message, button , isAdmin, new AbstractHandler(){
				
				@Override
				public Object execute(ExecutionEvent event) throws ExecutionException {
					try {
						ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
						IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
						
						Command command = commandService.getCommand(SERVER_SETTINGS_COMMAND);
						// command.getParameter throws NotDefinedException when the command
						// declares no such parameter; the catch below logs that together with any
						// failure from executing the command.
						Parameterization[] params = {new Parameterization(command.getParameter(PROPERTY_PAGE_ID_PARAM), "com.obmenix.isxc.settings.licensekeypage")};
						
						// Runs through the handler service with no trigger event, so the settings
						// dialog opens directly on the license key page.
						handlerService.executeCommand(new ParameterizedCommand(command, params), null);
						
					} catch (Exception e) {
						Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
					}
					return null;
				}
			}));
		}
		
		// Evaluate trial expired
		if (licenseService.isExpired() && licenseService.isTrial()) {
			String usersMessage = Messages.expiredTrialUsersMessage;
			String usersButton = Messages.expiredTrialUsersButton;
			dialog.addProclamation(new ProclamationDialog.Proclamation(usersMessage,usersButton, isAdmin, new AbstractHandler(){
				
				@Override
				public Object execute(ExecutionEvent event) throws ExecutionException {
					try {
						ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
						IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
						
						Command command = commandService.getCommand("com.obmenix.isxc.usergroups.ui.openusersdialogcommand");
						Parameterization[] params = {new Parameterization(command.getParameter("showDetails"), "true")};
						
						handlerService.executeCommand(new ParameterizedCommand(command, params), null);
						
					} catch (Exception e) {
						Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
					}
					return null;
				}
			}));
			String aboutMessage = Messages.expiredTrialAboutMessage;
			String aboutButton = Messages.expiredTrialAboutButton;
			// Passes true as the third argument whatever isAdmin is, unlike the other entries.
			dialog.addProclamation(new ProclamationDialog.Proclamation(aboutMessage, aboutButton, true, new AbstractHandler(){
				
				@Override
				public Object execute(ExecutionEvent event) throws ExecutionException {
					try {
						IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
						
						// Runs the about command by id with no parameters.
						handlerService.executeCommand("com.obmenix.isxc.client.aboutcommand", null);
						
					} catch (Exception e) {
						Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
					}
					return null;
				}
			}));
		}
		// Evaluate users
		else if (isAdmin) {
			IUserAndUserGroupsService userService = (IUserAndUserGroupsService)PlatformUI.getWorkbench().getService(IUserAndUserGroupsService.class);
			List<User> users = userService.getUsers();
			
			// indexOf depends on User.equals to find the server's copy of the logged-in user. A
			// login that is not a User, or one with no match in the list, gives null and skips the
			// email check.
			int index = loggedInUser instanceof User ? users.indexOf(loggedInUser) : -1;
			User currentUser = index != -1 ? users.get(index) : null;
			
			// Example: an admin whose email address is null or "" gets the entry, which opens the
			// users dialog with showDetails set to "true".
			if (currentUser != null && currentUser.isAdmin()
					&& (currentUser.getEmailAddress() == null || currentUser.getEmailAddress().isEmpty())) {
				String message = Messages.emailAddressMessage;
				String button = Messages.emailAddressButton;
				dialog.addProclamation(new ProclamationDialog.Proclamation(message, button , isAdmin, new AbstractHandler(){
					
					@Override
					public Object execute(ExecutionEvent event) throws ExecutionException {
						try {
							ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
							IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
							
							Command command = commandService.getCommand("com.obmenix.isxc.usergroups.ui.openusersdialogcommand");
							Parameterization[] params = {new Parameterization(command.getParameter("showDetails"), "true")};
							
							handlerService.executeCommand(new ParameterizedCommand(command, params), null);
							
						} catch (Exception e) {
							Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
						}
						return null;
					}
				}));
			}

			// Evaluate email settings
			IEmailSettingsService emailService = (IEmailSettingsService)PlatformUI.getWorkbench().getService(IEmailSettingsService.class);
			// An SMTP server 1 value that is null or empty adds the entry that opens the email
			// settings page.
			if(emailService.getEmailSettings().getSmtpServer1()==null || emailService.getEmailSettings().getSmtpServer1().isEmpty()) {
				String message = Messages.emailSettingsMessage;
				String button = Messages.emailSettingsButton;
				dialog.addProclamation(new ProclamationDialog.Proclamation(message, button , isAdmin, new AbstractHandler(){
					
					@Override
					public Object execute(ExecutionEvent event) throws ExecutionException {
						try {
							ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
							IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
							
							Command command = commandService.getCommand(SERVER_SETTINGS_COMMAND);
							Parameterization[] params = {new Parameterization(command.getParameter(PROPERTY_PAGE_ID_PARAM), "com.obmenix.isxc.settings.emailsettingspage")};
							
							handlerService.executeCommand(new ParameterizedCommand(command, params), null);
							
						} catch (Exception e) {
							Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
						}
						return null;
					}
				}));
			}
			
			// Evaluate backup password
			IServerBackupService backupService = (IServerBackupService)PlatformUI.getWorkbench().getService(IServerBackupService.class);
			// Added only when backups exist and no backup password is set. A missing service or
			// missing backup properties skips the entry instead of failing.
			if(backupService != null && backupService.getBackupProperties() != null && !backupService.getBackupProperties().isPasswordSet() && !backupService.getBackups().isEmpty()) {
				String message = Messages.backupPasswordMessage;
				String button = Messages.backupPasswordButton;
				dialog.addProclamation(new ProclamationDialog.Proclamation(message, button , isAdmin, new AbstractHandler(){
					
					@Override
					public Object execute(ExecutionEvent event) throws ExecutionException {
						try {
							ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
							IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
							
							Command command = commandService.getCommand(SERVER_SETTINGS_COMMAND);
							Parameterization[] params = {new Parameterization(command.getParameter(PROPERTY_PAGE_ID_PARAM), "com.obmenix.isxc.settings.serverbackuprestore")};
							
							handlerService.executeCommand(new ParameterizedCommand(command, params), null);
							
						} catch (Exception e) {
							Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
						}
						return null;
					}
				}));
			}
		}
		
		// Evaluate support password
		if (isAdmin) {
			ISupportSettingsService supportSettingService = (ISupportSettingsService) PlatformUI.getWorkbench().getService(ISupportSettingsService.class);
			if(!supportSettingService.getSupportSettings().isSupportPasswordSet()) {
				String message = Messages.supportPasswordMessage;
				// Passes a null button text and a null handler, unlike every other entry.
				dialog.addProclamation(new ProclamationDialog.Proclamation(message, null, false, null));
			}
		}
		
		if (!dialog.getProclamations().isEmpty()) {
			// The code returned by open() is what the loop in postWindowOpen compares against
			// REOPEN and EXIT.
			return dialog.open();
		}
		return 0;  // there were no proclamations
	}
	
	/**
	 * Replaces the default window contents with a TrimLayout: the top trim holds the perspective
	 * viewer, a spacer and an optional what's new button, and the bottom trim holds the status
	 * contribution toolbar.
	 */
	public void createWindowContents(Shell shell) {
		// Use a trim layout to arrange the trim bars
		TrimLayout defaultLayout = new TrimLayout();
		shell.setLayout(defaultLayout);
		
		// Register the images used by the dialogs
		ImageRegistry reg = JFaceResources.getImageRegistry();
		
		reg.get(Dialog.DLG_IMG_MESSAGE_INFO);

		// The shared JFace registry keeps the help image once it has been added, so later windows
		// skip this step.
		if (reg.get(Dialog.DLG_IMG_HELP) == null) {
			ImageDescriptor helpImage = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_LCL_LINKTO_HELP);
			reg.put(Dialog.DLG_IMG_HELP, helpImage);
		}
		
		// Create a status line
		getWindowConfigurer().createStatusLineControl(shell);
		
		// Create the menu bar and attach it only if it is to be shown
		Menu menuBar = getWindowConfigurer().createMenuBar();
		// The menu is always created, but it is attached to the shell only when the configurer
		// allows it; the constructor sets this to true.
		if(getWindowConfigurer().getShowMenuBar() == true) {
			shell.setMenuBar(menuBar);
		}			
		
		// Top bar: perspective viewer, a spacer and the what's new button
		PerspectiveViewer categoryViewer = createPerspectiveViewer();
		Composite topBar = new Composite(shell, SWT.NONE);
		// Three columns with zero margins: perspective viewer, spacer and what's new button. When
		// the button is hidden, only two cells are filled.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight=0;
		gridLayout.marginWidth=0;
		topBar.setLayout(gridLayout);		
		topBar.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
        // Create the cool bar control
        CacheWrapper coolBarWrapper = new CacheWrapper(topBar.getParent());
        getWindowConfigurer().createCoolBarControl(coolBarWrapper.getControl());
	
		// Add the perspective viewer -- takes the left spot
		categoryViewer.createControl(topBar);					
		
		// Add a spacer composite in the middle of the top bar
		Composite middleComp = new Composite(topBar, SWT.NONE);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight=0;
		gridLayout.marginWidth=0;
		middleComp.setLayout(gridLayout);
		// The spacer takes the spare width with a 10 px height hint, which pushes the what's new
		// button to the right end of the top bar.
		GridData dg = new GridData(GridData.FILL, GridData.FILL, true, false);
		dg.heightHint=10;
		middleComp.setLayoutData(dg);
		
        // Add the what's new button
        boolean hideWhatsNew = PlatformUI.getPreferenceStore().getBoolean(WhatsNewButton.PREFERENCE_HIDE_WHATSNEW);
        if(!hideWhatsNew) {
	        WhatsNewButton whatsnew = new WhatsNewButton();
	        whatsnew.createControl(topBar);
        }
		
		// Add the top bar as top trim
		WindowTrimProxy windowTopTrimProxy = new WindowTrimProxy(topBar, "org.eclipse.ui.internal.WorkbenchWindow.topBar","top bar", SWT.NONE, true); 
        defaultLayout.addTrim(SWT.TOP, windowTopTrimProxy);
		
		// Status contributions
		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight=0;
		layout.marginWidth=0;
		layout.marginRight=5;
		composite.setLayout(layout);
		// Aligned right with a 5 px right margin, so the status toolbar sits at the bottom right
		// of the window.
		composite.setLayoutData(new GridData(SWT.RIGHT, GridData.FILL, true, false));
		
		createStatusContributions(composite);			

		// Add the status contributions as bottom trim
		WindowTrimProxy statusBarTrim = new WindowTrimProxy(composite, "org.eclipse.ui.internal.WorkbenchWindow.bottomBar", "bottom bar", SWT.NONE, true);
        defaultLayout.addTrim(SWT.BOTTOM, statusBarTrim);
       
        // Add the page composite as the center control
        defaultLayout.setCenterControl(getWindowConfigurer().createPageComposite(shell));

		// Show the background loading progress if the sensor background loading is not finished
		IServiceService serviceService = (IServiceService)PlatformUI.getWorkbench().getService(IServiceService.class);
		// If this group has already finished loading, no progress action is made. Otherwise a new
		// action adds itself as a listener on the same group and is started.
		ILoadingGroup loadingGroup = serviceService.getLoadingGroup("SensorBackground.LoadingSet");
		if(!loadingGroup.isLoaded()) {
			BackgroundLoadingProgressAction blpa = new BackgroundLoadingProgressAction();
			blpa.start();
		}
 	}

	private void createStatusContributions(Composite parent) {
		// The service builds the toolbar inside the given composite; update(true) is called after
		// layout data is set so it shows the current contributions.
		ToolBar statusLineControl = statusContributionService.createToolbar(parent);
		statusLineControl.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		statusContributionService.update(true);
	}
	
	@Override
	public boolean preWindowShellClose() {
		// Removes the listener before the shell closes so no expiry dialog is queued for a closing
		// window; whether the close goes ahead is left to the superclass result.
		licenseService.removeLicenseExpiredListener(this);
		return super.preWindowShellClose();
	}
		
	public void postWindowClose() {
		// Undoes the loadModel calls made in preWindowOpen.
		statusContributionService.unloadModel();
		selectionTrackerService.unloadModel();
	}
	
	private PerspectiveViewer createPerspectiveViewer() {
		PerspectiveViewer categoryViewer = PerspectiveViewer.getInstance();
		// Each call binds the viewer returned by getInstance to this window and places its text to
		// the right.
		categoryViewer.setWindow(getWindowConfigurer().getWindow());
		categoryViewer.setTopBarTextOrientation(SWT.RIGHT);
		return categoryViewer;
	}
	
	@Override
	public void licenseExpired() {
		// asyncExec makes the dialog open on the UI thread, whichever thread the expiry callback
		// arrives on.
		Display.getDefault().asyncExec(new Runnable(){

			@Override
			public void run() {
				final IUser loggedInUser = ServerConnectionData.getInstance().getUser();
				boolean isAdmin = loggedInUser.isAdmin();
				
				ProclamationDialog dialog = new ProclamationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.proclamationDialogTitle);
				
				String message = Messages.licenseKeyExpiredMessage;
				String button = Messages.licenseKeyButton;
				// The only entry offered is the license key page, through the same settings
				// command and page id as the startup license entry.
				dialog.addProclamation(new ProclamationDialog.Proclamation(message, button , isAdmin, new AbstractHandler(){
					@Override
					public Object execute(ExecutionEvent event) throws ExecutionException {
						try {
							ICommandService commandService = (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
							IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);

							
							Command command = commandService.getCommand(SERVER_SETTINGS_COMMAND);
							Parameterization[] params = {new Parameterization(command.getParameter(PROPERTY_PAGE_ID_PARAM), "com.obmenix.isxc.settings.licensekeypage")};
							
							handlerService.executeCommand(new ParameterizedCommand(command, params), null);
							
						} catch (Exception e) {
							Logger.getInstance().logError(ERROR_EXECUTING_COMMAND, e);
						}
						return null;
					}
				}));
				
				// The return code is ignored, so this dialog has no reopen or exit handling,
				// unlike the startup loop.
				dialog.open();
			}
		});
	}

}
