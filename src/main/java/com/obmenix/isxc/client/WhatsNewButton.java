/*
 * Builds a small right-aligned toolbar holding one "What's New" action, and removes it again once
 * the user has clicked it. createControl must run before removeControl, because removal disposes
 * the stored composite and lays out the stored parent's parent. Running the action executes the
 * what's-new command and sets a flag in the workbench preference store under a key tied to the
 * current application version. It then calls removeControl on the button that created it.
 */
package com.obmenix.isxc.client;

import org.eclipse.core.commands.common.CommandException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**************************************************************************
 * Class used to create the "What's New" button
 * 
 **************************************************************************/
public class WhatsNewButton {

	public static final String	PREFERENCE_HIDE_WHATSNEW;

	static {
		// The key embeds whatever getCurrentAppVersion returns: either a Version's string or the
		// raw text. For example, version 4.2.1 gives hideWhatsNew4.2.1, so a flag stored for one
		// version is a separate key from another version's.
		PREFERENCE_HIDE_WHATSNEW = "hideWhatsNew" + Version.getCurrentAppVersion();
	}

	private Composite composite;
	private ToolBarManager toolBar;
	private Composite parent;

	/**
	 * Create the contents of the window
	 * 
	 * @param parent
	 *            Parent composite
	 */
	public Control createControl(final Composite parent) {
		this.parent = parent;

		// Create the container, giving it de gridlayout, inside it is only one element, our button.
		composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginHeight = 0;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));

		// Add tool bar for the button
		toolBar = new ToolBarManager(SWT.FLAT | SWT.WRAP | SWT.RIGHT);
		final ToolBar control = toolBar.createControl(composite);
		final GridData gd_control = new GridData(SWT.FILL, SWT.TOP, true, false);
		control.setLayoutData(gd_control);

		// Add the what's new action
		final ActionContributionItem actionContributionItem = new ActionContributionItem(new WhatsNewAction(this));
		// MODE_FORCE_TEXT shows the label text next to the image instead of the image alone.
		actionContributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolBar.add(actionContributionItem);

		// Refresh the tool bar
		toolBar.update(true);

		return composite;
	}

	public void removeControl() {
		composite.dispose();
		// Laying out and repainting parent's parent lets the controls around parent resize now
		// that the button's composite is gone.
		parent.getParent().layout();
		parent.getParent().redraw();
		parent.getParent().update();
	}
	
	/***************************************************************************
	 * What's new action, runs the what's new command and hides the button afterwards
	 **************************************************************************/
	private static class WhatsNewAction extends Action {
		private final ImageDescriptor detailsImageDescriptor;
		private final WhatsNewButton wnb;

		/**
		 * Constructor
		 */
		public WhatsNewAction(WhatsNewButton wnb) {
			super();
			detailsImageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/whatsnew.png");
			this.wnb = wnb;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return detailsImageDescriptor;
		}

		@Override
		public String getText() {
			return Messages.whatsnew;
		}

		@Override
		public String getToolTipText() {
			return NLS.bind(Messages.whatsnewinversion, Version.getCurrentAppVersion());
		}


		@Override
		public void run() {
			IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class);
			try {
				// A CommandException is swallowed, so the flag below is still stored and the
				// button still removed even when the command fails to run.
				handlerService.executeCommand("com.obmenix.isxc.client.whatsnewcommand", null);
			} catch (CommandException e) {
			    // ignored
			}
			PlatformUI.getPreferenceStore().setValue(PREFERENCE_HIDE_WHATSNEW, true);
			this.wnb.removeControl();
		}
		

	}

}
