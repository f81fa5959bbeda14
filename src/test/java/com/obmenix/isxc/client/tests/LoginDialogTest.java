package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmenix.isxc.client.Activator;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.internal.dialogs.LoginDialog;
import com.obmenix.isxc.login.ServerConnectionData;

/**
 * The login dialog: prefill, field rules, ping, server state, login errors, saved preferences.
 * Also holds the helpers the certificate and start tests share (native message boxes, stand-ins).
 */
public class LoginDialogTest {
	static final String ROOT = System.getProperty("user.dir");
	static final String HOST = System.getProperty("isxc.hostname");
	static final int PORT = Integer.parseInt(System.getProperty("isxc.port"));
	static final int SSL_PORT = Integer.parseInt(settings().getProperty("https.port"));
	/** nothing listens there (own range) */
	static final int DEAD_PORT = 21199;
	static final String SESSION = Messages.acceptForThisSessionOption;
	private static final String[] PREFS = { "PREFERENCE_LOGIN_list", "PREFERENCE_LOGIN_username", "PREFERENCE_LOGIN_port",
			"PREFERENCE_LOGIN_savePwd", "PREFERENCE_LOGIN_dontuseSSL", "PREFERENCE_LOGIN_connection_timeout", "usingDefaultCreds" };

	private static StandIn running, startingUp;
	private final String[] savedPrefs = new String[PREFS.length];
	private File keystore;
	private byte[] savedKeystore;
	private SSLSocketFactory savedFactory;
	private HostnameVerifier savedVerifier;

	@BeforeClass
	public static void startServers() throws Exception {
		running = new StandIn(21100, 21101);
		startingUp = new StandIn(21102, 21103, "server.state", "startingUp");
	}

	@AfterClass
	public static void stopServers() {
		if (running != null) running.close();
		if (startingUp != null) startingUp.close();
	}

	/** Keeps the login preferences, the certificate store and the JVM's HTTPS defaults (a login dialog installs its SSL library there); no certificate stored. */
	@Before
	public void keepState() throws Exception {
		savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		for (int i = 0; i < PREFS.length; i++) {
			savedPrefs[i] = store.isDefault(PREFS[i]) ? null : store.getString(PREFS[i]);
		}
		keystore = new File(Activator.getDefault().getStateLocation().toFile(), "sma.keystore");
		savedKeystore = keystore.exists() ? Files.readAllBytes(keystore.toPath()) : null;
		keystore.delete();
	}

