/*
 * Checks the client's start-up loading against a server request log and the running workbench. The
 * first test reads the log file named by the SERVER_LOG environment variable and checks that the
 * foreground requests follow the event session's open, in order. It then replays foreground
 * loading against a monitor that records each callback. The second test waits for the background
 * groups, reloads them under a new status bar action while System.err is teed into a buffer, then
 * calls the advisor's private shutdown step through reflection. The third test stops, logs out and
 * restarts the server event handler, comparing log-line counts before and after. Helpers poll with
 * UI.sleep and touch widgets only through UI.sync.
 */
package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.obmenix.isxc.client.ApplicationWorkbenchAdvisor;
import com.obmenix.isxc.client.BackgroundLoadingProgressAction;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.eventsystem.ServerEventHandler;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.services.AbstractBackgroundStartupService;
import com.obmenix.isxc.services.ILoadingGroup;
import com.obmenix.isxc.services.IServiceService;
import com.obmenix.isxc.services.IStartupService;
import com.obmenix.isxc.services.ServiceRegistryReader;

/** Start-up loading (foreground, background, stop at shutdown) and the server event handler. */
public class StartupLoadingTest {
	/**
	 * Group ids passed to IServiceService.getLoadingGroup. The second test expects stopping
	 * UnfinishedService to end the executor of the second group.
	 */
	private static final String SENSOR_GROUP = "SensorBackground.LoadingSet";
	private static final String UNFINISHED_GROUP = "tests.Unfinished.LoadingSet";
	/**
	 * Every expected log line ends with this login name, as in "REQUEST GET /users <user>". If the
	 * property is unset, the strings end in "null".
	 */
	private static final String USER = System.getProperty("isxc.username");

	/** Contributed by fragment.xml first in its own background group: its loading fails (logged). */
	public static class FailingService implements IStartupService {
		public String getName() {
			return "Failing test loading (expected to fail)";
		}

		/**
		 * Throws on every call. The second test relies on loading carrying on to UnfinishedService
		 * after this failure.
		 */
		public void load() throws Exception {
			throw new java.io.IOException("expected test failure");
		}
	}

	/** Contributed by fragment.xml after FailingService: loads until it is stopped. */
	public static class UnfinishedService extends AbstractBackgroundStartupService {
		/**
		 * Written by the constructor on a loading thread and read by the test thread, hence
		 * volatile. The most recently built instance wins.
		 */
		static volatile UnfinishedService instance;
		/**
		 * Set when load begins and never reset, so it stays true through later reloads.
		 */
		static volatile boolean loading;

		public UnfinishedService() {
			instance = this;
		}

		public String getName() {
			return "Unfinished test loading";
		}

		public void load() throws Exception {
			loading = true;
			// A 30-minute cap ends the loop even if nothing stops it. Until then it checks
			// isStopped every 50 ms.
			long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
			while (!isStopped() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}

		/**
		 * Gives the test a way to read the inherited stop flag.
		 */
		boolean stopped() {
			return isStopped();
		}
	}

