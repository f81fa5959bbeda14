/*
 * Builds the menu and cool bar for each workbench window. makeActions creates and registers the
 * quit action and three help actions, and the advisor then owns them for disposal. fillMenuBar
 * adds a Help menu built from the stored help actions. createHelpMenu reads fields that are set in
 * makeActions, so it depends on the framework calling makeActions first.
 */
package com.obmenix.isxc.client;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the
 * actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	private static final String ADDITIONS = IWorkbenchActionConstants.MB_ADDITIONS;

	private IWorkbenchAction openHelpContents;
	private IWorkbenchAction openHelpSearch;
	private IWorkbenchAction openDynamicHelp;
	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(IWorkbenchWindow window) {
		// Quit is registered so the advisor disposes it with the window, though no menu built here
		// shows it.
		register( ActionFactory.QUIT.create(window) );
		
		openHelpContents = ActionFactory.HELP_CONTENTS.create(window);
		register( openHelpContents);
		
		openHelpSearch = ActionFactory.HELP_SEARCH.create(window);
		register(openHelpSearch);
		
		openDynamicHelp = ActionFactory.DYNAMIC_HELP.create(window);
		register(openDynamicHelp);
	}

	protected IMenuManager createHelpMenu() {
		IMenuManager menuManager = new MenuManager(Messages.helpMenuLabel, IWorkbenchActionConstants.M_HELP);
		menuManager.add(openHelpContents);
		menuManager.add(openHelpSearch);
		menuManager.add(openDynamicHelp);
		
		return menuManager;
	}

	protected void fillMenuBar(IMenuManager menuBar) {
		menuBar.add(createHelpMenu());
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		super.fillCoolBar(coolBar);
		// Adds an additions group to the cool bar where contributions can place their toolbar
		// items.
		coolBar.add(new GroupMarker(ADDITIONS));
	}
}