	@After
	public void restoreState() throws Exception {
		closeAll();
		restoreSession();
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		for (int i = 0; i < PREFS.length; i++) {
			if (savedPrefs[i] == null) store.setToDefault(PREFS[i]); else store.setValue(PREFS[i], savedPrefs[i]);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
		keystore.delete();
		if (savedKeystore != null) Files.write(keystore.toPath(), savedKeystore);
	}

	/** The program's path: prefill from preferences, OK, certificate question, login, preferences saved. */
	@Test
	public void dialogLoginSavesPreferencesAndHostList() {
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		store.setValue("PREFERENCE_LOGIN_list", "other.example," + HOST);
		store.setValue("PREFERENCE_LOGIN_username", "apc");
		store.setValue("PREFERENCE_LOGIN_port", SSL_PORT);
		store.setValue("usingDefaultCreds", false);
		store.setValue("PREFERENCE_LOGIN_connection_timeout", 7);
		Login login = Login.open(null);
		UI.sync(() -> {
			Combo host = login.field("cHostname");
			assertEquals(Arrays.asList("other.example", HOST), Arrays.asList(host.getItems()));
			assertEquals("other.example", host.getText());
			assertEquals("apc", login.text("tUsername"));
			assertEquals("", login.text("tPassword"));
			assertEquals(String.valueOf(SSL_PORT), login.text("tPort"));
			assertFalse("OK needs a password", login.button(IDialogConstants.OK_ID).isEnabled());
			host.setText(HOST);
			login.<Text>field("tPassword").setText("apc");
			login.<Button>field("bSaveInfo").setSelection(true);
			login.<Text>field("tConnectionTimeout").setText(""); // keeps the stored timeout
			return null;
		});
		assertEquals(1, login.submit(SESSION, null).prompts);
		assertEquals(Integer.valueOf(IDialogConstants.OK_ID), login.rc);
		ServerConnectionData session = ServerConnectionData.getInstance();
		assertEquals("apc", session.getUser().getUsername());
		assertEquals("https://" + HOST + ":" + SSL_PORT, session.getHost().toString());
		assertEquals(HOST + ",other.example", store.getString("PREFERENCE_LOGIN_list"));
		assertEquals("apc", store.getString("PREFERENCE_LOGIN_username"));
		assertEquals(SSL_PORT, store.getInt("PREFERENCE_LOGIN_port"));
		assertEquals(7, store.getInt("PREFERENCE_LOGIN_connection_timeout"));
		assertTrue("default credentials flagged", store.getBoolean("usingDefaultCreds"));
	}

	/** Partial command-line values, required fields, digits-only port, SSL-port warning, ping. */
	@Test
	public void partialValuesAndFieldRules() {
		PlatformUI.getPreferenceStore().setValue("PREFERENCE_LOGIN_list", "other.example");
		Login login = Login.open(new String[] { "operator", null, HOST, null });
		UI.sync(() -> {
			Button ok = login.button(IDialogConstants.OK_ID);
			assertEquals(Arrays.asList(HOST), Arrays.asList(login.<Combo>field("cHostname").getItems()));
			assertEquals("operator", login.text("tUsername"));
			assertEquals("443", login.text("tPort"));
			assertFalse(ok.isEnabled());
			login.<Text>field("tPassword").setText("operatorpass");
			assertTrue(ok.isEnabled());
			login.<Text>field("tUsername").setText("  ");
			assertFalse("blank user name", ok.isEnabled());
			login.<Text>field("tUsername").setText("operator");
			Text port = login.field("tPort");
			port.setText("80a");
			assertEquals("443", port.getText());
			port.setText("");
			assertFalse("port required", ok.isEnabled());
			port.notifyListeners(SWT.FocusOut, new Event()); // no number, no warning
			port.setText(String.valueOf(DEAD_PORT));
			return null;
		});
		Runnable focusOut = () -> login.<Control>field("tPort").notifyListeners(SWT.FocusOut, new Event());
		login.run(focusOut, null, null);
		login.setText("tPort", "80");
		assertTrue(login.run(focusOut, null, Messages.sslPortMismatch).box.contains("80"));
		login.setText("tPort", String.valueOf(DEAD_PORT));
		login.submit(null, Messages.invalidAddressMessage);
		assertNull("still open", login.rc);
	}

	/** Server state from /startup.html and the four login errors; a failed login leaves the session alone. */
	@Test
	public void serverStateAndLoginErrors() throws Exception {
		Login login = Login.open(new String[] { "admin", "adminpass", HOST, "21103" });
		int logins = startingUp.count("/login");
		login.submit(SESSION, Messages.serverIsStartingUp);
		assertTrue(startingUp.count("GET /startup.html admin") > 0);
		assertEquals("no login while starting up", logins, startingUp.count("/login"));
		login.setText("tPort", "21101");
		login.setText("tPassword", "wrong");
		assertTrue(login.submit(SESSION, Messages.loginErrorNoAccess).box.contains(Messages.loginErrorTitleCredentialsError));
		login.setText("tUsername", "nodevice");
		login.setText("tPassword", "nodevicepass");
		login.submit(null, Messages.loginDeviceAccessError);
		try (java.net.ServerSocket closing = new java.net.ServerSocket(21104, 5, java.net.InetAddress.getByName(HOST))) {
			Thread closer = new Thread(() -> {
				try {
					while (true) closing.accept().close();
				} catch (java.io.IOException e) {
					// closed
				}
			});
			closer.setDaemon(true);
			closer.start();
			login.setText("tPort", "21104"); // accepts and hangs up: no answer at all
			login.submit(null, Messages.loginErrorGenericMessage);
		}
		assertNull(login.rc);
		assertEquals("admin", ServerConnectionData.getInstance().getUser().getUsername());
		assertEquals(PORT, ServerConnectionData.getInstance().getHost().getPort());
	}

	// ---- shared helpers ----

	/** A login dialog opened as the program opens it, on the UI thread. */
	static final class Login {
		volatile LoginDialog dialog;
		volatile Integer rc;
		int prompts;
		String box;

		/** Opens the dialog; again when something left over from an earlier test closed it at once. */
		static Login open(String[] populate) {
			for (int attempt = 0;; attempt++) {
				Login login = new Login();
				UI.async(() -> {
					LoginDialog dialog = new LoginDialog(null);
					if (populate != null) dialog.populateFields(populate[0], populate[1], populate[2], populate[3]);
					dialog.setBlockOnOpen(true);
					login.dialog = dialog;
					login.rc = dialog.open();
				});
				await(() -> login.rc != null || login.dialog != null && login.dialog.getShell() != null
						&& !login.dialog.getShell().isDisposed() && login.dialog.getShell().isVisible(), "login");
				if (login.rc == null || attempt == 2) return login;
			}
		}

		<T> T field(String name) {
			return LoginDialogTest.<T>get(dialog, name);
		}

		String text(String name) {
			return this.<Text>field(name).getText();
		}

		void setText(String name, String text) {
			UI.sync(() -> {
				Object field = field(name);
				if (field instanceof Combo) ((Combo) field).setText(text); else ((Text) field).setText(text);
				return null;
			});
		}

		/** The dialog's own buttons are painted: they have no text. */
		Button button(int id) {
			return LoginDialogTest.<java.util.Map<Integer, Button>>get(dialog, "buttons").get(id);
		}

		void cancel() {
			UI.async(() -> button(IDialogConstants.CANCEL_ID).notifyListeners(SWT.Selection, new Event()));
			await(() -> rc != null, "closed");
			assertEquals(Integer.valueOf(IDialogConstants.CANCEL_ID), rc);
		}

		/** Presses OK; see {@link #run}. */
		Login submit(String promptAnswer, String box) {
			return run(() -> button(IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event()), promptAnswer, box);
		}

		/**
		 * Runs the action on the UI thread, answering each certificate question with promptAnswer (the
		 * option's label, "" for OK with no option, null for Cancel), until the expected message box
		 * shows (answered), or, when box is null, until the action ended with no message box.
		 * @return this, with the questions counted and the box's texts
		 */
		Login run(Runnable action, String promptAnswer, String box) {
			boolean[] done = { false };
			prompts = 0;
			this.box = null;
			UI.async(() -> {
				action.run();
				done[0] = true;
			});
			await(() -> {
				Shell prompt = shell(Messages.untrustedCertificateLabel);
				if (prompt != null) {
					prompts++;
					if (promptAnswer != null && promptAnswer.length() > 0) UI.press(prompt, promptAnswer);
					UI.press(prompt, promptAnswer == null ? IDialogConstants.CANCEL_LABEL : IDialogConstants.OK_LABEL);
					return false;
				}
				String texts = findBox(null, true);
				if (texts != null && (box == null || this.box != null || !texts.contains(box))) {
					throw new AssertionError("unexpected message: " + texts);
				}
				if (texts != null) this.box = texts;
				return done[0] && (box == null || this.box != null);
			}, box == null ? "end of action" : box);
			return this;
		}
	}

	/**
	 * Waits up to 30 s for the condition, checked on the UI thread. Closes the server's notices first:
	 * they open at any time (licence events) over whatever dialog is running, which then waits for them.
	 */
	static void await(Callable<Boolean> condition, String what) {
		for (int i = 0; i < 150; i++) {
			if (sync(() -> {
				Shell notice;
				while ((notice = shell(Messages.proclamationDialogTitle)) != null) notice.close();
				return condition.call();
			})) return;
			UI.sleep(200);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * UI.sync that also works while a native message box runs its own loop: there SWT only runs
	 * runnables from an idle callback, which a syncExec can miss for good; new asyncExecs add it again.
	 */
	static <T> T sync(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		Display.getDefault().asyncExec(task);
		for (int i = 0; i < 300; i++) {
			try {
				return task.get(200, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				Display.getDefault().asyncExec(() -> { });
			} catch (ExecutionException e) {
				if (e.getCause() instanceof Error) throw (Error) e.getCause();
				throw new IllegalStateException(e.getCause());
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("the UI thread is busy");
	}

	/** The visible shell titled so, or null; UI thread. */
	static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell.isVisible() && title.equals(shell.getText())) return shell;
		}
		return null;
	}

	static Shell awaitShell(String title) {
		Shell[] found = new Shell[1];
		await(() -> (found[0] = shell(title)) != null, title);
		return found[0];
	}

	/** Waits for the native message box holding the text and answers it. */
	static void answerBox(String text) {
		await(() -> findBox(text, true) != null, text);
	}

	/**
	 * The title and text of a visible native message box (SWT's MessageBox on GTK is no SWT shell)
	 * holding the text (any box when null), answered OK when answer is set; null when none. UI thread.
	 */
	static String findBox(String text, boolean answer) {
		long list = GTK.gtk_window_list_toplevels();
		try {
			for (int i = 0; i < OS.g_list_length(list); i++) {
				long window = OS.g_list_nth_data(list, i);
				if (GTK.gtk_widget_get_visible(window) && "GtkMessageDialog".equals(cString(OS.G_OBJECT_TYPE_NAME(window), false))) {
					String texts = property(window, "text") + "\n" + property(window, "secondary-text");
					if (text == null || texts.contains(text)) {
						if (answer) OS.g_signal_emit_by_name(window, "response\0".getBytes(), (long) SWT.OK);
						return texts;
					}
				}
			}
			return null;
		} finally {
			OS.g_list_free(list);
		}
	}

	private static String property(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, (name + "\0").getBytes(), value, 0);
		return cString(value[0], true);
	}

	private static String cString(long pointer, boolean free) {
		if (pointer == 0) return "";
		byte[] bytes = new byte[C.strlen(pointer)];
		C.memmove(bytes, pointer, bytes.length);
		if (free) OS.g_free(pointer);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Answers every native box and closes every visible shell but the workbench window. */
	static void closeAll() {
		for (int i = 0; i < 20 && sync(() -> {
			if (findBox(null, true) != null) return true;
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : Display.getDefault().getShells()) {
				if (shell != window && shell.isVisible()) {
					shell.close();
					if (!shell.isDisposed()) shell.dispose();
					return true;
				}
			}
			return false;
		}); i++) {
			UI.sleep(200);
		}
	}

	/** Logs in again as the harness did (direct login), so the session is the harness's one. */
	static void restoreSession() {
		assertTrue(sync(() -> {
			LoginDialog dialog = new LoginDialog(null);
			try {
				return dialog.login(System.getProperty("isxc.username"), System.getProperty("isxc.password"), HOST, PORT, false);
			} finally {
				dialog.close();
			}
		}));
		assertEquals("http://" + HOST + ":" + PORT, ServerConnectionData.getInstance().getHost().toString());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The settings the harness's stand-in was started with. */
	static Properties settings() {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(new File(ROOT, "stubs/server/server.properties"))) {
			settings.load(in);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return settings;
	}

	/** A second stand-in server on ports of this writer's range, with some settings changed; its output goes to a file. */
	static final class StandIn {
		final Process process;
		final File out;

		StandIn(int httpPort, int httpsPort, String... changes) throws Exception {
			Properties settings = settings();
			settings.setProperty("http.port", String.valueOf(httpPort));
			settings.setProperty("https.port", String.valueOf(httpsPort));
			for (int i = 0; i < changes.length; i += 2) settings.setProperty(changes[i], changes[i + 1]);
			File file = File.createTempFile("standin", ".properties");
			out = new File(file.getPath() + ".log");
			file.deleteOnExit();
			out.deleteOnExit();
			try (FileOutputStream stream = new FileOutputStream(file)) {
				settings.store(stream, null);
			}
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					new File(ROOT, "stubs/server/StandInServer.java").getPath(), file.getPath()).redirectErrorStream(true)
					.redirectOutput(out).start();
			for (int i = 0; i < 300 && count("READY") == 0 && process.isAlive(); i++) UI.sleep(200);
			if (count("READY") == 0) {
				close();
				throw new IllegalStateException("stand-in did not start: " + new String(Files.readAllBytes(out.toPath())));
			}
		}

		/** @return how many output lines contain the text */
		int count(String text) {
			try {
				return (int) Files.readAllLines(out.toPath()).stream().filter(line -> line.contains(text)).count();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		void close() {
			process.destroy();
			try {
				if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
	}
}
