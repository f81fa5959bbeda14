/*
 * Shows the workbench help for a fixed What's New context id when the command runs, and returns
 * null because there is no result.
 */
package com.obmenix.isxc.client.internal.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("nls")
public class WhatsNewHandler extends AbstractHandler {

    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.obmenix.isxc.device.ui.WhatsNewContextId");
        return null;
	}

}
