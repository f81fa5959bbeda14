/*
 * Drives the About dialog through the workbench's about command and checks its text, copying, link
 * checks and browser launches, closing, Ctrl key sequences and the FIPS and grade variants. Each
 * test reaches the dialog through open(). The tests share process-wide state (session, security
 * providers, the connection's user), so otherGradeAndFips puts it back in its finally block.
 */
package com.obmenix.isxc.client.tests;

import static com.obmenix.isxc.client.tests.ProclamationTest.HOST;
import static com.obmenix.isxc.client.tests.ProclamationTest.PORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.ProductProperties;
import org.junit.After;
import org.junit.Test;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.tests.ProclamationTest.Recorder;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.settings.model.serveraccess.IServerAccessService;
import com.obmenix.varlib.model.usergroup.IUser;

/**
 * The About dialog opened by the about command.
 */
public class AboutTest {

	@After
	public void tearDown() {
		// JUnit runs this after a failed test too, so a dialog an assertion left open does not
		// reach the next test.
		ProclamationTest.closeDialogs();
	}

	/** Build info and client FIPS, server version and FIPS, MAC and serial; copy; links; close label. */
	@Test
	public void aboutCommand() throws Exception {
		Shell about = open();
		String text = UI.sync(() -> find(about, Text.class).getText());
		String build = ProductProperties.getAboutText(Platform.getProduct());
		Properties server = ProclamationTest.settings();
		// The expected text uses CRLF with blank lines between its parts, and the server's version
		// and build are joined by a dot. No installed provider has FIPS in its name here, so
		// FipsUtils.isFipsMode would return false; startsWith lets more text follow.
		assertTrue(text, text.startsWith(build + " (" + Messages.fipsDisabled + ")\r\n\r\n" + Messages.serverVersion + " "
				+ server.getProperty("server.version") + "." + server.getProperty("server.build") + " (" + Messages.fipsDisabled
				+ ")\r\n\r\n" + Messages.macAddressLabel + " " + server.getProperty("server.mac").toUpperCase() + "\r\n\r\n"
				+ Messages.serialNumberLabel + " " + server.getProperty("server.serial")));

		String copied = UI.sync(() -> {
			// find returns the first Button, so the copy button must precede any other. Each SWT
			// Clipboard must be disposed once read.
			find(about, Button.class).notifyListeners(SWT.Selection, new Event());
			Clipboard clipboard = new Clipboard(Display.getDefault());
			String contents = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
			return contents;
		});
		assertEquals(text, copied);

		// links: checked first, 200 and 401 open the browser, anything else is an error
		assertTrue(UI.sync(() -> find(about, Link.class).getText()).contains("<a href="));
		Path browserLog = Path.of(System.getenv("BROWSER_LOG"));
		String ok = "http://" + HOST + ":" + PORT + "/";
		String unauthorized = ok + "users";
		// PORT + 39 is taken as a port with nothing listening, so its check fails and must raise
		// the error box.
		String refused = "http://" + HOST + ":" + (PORT + 39) + "/";
		Consumer<String> click = url -> UI.async(() -> {
			Event event = new Event();
			// SWT reports the clicked anchor's href in event.text, so setting it picks the link
			// the handler sees.
			event.text = url;
			find(about, Link.class).notifyListeners(SWT.Selection, event);
		});
		for (String url : new String[] {ok, unauthorized, refused}) {
			click.accept(url);
		}
		// Of the three clicks, only the refused URL may raise an error box, and that box must name
		// it.
		String error = UI.answer(Messages.errorLaunchingTitle, "OK");
		assertTrue(error, error.contains(refused));
		List<String> opened = Collections.emptyList();
		// Polls at most 50 times, 100 ms apart (about 5 s), because the log may be written after
		// the clicks return.
		for (int i = 0; i < 50 && !(opened = lines(browserLog)).contains(unauthorized); i++) UI.sleep(100);
		assertTrue(opened.toString(), opened.contains(ok) && opened.contains(unauthorized) && !opened.contains(refused));
		// a host that never takes the connection (its queue is full): the check gives up after its timeout
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			// The socket has a backlog of 1 and never accepts. Three 500 ms connects, left open,
			// fill its queue, and any that times out is ignored.
			for (int i = 0; i < 3; i++) {
				try {
					new Socket().connect(silent.getLocalSocketAddress(), 500);
				} catch (IOException full) {
					// the queue is full
				}
			}
			String url = "http://" + HOST + ":" + silent.getLocalPort() + "/";
			long start = System.nanoTime();
			click.accept(url);
			assertTrue(UI.answer(Messages.errorLaunchingTitle, "OK").contains(url));
			// The span from click to error box must stay under 20 s (20_000_000_000 ns), so the
			// link check has to time out.
			assertTrue("gave up in time", System.nanoTime() - start < 20_000_000_000L);
		}

