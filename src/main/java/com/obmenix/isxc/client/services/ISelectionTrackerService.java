package com.obmenix.isxc.client.services;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Service providing a default behaviour for selection tracking. A model is loaded, can be switched between active
 * and inactive, and can be unloaded again.
 */
public interface ISelectionTrackerService
    {

        /**
         * Load the model into the selection tracker, which will enable it and prepare switching between active and inactive.
         * 
         * @param window the window whose selections are tracked
         */
        void loadModel(IWorkbenchWindow window);

        /**
         * Unloads the currently loaded model.
         */
        void unloadModel();

        /**
         * Switch between active and deactive. The precondition for switching is - that a model was loaded previously.
         * 
         * @see #loadModel(IWorkbenchWindow)
         */
        void toggleTracking(String perspectiveId, boolean track);
    }