	@Test
	public void foregroundServicesLoadWithTaskNamesBeforeTheWindow() {
		// At start-up: the event session opens, then each foreground service asks the server, then the window (/about for its title).
		List<String> log = serverLog();
		// Index of the first session open for this user. A result of -1 fails the next assertion.
		int at = log.indexOf("REQUEST POST /events/open " + USER);
		assertTrue("event handler started: " + log, at >= 0);
		for (String path : new String[] { "GET /license", "GET /users", "GET /email", "GET /backup", "GET /support",
				"GET /securitypolicy", "GET /permissions", "GET /about" }) {
			int next = indexAfter(log, "REQUEST " + path + " " + USER, at);
			assertTrue(path + " after the previous request: " + log, next > at);
			at = next;
		}
		// The progress dialog gets one unit per service and its name as task name.
		final List<String> calls = new ArrayList<String>();
		// Runs foreground loading again with a monitor that records each callback as a string, so
		// the whole call order can be compared in one assertion.
		new ServiceRegistryReader().loadServices(new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				calls.add("begin " + totalWork);
			}

			public void setTaskName(String name) {
				calls.add(name);
			}

			public void worked(int work) {
				calls.add("worked " + work);
			}

			public void done() {
				calls.add("done");
			}
		});
		// Seven services give "begin 7" and one "worked 1" after each task name. That is one fewer
		// than the paths above, because /about is not among them.
		assertEquals(Arrays.asList("begin 7", "Licence", "worked 1", "Users", "worked 1", "E-mail settings", "worked 1",
				"Backup settings", "worked 1", "Support settings", "worked 1", "Server access settings", "worked 1",
				"Permissions", "worked 1", "done"), calls);
	}

	@Test
	public void backgroundLoadingShowsInStatusBarLogsTotalAndUnfinishedGroupsStopAtShutdown() throws Exception {
		IServiceService services = (IServiceService) PlatformUI.getWorkbench().getService(IServiceService.class);
		final ILoadingGroup sensor = services.getLoadingGroup(SENSOR_GROUP);
		// Polls up to 150 times at 200 ms, about 30 s, for the sensor group to finish.
		for (int i = 0; i < 150 && !sensor.isLoaded(); i++) {
			UI.sleep(200);
		}
		assertTrue("the example's background loading ends", sensor.isLoaded());
		ILoadingGroup unfinished = services.getLoadingGroup(UNFINISHED_GROUP);
		assertNotNull("the fragment's background service was started", UnfinishedService.instance);
		assertTrue("loads after the failed one", UnfinishedService.loading);
		// UnfinishedService returns only when stopped or after 30 minutes, so its group is still
		// loading here.
		assertFalse(unfinished.isLoaded());

		// Load the background groups again, watched by a new status bar action as the window's was.
		PrintStream err = System.err;
		final ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// The tee keeps console output while capturing it, and autoflush pushes each println into
		// logged at once. The finally block restores System.err even if an assertion fails.
		System.setErr(new PrintStream(new TeeStream(err, logged), true));
		try {
			// Built inside UI.sync so its construction runs on the display thread.
			UI.sync(new Callable<Object>() {
				public Object call() {
					return new BackgroundLoadingProgressAction();
				}
			});
			new ServiceRegistryReader().loadBackgroundServices();
			// Waits up to 5 s for the item to appear, then up to 20 s for it to go away.
			assertTrue("progress shown in the status bar", waitForStatusItem("Loading example data", true, 5000));
			assertTrue("progress taken out when loaded", waitForStatusItem("Loading example data", false, 20000));
			// Leaves time for the total line to be printed before System.err is restored.
			UI.sleep(500);
		} finally {
			System.setErr(err);
		}
		String text = new String(logged.toByteArray(), StandardCharsets.UTF_8);
		// (?s) lets .* run across line breaks in the multi-line buffer. For example, "INFO Total
		// Service Loading: 0 minutes 12 seconds" matches.
		assertTrue(text, text.matches("(?s).*INFO Total Service Loading: \\d+ minutes \\d+ seconds.*"));

		// What postShutdown does with the background groups: unfinished ones are stopped, others left.
		Method terminate = ApplicationWorkbenchAdvisor.class.getDeclaredMethod("terminateLoadingBackgroundServices");
		terminate.setAccessible(true);
		terminate.invoke(new ApplicationWorkbenchAdvisor());
		assertTrue(UnfinishedService.instance.stopped());
		// Waits up to 2 s for the stopped group's executor to finish.
		assertTrue(unfinished.getExecutor().awaitTermination(2, TimeUnit.SECONDS));
		assertFalse(unfinished.isLoaded());
		assertFalse("a loaded group is left alone", sensor.getExecutor().isShutdown());
		assertNotNull(services.getLoadingGroup("foreground"));
		assertFalse("the foreground group is never stopped", services.getLoadingGroup("foreground").getExecutor().isShutdown());
	}

	@Test
	public void eventHandlerStopsLogsOutAndStartsAgain() {
		// Let the start-up session's licence event (20 s after it opened) come first, so this test takes none of it.
		while (ManagementFactory.getRuntimeMXBean().getUptime() < 30000) {
			UI.sleep(500);
		}
		// Shells open now are recorded so that only a notice opened later counts.
		final Set<Shell> before = new HashSet<Shell>(UI.sync(new Callable<List<Shell>>() {
			public List<Shell> call() {
				return shells();
			}
		}));
		String open = "REQUEST POST /events/open " + USER;
		String close = "REQUEST POST /events/close " + USER;
		String logout = "REQUEST POST /logout " + USER;
		// Counts are taken first. Each wait then needs one more matching line, so lines already in
		// the log cannot satisfy it.
		int opened = count(open);
		int closed = count(close);
		int loggedOut = count(logout);
		assertTrue("started at start-up", opened >= 1);
		ServerEventHandler.stop();
		try {
			assertTrue("session closed", waitForCount(close, closed + 1));
			ServerEventHandler.logout();
			assertTrue("logged out", waitForCount(logout, loggedOut + 1));
		} finally {
			// Restarted in finally with the saved host, so a failed wait does not leave the
			// handler stopped for later tests.
			ServerEventHandler.start(ServerConnectionData.getInstance().getHost());
		}
		assertTrue("a new session", waitForCount(open, opened + 1));
		// The new session's licence event reaches the window as its notice; close it.
		boolean noticed = false;
		// Polls up to 150 times at 200 ms, about 30 s, for a new shell showing the licence
		// message.
		for (int i = 0; i < 150 && !noticed; i++) {
			UI.sleep(200);
			noticed = UI.sync(new Callable<Boolean>() {
				public Boolean call() {
					for (Shell shell : shells()) {
						if (!before.contains(shell) && Harness.texts(shell).contains(Messages.licenseKeyExpiredMessage)) {
							// Closed here so the notice does not stay open for other tests.
							shell.close();
							return true;
						}
					}
					return false;
				}
			});
		}
		assertTrue("the restarted handler passes on the server's events", noticed);
	}

	/** @return the visible shells; on the UI thread */
	private static List<Shell> shells() {
		// Hidden shells are skipped, so disposed-but-listed or unopened shells do not count.
		List<Shell> visible = new ArrayList<Shell>();
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell.isVisible()) {
				visible.add(shell);
			}
		}
		return visible;
	}

	/**
	 * Returns true as soon as the item's presence equals shown, so passing false waits for
	 * removal. Only the first workbench window's shell is searched, and it is checked every 100 ms
	 * until millis runs out.
	 */
	private static boolean waitForStatusItem(final String text, boolean shown, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; UI.sleep(100)) {
			boolean found = UI.sync(new Callable<Boolean>() {
				public Boolean call() {
					return hasItem(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), text);
				}
			});
			if (found == shown) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search. A ToolBar is also a Composite, so after its items are checked its child
	 * controls are searched too.
	 */
	private static boolean hasItem(Control control, String text) {
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				if (text.equals(item.getText())) {
					return true;
				}
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (hasItem(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<String> serverLog() {
		try {
			// Rereads the whole file on each call, so new lines are seen. An IOException becomes
			// an IllegalStateException.
			return Files.readAllLines(Paths.get(System.getenv("SERVER_LOG")), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Exact whole-line match, starting at after + 1, so an after of -1 scans from the start.
	 * Returns -1 if nothing is found.
	 */
	private static int indexAfter(List<String> lines, String line, int after) {
		for (int i = after + 1; i < lines.size(); i++) {
			if (lines.get(i).equals(line)) {
				return i;
			}
		}
		return -1;
	}

	private static int count(String line) {
		int count = 0;
		for (String l : serverLog()) {
			if (l.equals(line)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks up to 50 times at 100 ms, about 5 s, rereading the log each time.
	 */
	private static boolean waitForCount(String line, int target) {
		for (int i = 0; i < 50; i++) {
			if (count(line) >= target) {
				return true;
			}
			UI.sleep(100);
		}
		return false;
	}

	/** Writes to two streams. */
	private static final class TeeStream extends OutputStream {
		private final OutputStream one;
		private final OutputStream two;

		TeeStream(OutputStream one, OutputStream two) {
			this.one = one;
			this.two = two;
		}

		public void write(int b) throws java.io.IOException {
			one.write(b);
			two.write(b);
		}

		public void write(byte[] b, int off, int len) throws java.io.IOException {
			one.write(b, off, len);
			two.write(b, off, len);
		}
	}
}
