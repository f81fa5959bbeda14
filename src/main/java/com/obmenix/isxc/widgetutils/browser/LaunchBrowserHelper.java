package com.obmenix.isxc.widgetutils.browser;

import java.io.IOException;

import org.eclipse.swt.program.Program;

/**
 * Opens a URL in a web browser: the program named by the environment variable
 * ISXC_CLIENT_ALT_BROWSER_PATH when it is set, otherwise the desktop's default browser.
 */
public final class LaunchBrowserHelper {

	/** Environment variable naming an alternate browser executable. */
	private static final String ALTERNATE_BROWSER_PATH_KEY = "ISXC_CLIENT_ALT_BROWSER_PATH";

	private LaunchBrowserHelper() {
	}

	/**
	 * Starts the browser on the URL and returns without waiting for it.
	 * 
	 * @throws RuntimeException if no browser could be started
	 */
	public static void openBrowser(String url) {
		String browser = System.getenv(ALTERNATE_BROWSER_PATH_KEY);
		if (browser != null && browser.length() > 0) {
			try {
				new ProcessBuilder(browser, url).inheritIO().start();
			} catch (IOException e) {
				throw new RuntimeException("Failed to start " + browser + " for " + url, e);
			}
		} else if (!Program.launch(url)) {
			throw new RuntimeException("No program could open " + url);
		}
	}
}
