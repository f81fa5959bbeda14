/*
 * Tests the login dialog's handling of certificates. It covers the question about an unknown
 * server certificate and the dialogs that list, add, examine and remove stored certificates. The
 * helpers find controls by type in tree order and press buttons by label. pressAsync is used
 * wherever the press opens a dialog that the test answers next.
 */
package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.tests.LoginDialogTest.Login;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.ssl.ISSLLibrary;

/** The certificate question during login, and the stored certificates' dialogs. */
public class CertificatesTest {
	/** Self-signed, valid in January 2001 only: CN=expired.test, OU=QA, O=Expired Org. */
	private static final String EXPIRED = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBizCCATGgAwIBAgIIHZd9pjmKRZ4wCgYIKoZIzj0EAwIwOjEUMBIGA1UEChML\n"
			+ "RXhwaXJlZCBPcmcxCzAJBgNVBAsTAlFBMRUwEwYDVQQDEwxleHBpcmVkLnRlc3Qw\n"
			+ "HhcNMDEwMTAxMTcxMzE2WhcNMDEwMTMxMTcxMzE2WjA6MRQwEgYDVQQKEwtFeHBp\n"
			+ "cmVkIE9yZzELMAkGA1UECxMCUUExFTATBgNVBAMTDGV4cGlyZWQudGVzdDBZMBMG\n"
			+ "ByqGSM49AgEGCCqGSM49AwEHA0IABJrRMQK1D9SqjQcyil3tM5wpEp6JgQa0JG6F\n"
			+ "noZ1+lIUZqWAUpuCp5y3638Ql6DwnrIQftWsq1vv1B2jSsJMDaGjITAfMB0GA1Ud\n"
			+ "DgQWBBRT+e9YHtxuczWrtWrCHzB2xRkhqjAKBggqhkjOPQQDAgNIADBFAiB1BWcv\n"
			+ "2FLDHjLw9xwUjVyh1l9oIjgueXw4nifPswMlHAIhAMdId15ohHTnZkonJDU7svO7\n"
			+ "jkwDOtqLYFZTY1ZEFZVy\n-----END CERTIFICATE-----\n";
	/**
	 * This text must appear in the examine dialog for EXPIRED, and the test finds that dialog by
	 * it.
	 */
	private static final String EXPIRED_SHA1 = "14:94:1E:07:9F:FB:2F:F1:7B:EA:62:B5:9F:DE:15:D1:45:C8:67:EC";

	private final LoginDialogTest state = new LoginDialogTest();

	/**
	 * Each test runs between keepState and restoreState of a LoginDialogTest instance, and JUnit
	 * calls the latter even after a failure.
	 */
	@Before
	public void keepState() throws Exception {
		state.keepState();
	}

	@After
	public void restoreState() throws Exception {
		state.restoreState();
	}

	/** Refused (cancel, or OK with no option), accepted for this session, accepted always. */
	@Test
	public void unknownServerCertificate() throws Exception {
		// User, password, host and the SSL port, for a login that must meet the server's
		// certificate.
		String[] values = { "admin", "adminpass", LoginDialogTest.HOST, String.valueOf(LoginDialogTest.SSL_PORT) };
		String serverName = LoginDialogTest.settings().getProperty("server.hostname").trim();
		Login first = Login.open(values);
		assertEquals(1, first.submit(null, null).prompts);
		// Second refusal path: the certificate is viewed from the question, must name the server's
		// configured hostname, and is then cancelled.
		UI.async(() -> first.button(IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event()));
		pressAsync(LoginDialogTest.awaitShell(Messages.untrustedCertificateLabel), Messages.viewCertificateButtonLabel);
		assertTrue(UI.answer(Messages.sha1FingerprintLabel, IDialogConstants.CLOSE_LABEL).contains(serverName));
		UI.answer(Messages.unableToVerifyMessage, IDialogConstants.CANCEL_LABEL);
		// OK with an empty option must also refuse, through the bad certificate box.
		assertTrue(first.submit("", Messages.badCertMessage).box.contains(Messages.badCertTitle));
		assertNull("still open after refusals", first.rc);
		// After both refusals the dialog is still open and the connection's port is still the
		// plain PORT.
		assertEquals(LoginDialogTest.PORT, ServerConnectionData.getInstance().getHost().getPort());

		// Accepting for this session closes the dialog with OK. The certificate is then counted
		// only under getCertificates(false), with none under true.
		first.submit(LoginDialogTest.SESSION, null);
		assertEquals(Integer.valueOf(IDialogConstants.OK_ID), first.rc);
		ISSLLibrary library = LoginDialogTest.get(first.dialog, "sslLibrary");
		assertEquals(0, library.getCertificates(true).size());
		assertEquals(1, library.getCertificates(false).size());

		Login second = Login.open(values);
		// Accepting permanently puts a certificate naming the server into the
		// getCertificates(true) list.
		assertEquals("asked again", 1, second.submit(Messages.acceptPermanentlyOption, null).prompts);
		library = LoginDialogTest.get(second.dialog, "sslLibrary");
		assertEquals(serverName, library.getCertificates(true).get(0).getIssuedTo().getCommonName());

		Login third = Login.open(values);
		// The third login is not asked at all.
		assertEquals("trusted from the store", 0, third.submit(null, null).prompts);
		assertEquals(Integer.valueOf(IDialogConstants.OK_ID), third.rc);
	}

