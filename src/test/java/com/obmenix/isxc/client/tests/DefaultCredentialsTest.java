/*
 * Drives the start-up sequence for the default user "apc" and checks its dialogs in order: the
 * e-mail notice, then the default-credentials dialog (which must refuse bad input and then save
 * new credentials on the server), then the marketing dialog. The second test checks that start-up
 * showed the marketing dialog exactly once and that its No button runs nothing. Both tests share
 * the preference store, the ServerConnectionData session and Recorder.RUNS. The first test's
 * finally block puts back the server user, the admin session and both preferences, so that later
 * tests start from the same state.
 */
package com.obmenix.isxc.client.tests;

import static com.obmenix.isxc.client.tests.ProclamationTest.PORT;
import static com.obmenix.isxc.client.tests.ProclamationTest.USERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.netbotz.net.url.Http;
import com.obmenix.isxc.client.ApplicationWorkbenchWindowAdvisor;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.tests.ProclamationTest.Recorder;
import com.obmenix.isxc.client.internal.dialogs.IvanMarketingDialog;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.login.model.LoginRequester;
import com.obmenix.isxc.usergroups.model.requesters.SaveUserRequester;
import com.obmenix.varlib.model.usergroup.IUser;

/**
 * After the proclamations, the default-credentials dialog (preference usingDefaultCreds)
 * and then, once, the marketing dialog (preference squashIvanMessage).
 */
public class DefaultCredentialsTest {
	/**
	 * Entries expected in Recorder.RUNS after USERS, once Learn more and then Set it up have been
	 * pressed.
	 */
	private static final String CONFIG = "com.obmenix.isxc.ivan.ui.configIvan {}";
	private static final String WHAT_IS = "com.obmenix.isxc.ivan.ui.whatIsIvan {}";