		UI.sync(() -> {
			for (Label label : ProclamationTest.all(about, Label.class)) {
				// The close control is the first Label carrying DO_NOT_DRAG = TRUE, and a MouseUp
				// on it must dispose the shell.
				if (Boolean.TRUE.equals(label.getData("DO_NOT_DRAG"))) {
					label.notifyListeners(SWT.MouseUp, new Event());
					break;
				}
			}
			return null;
		});
		assertTrue("closed", UI.sync(() -> about.isDisposed()));
	}

	/** Ctrl+E,I,T and Ctrl+S,Y,N each run their command and close; other Ctrl keys restart, plain keys don't. */
	@Test
	public void keySequences() {
		// RUNS is static, so it is cleared first to hold only this test's runs, in order.
		Recorder.RUNS.clear();
		Shell about = open();
		// Ctrl+X breaks the first sequence. Per the assertions, after the second sequence a plain
		// q and then Ctrl+T still complete E,I,T.
		type(about, 'e', 'x', 'i', 't');
		type(about, 'e', 's', 'i');
		assertFalse(UI.sync(() -> about.isDisposed()));
		UI.sync(() -> {
			Event plain = new Event();
			plain.keyCode = 'q';
			find(about, Text.class).notifyListeners(SWT.KeyDown, plain);
			return null;
		});
		type(about, 't');
		assertTrue("closed", UI.sync(() -> about.isDisposed()));
		Shell again = open();
		type(again, 's', 'y', 'n');
		assertTrue("closed", UI.sync(() -> again.isDisposed()));
		UI.sleep(500);
		assertEquals(Arrays.asList("com.obmenix.isxc.ivan.ui.configIvan {}", "com.obmenix.isxc.ivan.ui.syncIvanCommand {}"),
				Recorder.RUNS);
	}

	/** Another grade shows the look-on-the-box text instead of the serial; FIPS of client and server enabled. */
	@Test
	public void otherGradeAndFips() throws Exception {
		IUser admin = ServerConnectionData.getInstance().getUser();
		// Provider's constructor is protected, hence the anonymous subclass. "TESTFIPS"
		// upper-cased contains FIPS, which FipsUtils.isFipsMode checks.
		Provider fips = new Provider("TESTFIPS", "1", "a FIPS provider for the test") {
		};
		// This second server listens at PORT + 35, where the session below points.
		Process server = ProclamationTest.standIn(35, "server.grade", "APPLIANCE", "server.mac", "0a:bc:de:f0:12:34",
				"security.fips", "true", "server.version", "2.3.4", "server.build", "7");
		try {
			ProclamationTest.session(PORT + 35, "admin", "adminpass");
			((IStartupService) ProclamationTest.service(IServerAccessService.class)).load();
			Security.addProvider(fips);
			Shell about = open();
			String text = UI.sync(() -> find(about, Text.class).getText());
			assertTrue(text, text.contains(" (" + Messages.fipsEnabled + ")\r\n\r\n" + Messages.serverVersion + " 2.3.4.7 ("
					+ Messages.fipsEnabled + ")\r\n\r\n" + Messages.macAddressLabel + " 0A:BC:DE:F0:12:34\r\n\r\n"
					+ Messages.serialNumberLabel + " " + Messages.lookOnBoxMessage));
		} finally {
			// Setup is undone step by step. The extra server is killed last and waited for, so its
			// port is free again.
			Security.removeProvider(fips.getName());
			ProclamationTest.session(PORT, "admin", "adminpass");
			ServerConnectionData.getInstance().setUser(admin);
			((IStartupService) ProclamationTest.service(IServerAccessService.class)).load();
			server.destroy();
			server.waitFor();
		}
	}

	/** Runs the about command and returns its dialog. */
	private static Shell open() {
		UI.async(() -> {
			try {
				((IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class))
						.executeCommand("com.obmenix.isxc.client.aboutcommand", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return ProclamationTest.shell(Messages.macAddressLabel);
	}

	/** Presses Ctrl with each key in the about text. */
	private static void type(Shell about, char... keys) {
		UI.sync(() -> {
			for (char key : keys) {
				Text text = find(about, Text.class);
				if (text == null) break;
				Event event = new Event();
				event.keyCode = key;
				// This is the control character SWT reports for Ctrl+letter: 'e' is 101, and 101 -
				// 97 + 1 = 5.
				event.character = (char) (key - 'a' + 1);
				event.stateMask = SWT.CTRL;
				text.notifyListeners(SWT.KeyDown, event);
			}
			return null;
		});
	}

	private static List<String> lines(Path file) throws Exception {
		return Files.exists(file) ? Files.readAllLines(file) : Collections.<String>emptyList();
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		List<T> all = ProclamationTest.all(control, type);
		return all.isEmpty() ? null : all.get(0);
	}
}
