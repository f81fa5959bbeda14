package com.obmenix.isxc.client.services;

import com.obmenix.isxc.widgetutils.statusbar.StatusBarAction;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Service for central status bar handling.
 * 
 * Via adding and removing action contributions it is possible to show or hide optional contribution items.
 * 
 */
public interface IStatusContributionService
    {

        /**
         * Instance loaded into handler service
         */
        void loadModel();

        /**
         * Instance unloaded from handler service
         */
        void unloadModel();

        /**
         * Creates the toolbar on the given composite.
         * 
         * @param composite parent composite
         * @return toolbar instance
         */
        ToolBar createToolbar(Composite composite);

        /**
         * Hide the given action (if its visible).
         * 
         * @param statusBarAction action for the hiding
         */
        void hideActionContribution(StatusBarAction statusBarAction);

        /**
         * Show the given action in toolbar.
         * 
         * @param statusBarAction
         */
        void showActionContribution(StatusBarAction statusBarAction);

        /**
         * This is the add method for action contributions.
         * 
         * @param statusBarAction
         * @return indicates if status bar action were added
         */
        boolean addActionContribution(StatusBarAction statusBarAction);

        /**
         * Removes the action contribution
         * 
         * @param statusBarAction to remove
         */
        void removeActionContribution(StatusBarAction statusBarAction);

        /**
         * Update the status bar.
         * 
         * @param force if 'true' the toolbar is updated even when nothing changed
         */
        void update(boolean force);
    }
