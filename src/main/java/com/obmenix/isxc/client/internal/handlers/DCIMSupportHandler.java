/*
 * Opens the system browser on the page held in DCE_HELP_URL when the command runs. A runtime
 * failure while launching is logged together with that URL instead of being passed up to the
 * caller.
 */
package com.obmenix.isxc.client.internal.handlers;

import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.widgetutils.browser.LaunchBrowserHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DCIMSupportHandler extends AbstractHandler {

    public static final String MAIN_HELP_URL = "https://community.vendor.example/help-center"; 

    public static final String DCE_HELP_URL = "https://community.vendor.example/help-center-categories?category=data-center-expert&board=data-center-expert-release-notes";

    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
        	LaunchBrowserHelper.openBrowser(DCE_HELP_URL);
        }
        catch (RuntimeException e) {
            Logger.getInstance().logError("Failed to launch to " + DCE_HELP_URL, e); //$NON-NLS-1$
        }
        return null;
	}

}
