/*
 * Opens the About dialog on the shell that is active for the triggering command and returns null,
 * because the handler has no result to give back.
 */
package com.obmenix.isxc.client.internal.handlers;

import com.obmenix.isxc.client.internal.dialogs.AboutDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class AboutHandler extends AbstractHandler {

    /** 
     * Handles the passed execution event for the About command.
     */
    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        new AboutDialog(HandlerUtil.getActiveShell(event)).open();
        return null;
	}

}
