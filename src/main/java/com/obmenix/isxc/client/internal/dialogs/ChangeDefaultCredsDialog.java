/*
 * Forces the user to replace the current login's username and password. The dialog is modal and
 * has no trim, it vetoes shell-close events, and it closes itself only after a successful save.
 * createDialogArea builds three text fields and prefills the username from ServerConnectionData's
 * current user. The button listener runs verifyUsernameText and verifyPasswordText, and only when
 * both return null does it write the new values into that same IUser and run a SaveUserRequester.
 * Otherwise one error string is shown in a message box.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.requesters.SaveUserRequester;
import com.obmenix.varlib.model.usergroup.IUser;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ChangeDefaultCredsDialog extends TitleAreaDialog {

	/**
	 * Shared lower bound: both verifyUsernameText and verifyPasswordText reject text shorter than
	 * 3 characters.
	 */
	private static final int MIN_PASSWORD_LENGTH = 3;
	/**
	 * Enforced only through setTextLimit on the two password fields, so typed or pasted text stops
	 * at 32 characters and neither validator checks an upper bound.
	 */
	private static final int MAX_PASSWORD_LENGTH = 32;
	private static final String SPACE = " "; //$NON-NLS-N$
	/**
	 * Declared as Object but holds a String, so password.getText().equals(APC) still compares
	 * text; entering exactly this value yields passwordHasntChanged.
	 */
	private static final Object APC = "apc"; //$NON-NLS-N$
	private Text username;
	private Text password;
	private Text verifyPassword;

	/**
	 * Looked up once from the workbench service registry in the constructor and used only for the
	 * username uniqueness query.
	 */
	private final IUserAndUserGroupsService userAndGroupsService;


	public ChangeDefaultCredsDialog(Shell parentShell) {
		super(parentShell);

		userAndGroupsService = (IUserAndUserGroupsService) PlatformUI
				.getWorkbench().getService(IUserAndUserGroupsService.class);
		// Set before the shell is made, which is when the style counts.
		setShellStyle(SWT.NO_TRIM | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		setHelpAvailable(false);
		newShell.setText(Messages.usingDefaultCredsTitle);

	}

	@Override
	public void create() {
		super.create();
		setMessage(Messages.usingDefaultCredsMessage);
		setTitle(Messages.usingDefaultCredsTitle);
	}

	/**
	 * Replaces the Window listener that would handle a shell close; setting doit to false vetoes
	 * the close request, so closing through the window system leaves the dialog open.
	 */
	protected ShellListener getShellListener() {
		return new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				e.doit = false;
			}
		};
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The centred Group uses two equal-width columns: each label is right-aligned in the left
		// column and its field fills the right one.
		Composite comp = (Composite) super.createDialogArea(parent);
		Group editFieldsComp = new Group(comp, SWT.NONE);
		editFieldsComp.setLayout(new GridLayout(2, true));
		editFieldsComp.setLayoutData(new GridData(GridData.CENTER,
				GridData.CENTER, true, true));

		Label usernameLabel = new Label(editFieldsComp, SWT.SHADOW_OUT);
		usernameLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER,
				true, false));
		usernameLabel.setText(Messages.username);

		username = new Text(editFieldsComp, SWT.BORDER);
		username.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false));
		// Prefilled with the logged-in user's current name, which verifyUsernameText treats as
		// unchanged and so exempts from the uniqueness query.
		username.setText(ServerConnectionData.getInstance().getUser()
				.getUsername());

		Label passwordLabel = new Label(editFieldsComp, SWT.SHADOW_OUT);
		passwordLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER,
				true, false));
		passwordLabel.setText(Messages.password);
		password = new Text(editFieldsComp, SWT.BORDER);
		password.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false));
		// Both password fields echo '*' and start empty, so an untouched form fails the
		// minimum-length check.
		password.setEchoChar('*');
		password.setTextLimit(MAX_PASSWORD_LENGTH);

		Label verifyPasswordLabel = new Label(editFieldsComp, SWT.SHADOW_OUT);
		verifyPasswordLabel.setLayoutData(new GridData(GridData.END,
				GridData.CENTER, true, false));
		verifyPasswordLabel.setText(Messages.verifyPassword);
		verifyPassword = new Text(editFieldsComp, SWT.BORDER);
		verifyPassword.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		verifyPassword.setEchoChar('*');
		verifyPassword.setTextLimit(MAX_PASSWORD_LENGTH);

		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Dialog.buttonPressed acts only on OK_ID and CANCEL_ID, so this listener is what
		// validates, saves and closes for YES_ID.
		Button updateCredsButton = createButton(parent,
				IDialogConstants.YES_ID, Messages.updateCreds, true);
		updateCredsButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both validators always run; when both report errors, only the username error is
				// shown.
				String usernameError = verifyUsernameText();
				String passwordError = verifyPasswordText();
				if (usernameError == null && passwordError == null) {
					// The session's own IUser is changed in place before the save runs, and the
					// shown code does not restore the old values if the save does not succeed.
					IUser curUser= ServerConnectionData.getInstance().getUser();
					curUser.setUsername(username.getText());
					curUser.setPassword(password.getText());
					SaveUserRequester saveUserReq = new SaveUserRequester(curUser);
					// isSuccess is read right after run returns; when it is false the dialog stays
					// open and this listener shows no message.
					saveUserReq.run();
					if(saveUserReq.isSuccess()==true){
						setReturnCode(IDialogConstants.YES_ID);
						close();
					}
				} else if (usernameError!=null){
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.updateCreds, usernameError);
				} else {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							Messages.updateCreds, passwordError);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

	}

	/**
	 * Returns null when the name is acceptable, otherwise one of the Messages strings. Each
	 * failing check overwrites errorText, so the last failure wins: a new name "a b" that is
	 * already taken reports passwordContainsSpace, not usernameMustBeUnique.
	 */
	public String verifyUsernameText() {
		String errorText = null;

		if (!username.getText().equals(
				ServerConnectionData.getInstance().getUser().getUsername())) {
			if (!userAndGroupsService.isUniqueUsername(username
					.getText())) {
				errorText = Messages.usernameMustBeUnique;
			}
		}

		// Names shorter than MIN_PASSWORD_LENGTH (3) get the same message as short passwords.
		if (username.getText().length() < MIN_PASSWORD_LENGTH) {
			errorText = Messages.passwordTooShortError;
		}

		if (username.getText().contains(SPACE)) {
			errorText = Messages.passwordContainsSpace;
		}
		return errorText;
	}

	/**
	 * Same last-failure-wins scheme: with password "ab" and verification "xy", the length error is
	 * set and then replaced by passwordsDontMatch; a space or the APC value overrides both.
	 */
	public String verifyPasswordText() {
		String errorText = null;
		if (password.getText().length() < MIN_PASSWORD_LENGTH) {
			errorText = Messages.passwordTooShortError;
		}

		if (!password.getText().equals(verifyPassword.getText())) {
			errorText = Messages.passwordsDontMatch;
		}

		if (password.getText().contains(SPACE)) {
			errorText = Messages.passwordContainsSpace;
		}

		if (password.getText().equals(APC)) {
			errorText = Messages.passwordHasntChanged;
		}

		return errorText;
	}

}
