package com.obmenix.isxc.client.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The layout shared by the client's own perspectives: no editor area; the views come from
 * the plug-ins that contribute to each perspective.
 */
public class PerspectiveFactory implements IPerspectiveFactory {
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
