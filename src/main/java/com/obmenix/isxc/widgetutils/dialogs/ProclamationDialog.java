package com.obmenix.isxc.widgetutils.dialogs;

import com.obmenix.isxc.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Lists notices ("proclamations"), each with an optional button that runs its handler.
 * open() returns 0 when the dialog is dismissed, 3 after a proclamation's button ran its handler
 * (the caller builds the dialog again) and 4 when the user chose to exit (the caller closes the
 * workbench). A dialog that cannot be dismissed has no close button; its window close is ignored.
 */
public class ProclamationDialog extends Dialog {

	/** Returned after a proclamation's button ran its handler. */
	public static final int REOPEN = 3;
	/** Returned by the exit button of a dialog that cannot be dismissed. */
	public static final int EXIT = 4;

	private final String title;
	private final List<Proclamation> proclamations = new ArrayList<Proclamation>();
	private boolean canDismiss = true;

	public ProclamationDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	public void setCanDismiss(boolean canDismiss) {
		this.canDismiss = canDismiss;
	}

	public void addProclamation(Proclamation proclamation) {
		proclamations.add(proclamation);
	}

	public Collection<Proclamation> getProclamations() {
		return proclamations;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		((GridLayout) comp.getLayout()).numColumns = 2;
		for (final Proclamation proclamation : proclamations) {
			Label message = new Label(comp, SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 360;
			message.setLayoutData(data);
			message.setText(proclamation.message);
			if (proclamation.buttonLabel == null) {
				new Label(comp, SWT.NONE);
				continue;
			}
			Button button = new Button(comp, SWT.PUSH);
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			button.setText(proclamation.buttonLabel);
			button.setEnabled(proclamation.buttonEnabled);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The handler runs while this dialog is still open; the caller then builds
					// the dialog again from the state the handler may have changed.
					try {
						proclamation.handler.execute(new ExecutionEvent());
					} catch (ExecutionException ex) {
						Logger.getInstance().logError("error executing proclamation", ex);
					}
					setReturnCode(REOPEN);
					close();
				}
			});
		}
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (canDismiss) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
		} else {
			createButton(parent, EXIT, WorkbenchMessages.Exit_text, false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}

	/**
	 * The window's close box and Escape dismiss the dialog (0) only when it can be dismissed.
	 */
	@Override
	protected void handleShellCloseEvent() {
		if (canDismiss) {
			setReturnCode(OK);
			close();
		}
	}

	/**
	 * One notice: its message and an optional button (null label: none) that runs the handler.
	 */
	public static class Proclamation {
		private final String message;
		private final String buttonLabel;
		private final boolean buttonEnabled;
		private final AbstractHandler handler;

		public Proclamation(String message, String buttonLabel, boolean buttonEnabled, AbstractHandler handler) {
			this.message = message;
			this.buttonLabel = buttonLabel;
			this.buttonEnabled = buttonEnabled;
			this.handler = handler;
		}
	}
}