	/** The default user logs in: its notices, then the credentials are changed on the server, then the marketing dialog. */
	@Test
	public void defaultCredentialsThenMarketing() throws Exception {
		// Both preference values are kept here so the finally block can write them back.
		IPreferenceStore preferences = PlatformUI.getPreferenceStore();
		boolean hideMarketing = ProclamationTest.preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE, false);
		boolean defaultCredentials = ProclamationTest.preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS, true);
		// The harness's session user, restored at the end.
		IUser admin = ServerConnectionData.getInstance().getUser();
		// Cleared so the later assertions see only the runs this test causes.
		Recorder.RUNS.clear();
		IUser apc = null;
		try {
			// A non-null apc tells the finally block that the server user may have been renamed.
			apc = ProclamationTest.session(PORT, "apc", "apc");
			UI.sync(() -> { ProclamationTest.advisor().postWindowOpen(); return null; });

			// an administrator without an e-mail address is told so
			UI.answer(Messages.emailAddressMessage, Messages.emailAddressButton);
			UI.answer(Messages.emailAddressMessage, IDialogConstants.CLOSE_LABEL);
			// Only the users entry has been recorded when the credentials dialog appears.
			assertEquals(Arrays.asList(USERS), Recorder.RUNS);

			Shell dialog = ProclamationTest.shell(Messages.usingDefaultCredsMessage);
			// The close request must be refused, because the default credentials are still in use.
			UI.sync(() -> { dialog.close(); return null; });
			assertTrue("close refused", UI.sync(() -> dialog.isVisible()));
			// Each row holds a user name, a password, its repetition and the expected error. For
			// example, "x y" with "ab" breaks both a name rule and a password rule, and the space
			// error shows, so the name is checked first.
			String[][] refused = {
					{"ab", "secret", "secret", Messages.passwordTooShortError},
					{"a b c", "secret", "secret", Messages.passwordContainsSpace},
					{"operator", "secret", "secret", Messages.usernameMustBeUnique},
					{"x y", "ab", "ab", Messages.passwordContainsSpace}, // the user name's error first
					{"newadmin", "ab", "ab", Messages.passwordTooShortError},
					{"newadmin", "ab cd", "ab cd", Messages.passwordContainsSpace},
					{"newadmin", "secret", "secreT", Messages.passwordsDontMatch},
					{"newadmin", "apc", "apc", Messages.passwordHasntChanged}};
			for (String[] input : refused) {
				update(dialog, input);
				String error = UI.answer(input[3], "OK");
				// The box text starts with the Update title line, followed by the message.
				assertTrue(Arrays.toString(input) + ": " + error, error.startsWith(Messages.updateCreds + "\n"));
				assertTrue(UI.sync(() -> dialog.isVisible()));
			}
			// Valid input: no error box is expected here, and the marketing shell is awaited next.
			update(dialog, new String[] {"newadmin", "secret", "secret"});

			// the marketing dialog follows; Learn more keeps it open, Set it up closes it
			Shell marketing = ProclamationTest.shell(Messages.ivanYesButtonLabel);
			assertFalse(preferences.getBoolean(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS));
			LoginRequester login = new LoginRequester(ServerConnectionData.getInstance().getHost(), 10);
			// A successful login proves that the server now holds the new user name.
			login.run(); // with the session's credentials, which are now the new ones
			assertEquals("newadmin", login.getUser().getUsername());
			UI.sync(() -> UI.press(marketing, Messages.ivanLearnMoreButtonLabel));
			assertTrue(UI.sync(() -> marketing.isVisible()));
			UI.sync(() -> UI.press(marketing, Messages.ivanYesButtonLabel));
			// Gives the button's runs time to be recorded before the list is compared.
			UI.sleep(500);
			assertEquals(Arrays.asList(USERS, WHAT_IS, CONFIG), Recorder.RUNS);
			assertTrue(preferences.getBoolean(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE));
		} finally {
			IUser user = ServerConnectionData.getInstance().getUser();
			// Only a renamed user is reset on the server, logging in with the name and password
			// the dialog set.
			if (apc != null && !"apc".equals(user.getUsername())) {
				// the default user back on the server, with the credentials the dialog set
				Http.addAuthentication(ProclamationTest.HOST, PORT, null, user.getUsername(), user.getPassword());
				user.setUsername("apc");
				user.setPassword("apc");
				new SaveUserRequester(user).run();
			}
			// Back to the admin session, so the following tests run as the harness did.
			ProclamationTest.session(PORT, "admin", "adminpass");
			ServerConnectionData.getInstance().setUser(admin);
			preferences.setValue(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS, defaultCredentials);
			preferences.setValue(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE, hideMarketing);
			ProclamationTest.closeDialogs();
		}
	}

	/** Start-up showed the marketing dialog once; No closes it without running anything. */
	@Test
	public void marketingOnceAndNo() {
		int shown = 0;
		// Harness.startupDialogs holds one text per dialog that start-up left open.
		for (String dialog : Harness.startupDialogs) {
			if (dialog.contains(Messages.ivanYesButtonLabel)) shown++;
		}
		assertEquals(1, shown);
		Recorder.RUNS.clear();
		// The dialog is opened asynchronously because open() blocks until it closes.
		UI.async(() -> new IvanMarketingDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()).open());
		UI.answer(Messages.ivanLearnMoreButtonLabel, Messages.ivanNoButtonLabel);
		UI.sleep(500);
		assertEquals(0, Recorder.RUNS.size());
		// No shell carrying the Learn more button may remain open.
		assertEquals(null, UI.sync(() -> ProclamationTest.find(Messages.ivanLearnMoreButtonLabel)));
	}

	/** Types the user name, password and its repetition, then presses Update without waiting. */
	private static void update(Shell dialog, String[] input) {
		UI.sync(() -> {
			List<Text> fields = new ArrayList<Text>();
			// The bordered Text widgets are taken as user name, password and repetition, in the
			// order they are found.
			for (Text text : ProclamationTest.all(dialog, Text.class)) {
				if ((text.getStyle() & SWT.BORDER) != 0) fields.add(text);
			}
			for (int i = 0; i < 3; i++) {
				fields.get(i).setText(input[i]);
			}
			return null;
		});
		// The press is not awaited, so the caller can answer the error box that it opens.
		ProclamationTest.pressLater(dialog, Messages.updateCreds);
	}
}
