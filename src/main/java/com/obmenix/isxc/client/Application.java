/*
 * Runs the client's startup sequence as an Equinox application. It optionally copies first-run
 * preferences, creates the display, pins the StAX factories and corrects the timezone. It then
 * logs in, either silently from system properties (the hostname may come from a .isx file
 * argument) or through a blocking login dialog. After a successful login it uninstalls the listed
 * bundles, then checks the client version from the bundle's resource bundle against the version
 * the server publishes over HTTP, and runs the workbench only when they match. The display created
 * in start is disposed on every exit path, and stop closes the workbench on the display thread.
 */
package com.obmenix.isxc.client;

import com.obmenix.isxc.client.internal.CopyClientPreferences;
import com.obmenix.isxc.client.internal.dialogs.LoginDialog;
import com.obmenix.isxc.client.internal.reader.UnloadBundlesReader;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.widgetutils.browser.LaunchBrowserHelper;
import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.netbotz.util.NBVersion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.framework.internal.core.PackageAdminImpl;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {	
	/**
	 * Key in the client bundle's resource bundle that holds the full client version read by
	 * isValidClientServerVersion.
	 */
	private static final String VERSION_KEY = "versionFull";
	/**
	 * Application argument that makes the version check pass without contacting the server.
	 */
	private static final String NO_CHECK_VERSION_FLAG = "-b";
	/**
	 * Application argument that suppresses first-run preference copying.
	 */
	private static final String NO_COPY_CLIENT_PREFS = "-c";
	private static final String ISXCENTRALCLIENT_PACKAGE = "com.obmenix.isxc.client";
	/**
	 * Keys matched against the text before the colon on each line of the server's bcinfo.txt; the
	 * minimum GUI version is read but only serves to end the read loop early.
	 */
	private static final String SERVER_VERSION_LABEL = "SERVER_VERSION";
	private static final String SERVER_BUILD_LABEL = "SERVER_BUILD";
	private static final String SERVER_MIN_GUI_VERSION_LABEL = "MIN_GUI_VERSION";

	/**
	 * System properties that supply login details; when all four are set, login happens without
	 * showing the dialog.
	 */
	private static final String HOSTNAME_KEY = "isxc.hostname";
	private static final String USERNAME_KEY = "isxc.username";
	private static final String PASSWORD_KEY = "isxc.password";
	private static final String PORT_KEY = "isxc.port";
	public static final String ALTERNATE_BROWSER_PATH_KEY = "ISXC_CLIENT_ALT_BROWSER_PATH";
	
	/**
	 * Suffix, matched case-insensitively, of a launch argument naming a properties file whose
	 * server entry supplies the default hostname.
	 */
	private static final String WEB_LAUNCH_EXT=".isx";

	// Corrects the JVM timezone settings at startup
	TimeZoneCorrector tzCorrector = new TimeZoneCorrector();
	
	/**
	 * Construct the application
	 */
	public Application() {
		super();
	}

	/**
	 * The startup method called when the application launches
	 */
	public Object start(IApplicationContext context) throws Exception {
		// perform first time client configuration
		copyClientPreferences(context);
		
		Display display = PlatformUI.createDisplay();
		display.setData("org.eclipse.swt.internal.gtk.noInputMethod", new Object());
		
		//Guarantee the use of the included wstx
		//libraries regardless of JVM
		System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
		System.setProperty("javax.xml.stream.XMLOutputFactory", "com.ctc.wstx.stax.WstxOutputFactory");
		System.setProperty("javax.xml.stream.XMLEventFactory", "com.ctc.wstx.stax.WstxEventFactory");
		
		// Correct the JVM timezone settings
		tzCorrector.correctTimezone();

		// Starts as OK so the silent-login branch, which never opens the dialog, carries on as a
		// successful login.
		int returnType = LoginDialog.OK;
		try {
			String clHostname = checkWebLaunch(context);
			// A hostname system property wins over the .isx value, which is only the fallback
			// default.
			clHostname = System.getProperty(HOSTNAME_KEY, clHostname);
			String clUsername = System.getProperty(USERNAME_KEY);
			String clPassword = System.getProperty(PASSWORD_KEY);
			String clPort = System.getProperty(PORT_KEY);
			
			if ((clHostname != null) && (clUsername != null) && (clPassword != null) && (clPort != null)) {
				try {
					LoginDialog loginDialog = new LoginDialog(null);
					// A false login result or any exception, including a non-numeric port rejected
					// by parseInt, ends the application with EXIT_OK.
					if (!loginDialog.login(clUsername, clPassword, clHostname, Integer.parseInt(clPort), false))
						return EXIT_OK;
				} catch (Exception e) {
					return EXIT_OK;
				}
			} else {
				LoginDialog loginDialog = new LoginDialog(null);
			
				// Partial command-line details only prefill the dialog; open then blocks until the
				// user closes it, and its result decides whether startup continues.
				if ((clUsername != null) || (clPassword != null) || (clHostname != null) || (clPort != null)) {
					loginDialog.populateFields(clUsername, clPassword, clHostname, clPort);
				}
				loginDialog.setBlockOnOpen(true);
				returnType = loginDialog.open();
			}
			
			if (returnType == LoginDialog.OK) {
				boolean refresh = false;
				Collection<String> unloadBundles = UnloadBundlesReader.getUnloadBundles();
				for(String bundleName : unloadBundles) {
					Platform.getBundle(bundleName).stop();
					Platform.getBundle(bundleName).uninstall();
					refresh = true;
				}
				// Uninstalled bundles stay wired until packages are refreshed, so one refresh runs
				// after the loop and only if at least one bundle was removed.
				if(refresh) {
					ServiceReference packageAdminRef =
						Activator.getContext().getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
					if(packageAdminRef != null) {
						PackageAdmin packageAdmin = (PackageAdmin) Activator.getContext().getService(packageAdminRef);
						((PackageAdminImpl) packageAdmin).refreshPackages(null, true);
						// Releases the PackageAdmin service obtained from the reference above.
						Activator.getContext().ungetService(packageAdminRef);
					}
				}
			}
			
			// On a version mismatch the user may choose to open the server's HTTPS page in a
			// browser, and the client exits either way without starting the workbench.
			if ( returnType == LoginDialog.OK && ( isValidClientServerVersion(context) == false) ) {
				if ( MessageDialog.openQuestion( new Shell(),
						Messages.invalidClientVersionTitle,
						Messages.invalidClientVersionMessage) ) {
					String launchString = "https://" + 
						ServerConnectionData.getInstance().getHost().getHostString();
					LaunchBrowserHelper.openBrowser(launchString);
				}
				return EXIT_OK;
			} else if ( returnType == LoginDialog.OK) {
				Logger.getInstance().logInfo("Starting Data Center Expert Client");

				int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
				// A restart request from the workbench goes back to the platform as EXIT_RESTART
				// after a one-second pause.
				if (returnCode == PlatformUI.RETURN_RESTART) {
					Thread.sleep(1000L);
					return IApplication.EXIT_RESTART;
				} else {
					return IApplication.EXIT_OK;
				}
			} else {
				return IApplication.EXIT_OK;
			}
		} finally {
			// Runs for every return path, including the early exits after a failed or cancelled
			// login.
			display.dispose();
		}
	}

	/**
	 * Checks the arguments passed to the client at launch from the web
	 * Web launched clients reference a .isx file which provides info about the server
	 * @param args - Arguments passed to the client from the IApplicationContext
	 * @return - The hostname of the server, as specified by the .isx file (if the file was found)
	 */
	private String checkWebLaunch(IApplicationContext args) {
		// Stays null when no argument ends with .isx, or when the file cannot be read or lacks a
		// server entry; only the first matching argument is tried, even if reading it fails.
		String ret = null;
		Object applicationArgs = args.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (applicationArgs instanceof String[]) {
			String[] arg = (String[])applicationArgs;
			for (String argument : arg) {
				if(argument.toLowerCase().endsWith(WEB_LAUNCH_EXT)) {
					Logger.getInstance().logInfo("Found " + WEB_LAUNCH_EXT + " in arguments: " + argument);
					// Parsed in java.util.Properties format, so a line server=myhost yields
					// myhost.
					try (FileReader reader = new FileReader(argument)) {
						Properties p = new Properties();
						p.load(reader);
						ret = p.getProperty("server");
					} catch (Exception e) {
						Logger.getInstance().logError("Exception loading isx file: ", e);
					}
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Stop the application
	 */
	public void stop() {
		// With no workbench running there is nothing to close.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		
		// Closing runs synchronously on the UI thread, and the disposed check skips it when the
		// display has already been torn down.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}

	/**************************************************************************
	 *
	 * copyClientPreferences
	 *
	 * On the first run of the client, copy the client preferences unless the
	 * -c flag was passed in the application arguments.
	 *
	 **************************************************************************/
	private boolean copyClientPreferences(IApplicationContext args) {
		// Returns true only when the arguments are a String array without -c, the current app
		// version is a Version, and CopyClientPreferences reports a first run; start calls this
		// before the display exists.
		Object applicationArgs = args.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (applicationArgs instanceof String[]) {
			String[] arg = (String[])applicationArgs;
			boolean doCopy = true;
			for (String argument : arg) {
				if (argument.equals(NO_COPY_CLIENT_PREFS)) {
					doCopy = false;
					break ;
				}
			}
			if (doCopy) {
				Object appVersion = Version.getCurrentAppVersion();
				if ((appVersion instanceof Version) && CopyClientPreferences.firstRun()) {
						CopyClientPreferences.copy() ;
						return true ;
				}
			}
		}
		return false ;
	}

	/**
	 * Verify that the server version matches the client version.
	 * The check is skipped when the -b flag is passed.
	 * @return {@link Boolean} true if the versions match or the check is skipped
	 */
	private boolean isValidClientServerVersion(IApplicationContext args) {
		// Starts false so that an unparseable client version, an unreachable server or unequal
		// versions all count as a mismatch.
		boolean result = false;
		boolean performVersionCheck = true;

		Object applicationArgs = args.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (applicationArgs instanceof String[]) {
			String[] arg = (String[])applicationArgs;
			for (String argument : arg) {
				if (argument.equals(NO_CHECK_VERSION_FLAG)) {
					performVersionCheck = false;
					result = true;
				}
			}
		}
		if (performVersionCheck) {
			ResourceBundle resourceBundle = Platform.getResourceBundle(Platform.getBundle(ISXCENTRALCLIENT_PACKAGE));
			String versionFull = resourceBundle.getString(VERSION_KEY);
			// versionFull is in form 1.1.1.build, drop the .build piece
			if ( versionFull.split("\\.").length == 4 ) {
				versionFull = versionFull.substring(0, versionFull.lastIndexOf('.'));
			}
			
			NBVersion clientVersion = null;
			try {
				// An unparseable version leaves clientVersion null, which makes the check fail.
				clientVersion = new NBVersion(versionFull);
			} catch ( IllegalArgumentException e ) {
			}
			
			if ( clientVersion != null ) {
				NBVersion serverVersion = getServerVersion();
				if ( serverVersion != null ) {
					// Only a compare result of exactly 0 counts as a match.
					int compare = serverVersion.compareTo(clientVersion, false);
					if ( compare == 0 ) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Retrieves the server version from the data center management device
	 * @return {@link NBVersion} containing the server version if successful, null if not
	 */
	private NBVersion getServerVersion() {
		// Reads lines of the form KEY:value from the host's bcinfo.txt and returns null when the
		// request fails or no SERVER_VERSION line appears.
		NBVersion result = null;

		URL remoteURL = null;
		try {
			remoteURL = ServerConnectionData.getInstance().getHost().createURL("/bcinfo.txt");
		} catch (MalformedURLException e) {
			// Ignore
		}

		HttpHints hints = new HttpHints( remoteURL );
		HttpResult results = Http.execute(hints);

		String serverVersion = null;
		String serverBuild = null;
		String minGuiVersion = null;
		if ( results.isSuccess() ) {
			InputStream in = results.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String inLine;
			try {
				while ((inLine = reader.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(inLine, ":");
					// Lines that do not split into exactly two colon-separated tokens are skipped,
					// so a value containing a colon is ignored; SERVER_VERSION: 7.2.1 yields 7.2.1
					// after trimming.
					if (st.countTokens() == 2) {
						String key = st.nextToken();
						String value = st.nextToken();
						if (key.equals(SERVER_VERSION_LABEL)) {
							serverVersion = value.trim();
						} else if (key.equals(SERVER_BUILD_LABEL)) {
							serverBuild = value.trim();
						} else if ( key.equals(SERVER_MIN_GUI_VERSION_LABEL)) {
							minGuiVersion = value.trim();
						}
					}
					// Stops reading once all three keys have been found.
					if ( serverVersion != null && serverBuild != null && minGuiVersion != null ) {
						break;
					}
				}
			} catch (IOException e) {
				// Ignore
			}
			if ( serverVersion != null ) {
				result = new NBVersion(serverVersion);
				// The build number is null here if no SERVER_BUILD line was read.
				result.setBuildNumber(serverBuild);
			}
		}

		return result;
	}
}