	/** Add (invalid, valid, duplicate), expired shown red and warned of, examine, remove with confirmation. */
	@Test
	public void storedCertificates() {
		Login login = Login.open(null);
		assertFalse(expiredWarning(login));
		Shell view = openCertificates(login);
		pressAsync(view, Messages.addOpenButtonLabel);
		// An error box leaves the add dialog open, so EXPIRED is pasted into that same dialog
		// next.
		add(Messages.addCertificateError, "not a certificate");
		add(null, EXPIRED);
		UI.sync(() -> {
			Table table = find(view, Table.class).get(0);
			assertEquals(1, table.getItemCount());
			assertEquals("expired.test", table.getItem(0).getText(0));
			assertEquals("Expired Org", table.getItem(0).getText(1));
			// Only column 4 of the expired row is painted in the system red, and column 3 keeps
			// another colour.
			RGB red = Display.getDefault().getSystemColor(SWT.COLOR_RED).getRGB();
			assertEquals(red, table.getItem(0).getForeground(4).getRGB());
			assertFalse(red.equals(table.getItem(0).getForeground(3).getRGB()));
			return null;
		});
		pressAsync(view, Messages.addOpenButtonLabel);
		add(Messages.certificateAlreadyExistsMessage, EXPIRED);
		// The duplicate leaves the add dialog open, so it is cancelled.
		UI.answer(Messages.addCertificateLabel, IDialogConstants.CANCEL_LABEL);
		select(view);
		pressAsync(view, Messages.viewOpenButtonLabel);
		String examined = UI.answer(EXPIRED_SHA1, IDialogConstants.CLOSE_LABEL);
		assertTrue(examined, examined.contains("expired.test") && examined.contains("QA") && examined.contains("1D977DA6398A459E"));
		UI.answer(Messages.viewCertificatesDialogTitle, IDialogConstants.CLOSE_LABEL);
		// The expired warning must appear on the login once the list dialog is closed.
		awaitWarning(login, true);
		login.cancel();

		Login again = Login.open(null);
		// The stored expired certificate outlives the dialog, so a new login warns at once.
		assertTrue("warned on opening", expiredWarning(again));
		Shell list = openCertificates(again);
		select(list);
		pressAsync(list, Messages.removeButtonLabel);
		UI.answer(Messages.confirmRemoveCertificateMessage, IDialogConstants.NO_LABEL);
		// Answering No keeps the row.
		assertEquals(1, (int) UI.sync(() -> find(list, Table.class).get(0).getItemCount()));
		pressAsync(list, Messages.removeButtonLabel);
		UI.answer(Messages.confirmRemoveCertificateMessage, IDialogConstants.YES_LABEL);
		UI.sync(() -> {
			assertEquals(0, find(list, Table.class).get(0).getItemCount());
			for (Button button : find(list, Button.class)) {
				String text = button.getText();
				// With the table empty, neither Remove nor View may stay enabled.
				assertFalse(text, button.isEnabled() && (text.equals(Messages.removeButtonLabel) || text.equals(Messages.viewOpenButtonLabel)));
			}
			return null;
		});
		UI.answer(Messages.viewCertificatesDialogTitle, IDialogConstants.CLOSE_LABEL);
		awaitWarning(again, false);
	}

	private static boolean expiredWarning(Login login) {
		return UI.sync(() -> {
			Label label = login.field("errorLabel");
			// A warning counts only when errorLabel is visible and shows exactly
			// certificateExpiredLabel.
			return label.isVisible() && Messages.certificateExpiredLabel.equals(label.getText());
		});
	}

	private static void awaitWarning(Login login, boolean shown) {
		LoginDialogTest.await(() -> expiredWarning(login) == shown, "expired warning " + shown);
	}

	/** A certificate store that can't be read: the error shows, and the dialog opens without its certificates link. */
	@Test
	public void unreadableStore() throws Exception {
		// The keystore file is overwritten with three bytes that cannot be read as a store.
		Files.write(LoginDialogTest.<File>get(state, "keystore").toPath(), new byte[] { 1, 2, 3 });
		Login[] login = new Login[1];
		// Login.open runs on its own thread because opening raises the failure box, which this
		// thread answers before joining; the array lets the lambda hand back the result.
		Thread opener = new Thread(() -> login[0] = Login.open(null));
		opener.start();
		LoginDialogTest.answerBox(Messages.sslLibraryCreationFailure);
		opener.join();
		assertFalse(UI.sync(() -> login[0].<Control>field("certsButton").isEnabled()));
	}

	/** Activates the dialog's certificates link (Enter on it) and returns the list dialog. */
	private static Shell openCertificates(Login login) {
		UI.async(() -> {
			Event enter = new Event();
			// Enter is sent as a KeyDown whose character is '\r'.
			enter.character = '\r';
			login.<Control>field("certsButton").notifyListeners(SWT.KeyDown, enter);
		});
		return LoginDialogTest.awaitShell(Messages.viewCertificatesDialogTitle);
	}

	/** Pastes the text into the open add dialog and presses Add; expects the message box, or the dialog to close. */
	private static void add(String box, String text) {
		Shell dialog = LoginDialogTest.awaitShell(Messages.addCertificateDialogTitle);
		UI.sync(() -> {
			find(dialog, Text.class).get(0).setText(text);
			return null;
		});
		pressAsync(dialog, Messages.addButtonLabel);
		// With no box expected, the add must close the add dialog.
		if (box != null) {
			LoginDialogTest.answerBox(box);
		} else {
			LoginDialogTest.await(() -> dialog.isDisposed(), "add dialog closed");
		}
	}

	private static void select(Shell view) {
		UI.sync(() -> {
			Table table = find(view, Table.class).get(0);
			table.setSelection(0);
			// SWT's setSelection sends no Selection event, so one is fired for the dialog to
			// enable its buttons.
			table.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	private static void pressAsync(Control control, String label) {
		UI.async(() -> UI.press(control, label));
	}

	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order: the control itself comes before its children, so get(0) is the first match
		// from the top.
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) found.addAll(find(child, type));
		}
		return found;
	}
}
