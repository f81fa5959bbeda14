package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.netbotz.net.url.Http;
import com.obmenix.isxc.client.ApplicationWorkbenchWindowAdvisor;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.login.model.LoginRequester;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.license.ILicenseService;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

/**
 * The proclamations the window advisor shows after the window opens, their buttons and
 * the licence-expired notice. Also holds the helpers the other dialog tests share.
 */
public class ProclamationTest {

	/** Handler contributed (fragment.xml) for the commands of other plug-ins: records each run. */
	public static class Recorder extends AbstractHandler {
		public static final List<String> RUNS = new CopyOnWriteArrayList<String>();

		public Object execute(ExecutionEvent event) {
			RUNS.add(event.getCommand().getId() + " " + event.getParameters());
			return null;
		}
	}

	static final String HOST = System.getProperty("isxc.hostname");
	static final int PORT = Integer.parseInt(System.getProperty("isxc.port"));
	static final String SETTINGS = "com.obmenix.isxc.settings.serversettingsdialogcommand {propertyPageId=com.obmenix.isxc.settings.";
	static final String USERS = "com.obmenix.isxc.usergroups.ui.openusersdialogcommand {showDetails=true}";

	private IUser admin;
	private boolean hideMarketing;
	private boolean defaultCredentials;

	@Before
	public void setUp() {
		admin = ServerConnectionData.getInstance().getUser();
		Recorder.RUNS.clear();
		hideMarketing = preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE, true);
		defaultCredentials = preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS, false);
	}

	@After
	public void tearDown() throws Exception {
		ServerConnectionData.getInstance().setUser(admin);
		preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE, hideMarketing);
		preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS, defaultCredentials);
		closeDialogs();
	}

	/** Start-up showed the administrator's notices; each button runs its command and the dialog comes back (3) until closed. */
	@Test
	public void noticesAfterWindowOpens() {
		String startup = null;
		for (String dialog : Harness.startupDialogs) {
			if (dialog.contains(Messages.licenseKeyMessage)) startup = dialog;
		}
		assertNotNull("start-up notices " + Harness.startupDialogs, startup);
		for (String text : new String[] {Messages.proclamationDialogTitle, Messages.emailSettingsMessage,
				Messages.backupPasswordMessage, Messages.supportPasswordMessage, IDialogConstants.CLOSE_LABEL}) {
			assertTrue(text + " in " + startup, startup.contains(text));
		}
		assertFalse(startup.contains(Messages.emailAddressMessage));
		assertFalse(startup.contains(Messages.expiredTrialMessage));

		UI.sync(() -> { advisor().postWindowOpen(); return null; });
		UI.answer(Messages.licenseKeyMessage, Messages.licenseKeyButton);
		UI.answer(Messages.licenseKeyMessage, Messages.emailSettingsButton);
		UI.answer(Messages.licenseKeyMessage, Messages.backupPasswordButton);
		UI.answer(Messages.licenseKeyMessage, IDialogConstants.CLOSE_LABEL);
		assertEquals(Arrays.asList(SETTINGS + "licensekeypage}", SETTINGS + "emailsettingspage}",
				SETTINGS + "serverbackuprestore}"), Recorder.RUNS);
		UI.sleep(1000);
		assertTrue("nothing more opens", UI.sync(() -> find(Messages.licenseKeyMessage) == null
				&& find(Messages.ivanMarketingDialogTitle) == null && find(Messages.usingDefaultCredsTitle) == null));
	}

	/** A non-administrator gets the licence notice with its button disabled and none of the administrator's. */
	@Test
	public void nonAdministrator() {
		ServerConnectionData.getInstance().setUser(new User("3", "operator", false, "operator@example.com"));
		int[] code = openProclamations();
		Shell dialog = shell(Messages.licenseKeyMessage);
		String texts = UI.sync(() -> Harness.texts(dialog));
		assertFalse(UI.sync(() -> button(dialog, Messages.licenseKeyButton).isEnabled()));
		assertFalse(texts, texts.contains(Messages.emailSettingsMessage) || texts.contains(Messages.backupPasswordMessage)
				|| texts.contains(Messages.supportPasswordMessage));
		UI.answer(Messages.licenseKeyMessage, IDialogConstants.CLOSE_LABEL);
		assertEquals(IDialogConstants.OK_ID, waitFor(code));
	}

	/** An expired trial cannot be dismissed: Users and About give 3 and it comes back, Exit gives 4 and closes the workbench. */
	@Test
	public void expiredTrial() throws Exception {
		Process server = standIn(37, "license.trial", "true");
		final List<Boolean> closing = new CopyOnWriteArrayList<Boolean>();
		IWorkbenchListener veto = new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				closing.add(forced);
				return false;
			}

			public void postShutdown(IWorkbench workbench) {
			}
		};
		try {
			session(PORT + 37, "admin", "adminpass");
			((IStartupService) service(ILicenseService.class)).load();
			session(PORT, "admin", "adminpass");
			ServerConnectionData.getInstance().setUser(admin);
			PlatformUI.getWorkbench().addWorkbenchListener(veto);
			preference(ApplicationWorkbenchWindowAdvisor.PREFERENCE_HIDE_IVAN_MESSAGE, false);

			UI.sync(() -> { advisor().postWindowOpen(); return null; });
			Shell dialog = shell(Messages.expiredTrialMessage);
			UI.sync(() -> { dialog.close(); return null; });
			assertTrue("close ignored", UI.sync(() -> dialog.isVisible()));
			assertEquals(null, UI.sync(() -> button(dialog, IDialogConstants.CLOSE_LABEL)));
			UI.answer(Messages.expiredTrialMessage, Messages.expiredTrialUsersButton);
			pressLater(shell(Messages.expiredTrialMessage), Messages.expiredTrialAboutButton);
			UI.answer(Messages.macAddressLabel, null);
			UI.answer(Messages.expiredTrialMessage, WorkbenchMessages.Exit_text);
			for (int i = 0; i < 50 && closing.isEmpty(); i++) UI.sleep(100);
			assertEquals("workbench closed", Arrays.asList(false), closing);
			assertEquals(Arrays.asList(USERS), Recorder.RUNS);
			UI.sleep(500);
			assertEquals(null, UI.sync(() -> find(Messages.ivanYesButtonLabel)));

			ServerConnectionData.getInstance().setUser(new User("3", "operator", false, "operator@example.com"));
			int[] code = openProclamations();
			Shell other = shell(Messages.expiredTrialMessage);
			assertFalse(UI.sync(() -> button(other, Messages.licenseKeyButton).isEnabled()
					|| button(other, Messages.expiredTrialUsersButton).isEnabled()));
			assertTrue(UI.sync(() -> button(other, Messages.expiredTrialAboutButton).isEnabled()));
			assertFalse(UI.sync(() -> Harness.texts(other).contains(Messages.supportPasswordMessage)));
			UI.answer(Messages.expiredTrialMessage, WorkbenchMessages.Exit_text);
			assertEquals(4, waitFor(code));
		} finally {
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
			session(PORT, "admin", "adminpass");
			((IStartupService) service(ILicenseService.class)).load();
			server.destroy();
			server.waitFor();
		}
	}

	/** The server's licenseExpired event brings the notice during the session; its button opens the licence page. */
	@Test
	public void licenceExpiredNotice() {
		Shell notice = UI.sync(() -> find(Messages.licenseKeyExpiredMessage));
		if (notice == null) {
			// a new event session: the server sends the event again after its delay
			ServerEventHandler.stop();
			ServerEventHandler.start(ServerConnectionData.getInstance().getHost());
			UI.sleep(15000);
		}
		UI.answer(Messages.licenseKeyExpiredMessage, Messages.licenseKeyButton);
		assertEquals(Arrays.asList(SETTINGS + "licensekeypage}"), Recorder.RUNS);
	}

	// ---- helpers shared by the dialog tests ----

	static ApplicationWorkbenchWindowAdvisor advisor() throws Exception {
		Method method = WorkbenchWindow.class.getDeclaredMethod("getWindowAdvisor");
		method.setAccessible(true);
		return (ApplicationWorkbenchWindowAdvisor) method.invoke(PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
	}

	/** Runs the advisor's openProclamationDialog on the UI thread; code[0] becomes its result. */
	static int[] openProclamations() {
		final int[] code = {-1};
		UI.async(() -> {
			try {
				Method method = ApplicationWorkbenchWindowAdvisor.class.getDeclaredMethod("openProclamationDialog");
				method.setAccessible(true);
				code[0] = (Integer) method.invoke(advisor());
			} catch (Exception e) {
				code[0] = -2;
				throw new IllegalStateException(e);
			}
		});
		return code;
	}

	static int waitFor(int[] code) {
		for (int i = 0; i < 100 && code[0] == -1; i++) UI.sleep(100);
		return code[0];
	}

	/** Sets the workbench preference and returns its former value. */
	static boolean preference(String name, boolean value) {
		boolean old = PlatformUI.getPreferenceStore().getBoolean(name);
		PlatformUI.getPreferenceStore().setValue(name, value);
		return old;
	}

	static Object service(Class<?> type) {
		return PlatformUI.getWorkbench().getService(type);
	}

	/** Points the session at the server on the port as the user, as a login does. */
	static IUser session(int port, String username, String password) {
		Http.addAuthentication(HOST, port, null, username, password);
		ServerConnectionData data = ServerConnectionData.getInstance();
		data.setServer(HOST);
		data.setPort(port);
		data.setUsingSSL(false);
		LoginRequester login = new LoginRequester(data.getHost(), 10);
		login.run();
		assertTrue("login as " + username, login.isSuccess());
		data.setUser(login.getUser());
		return login.getUser();
	}

	/** The settings of the stand-in the session started with. */
	static Properties settings() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/server/server.properties")) {
			properties.load(in);
		}
		return properties;
	}

	/** Starts a second stand-in on the main port plus the offset with the settings changed; waits for READY. */
	static Process standIn(int offset, String... settings) throws Exception {
		Properties properties = settings();
		properties.setProperty("http.port", "" + (PORT + offset));
		properties.setProperty("https.port", "" + (PORT + offset + 1));
		for (int i = 0; i < settings.length; i += 2) properties.setProperty(settings[i], settings[i + 1]);
		File file = File.createTempFile("standin", ".properties"), log = new File(file.getPath() + ".log");
		file.deleteOnExit();
		log.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().get(),
				"stubs/server/StandInServer.java", file.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath())).contains("READY"); i++) UI.sleep(100);
		assertTrue("second stand-in", new String(Files.readAllBytes(log.toPath())).contains("READY"));
		return process;
	}

	/** The visible shells other than the workbench window; UI thread. */
	static Shell[] dialogs() {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		List<Shell> shells = new ArrayList<Shell>();
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell != window && shell.isVisible()) shells.add(shell);
		}
		return shells.toArray(new Shell[0]);
	}

	/** A visible dialog whose texts hold the text, or null; UI thread. */
	static Shell find(String text) {
		for (Shell shell : dialogs()) {
			if (Harness.texts(shell).contains(text)) return shell;
		}
		return null;
	}

	/** Waits up to 20 s for a visible dialog whose texts hold the text. */
	static Shell shell(String text) {
		for (int i = 0; i < 100; i++) {
			Shell shell = UI.sync(() -> find(text));
			if (shell != null) return shell;
			UI.sleep(200);
		}
		throw new AssertionError("no dialog showing: " + text);
	}

	/** Presses the button without waiting for what it opens. */
	static void pressLater(Shell shell, String label) {
		UI.async(() -> assertTrue(label, UI.press(shell, label)));
	}

	/** The button with the label under the control, or null; UI thread. */
	static Button button(Control control, String label) {
		for (Button button : all(control, Button.class)) {
			if (label.equals(button.getText())) return button;
		}
		return null;
	}

	/** The controls of the type under the control, in order; UI thread. */
	static <T extends Control> List<T> all(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (control.isDisposed()) return found;
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) found.addAll(all(child, type));
		}
		return found;
	}

	/** Disposes the dialogs a failed test may have left open. */
	static void closeDialogs() {
		UI.sync(() -> {
			for (Shell shell : dialogs()) shell.dispose();
			return null;
		});
	}
}
