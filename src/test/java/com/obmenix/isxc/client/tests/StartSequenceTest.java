package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.obmenix.isxc.client.Activator;
import com.obmenix.isxc.client.Application;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.internal.reader.UnloadBundlesReader;
import com.obmenix.isxc.client.tests.LoginDialogTest.StandIn;
import com.obmenix.isxc.login.ServerConnectionData;

/**
 * The start: the harness's own start (login, unloaded bundles, version check), the version
 * check's rules, and two fresh starts of the client through {@link Driver}.
 */
public class StartSequenceTest {
	private static final String UNLOAD = "com.obmenix.isxc.client.example.unload";
	private static final String MARKER = "startSequenceTestMarker";
	private static final int HTTP = 21110;
	private static StandIn newer;
	private List<String> browsed;

	@BeforeClass
	public static void startServer() throws Exception {
		newer = new StandIn(HTTP, 21111, "server.version", "2.0.0");
	}

	@AfterClass
	public static void stopServer() {
		if (newer != null) newer.close();
	}

	/** The harness's start logged in, uninstalled the bundle the example lists, then checked the version. */
	@Test
	public void startUnloadsListedBundlesAfterLogin() throws Exception {
		Assume.assumeTrue(Platform.getBundle("com.obmenix.isxc.client.example") != null);
		assertTrue(UnloadBundlesReader.getUnloadBundles().contains(UNLOAD));
		for (Bundle bundle : Activator.getContext().getBundles()) {
			assertFalse(UNLOAD + " is still installed", UNLOAD.equals(bundle.getSymbolicName()));
		}
		String log = new String(Files.readAllBytes(new File(System.getenv("SERVER_LOG")).toPath()), "UTF-8");
		int login = log.indexOf("GET /login ");
		assertTrue("version checked after login", login >= 0 && log.indexOf("GET /bcinfo.txt ") > login);
	}

	/** -b skips the check without asking the server; no answer from /bcinfo.txt counts as a mismatch. */
	@Test
	public void versionCheckSkipAndNoAnswer() throws Exception {
		Method check = Application.class.getDeclaredMethod("isValidClientServerVersion", IApplicationContext.class);
		check.setAccessible(true);
		int asked = bcinfoRequests();
		assertEquals(Boolean.TRUE, check.invoke(new Application(), context("x.isx", "-b")));
		assertEquals(Boolean.TRUE, check.invoke(new Application(), context()));
		UI.sleep(300);
		assertEquals("asked once, for the check without -b", asked + 1, bcinfoRequests());
		ServerConnectionData.getInstance().setPort(LoginDialogTest.DEAD_PORT);
		try {
			assertEquals(Boolean.FALSE, check.invoke(new Application(), context()));
		} finally {
			ServerConnectionData.getInstance().setPort(LoginDialogTest.PORT);
		}
	}

	/**
	 * A fresh start against a server of another version named by a .isx file: the previous version's
	 * preferences are copied (the newest older workspace), the time zone is corrected, the mismatch is
	 * asked about, the server's page is opened and the client exits.
	 */
	@Test
	public void mismatchAsksOpensServerPageAndExits() throws Exception {
		List<String> out = start("127.0.0.1", "-Disxc.username=admin", "-Disxc.password=adminpass",
				"-Disxc.timezone=\"America/Argentina/Buenos Aires\"");
		assertEquals(Arrays.asList("DIALOG " + Messages.invalidClientVersionTitle,
				"ENDED 0 America/Argentina/Buenos_Aires copied=0.10.0"), out);
		assertEquals(Arrays.asList("https://127.0.0.1"), browsed);
		assertEquals("no workbench", 0, newer.count("/events/open"));
	}

	/** A fresh start whose direct login fails exits with no dialog; isxc.hostname wins over the .isx file; -c copies nothing. */
	@Test
	public void failedDirectLoginExits() throws Exception {
		int refused = newer.count("GET /login -"), checks = newer.count("/bcinfo.txt");
		List<String> out = start("no-such-host.invalid", "-Disxc.hostname=127.0.0.1", "-Disxc.username=admin",
				"-Disxc.password=wrong", "-c");
		assertTrue(out.toString(), out.size() == 1 && out.get(0).startsWith("ENDED 0 ") && out.get(0).endsWith(" copied="));
		assertEquals("refused login", refused + 1, newer.count("GET /login -"));
		assertEquals(checks, newer.count("/bcinfo.txt"));
		assertTrue(browsed.isEmpty());
	}

	/**
	 * Starts the client through {@link Driver} with a .isx file naming the server, the stand-in's port,
	 * a workspace parent holding other versions' preferences, and its own browser script.
	 * @return the driver's lines
	 */
	private List<String> start(String isxServer, String... args) throws Exception {
		File dir = Files.createTempDirectory("start").toFile();
		try {
			for (String version : new String[] { "0.9.0", "0.10.0", "1.1.0", "old" }) {
				File prefs = new File(dir, version + "/.metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.ui.prefs");
				prefs.getParentFile().mkdirs();
				Files.write(prefs.toPath(), (MARKER + "=" + version + "\n").getBytes());
			}
			File isx = new File(dir, "server.isx");
			Files.write(isx.toPath(), ("server=" + isxServer + "\n").getBytes());
			File browser = new File(dir, "browser.sh");
			File browserLog = new File(dir, "browser.log");
			Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> " + browserLog + "\n").getBytes());
			browser.setExecutable(true);
			List<String> command = new ArrayList<String>(Arrays.asList("bash", LoginDialogTest.ROOT + "/bin/client.sh",
					"--tests", "-Disxc.port=" + HTTP));
			command.addAll(Arrays.asList(args));
			command.addAll(Arrays.asList(isx.getPath(), "-application", "com.obmenix.isxc.client.startdriver"));
			File out = new File(dir, "out.log");
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
			builder.environment().put("ISXC_WORKSPACE_PARENT", dir.getPath());
			builder.environment().put("ISXC_CLIENT_ALT_BROWSER_PATH", browser.getPath());
			Process process = builder.start();
			try {
				assertTrue("the client ended", process.waitFor(120, TimeUnit.SECONDS));
			} finally {
				process.destroyForcibly();
			}
			UI.sleep(500);
			browsed = browserLog.exists() ? Files.readAllLines(browserLog.toPath()) : Collections.<String>emptyList();
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(out.toPath(), StandardCharsets.ISO_8859_1)) {
				if (line.startsWith("DIALOG ") || line.startsWith("ENDED ")) lines.add(line);
			}
			return lines;
		} finally {
			new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		}
	}

	/**
	 * The application of the fresh starts: runs the client's Application, prints "DIALOG <title>" for each
	 * dialog it meets (pressing Yes, else closing it) and at the end "ENDED <result> <time zone>
	 * copied=<marker preference>".
	 */
	public static class Driver implements IApplication {
		public Object start(IApplicationContext context) throws Exception {
			Thread main = Thread.currentThread();
			Thread answerer = new Thread(() -> {
				for (int i = 0; i < 600; i++) {
					UI.sleep(200);
					Display display = Display.findDisplay(main);
					try {
						if (display != null) display.asyncExec(() -> {
							String box = LoginDialogTest.findBox(null, true);
							if (box != null) System.out.println("DIALOG " + box.replace('\n', ' '));
							for (Shell shell : display.getShells()) {
								if (shell.isVisible()) {
									System.out.println("DIALOG " + shell.getText());
									if (!UI.press(shell, IDialogConstants.YES_LABEL)) shell.close();
								}
							}
						});
					} catch (RuntimeException e) {
						if (display.isDisposed()) return; // else not ready yet
					}
				}
			});
			answerer.setDaemon(true);
			answerer.start();
			Object result = new Application().start(context);
			System.out.println("ENDED " + result + " " + TimeZone.getDefault().getID() + " copied="
					+ PlatformUI.getPreferenceStore().getString(MARKER));
			return result;
		}

		public void stop() {
		}
	}

	private static IApplicationContext context(String... args) {
		return (IApplicationContext) Proxy.newProxyInstance(IApplicationContext.class.getClassLoader(),
				new Class<?>[] { IApplicationContext.class }, (proxy, method, params) -> method.getName().equals("getArguments")
						? Collections.singletonMap(IApplicationContext.APPLICATION_ARGS, args) : null);
	}

	private static int bcinfoRequests() throws Exception {
		return (int) Files.readAllLines(new File(System.getenv("SERVER_LOG")).toPath()).stream()
				.filter(line -> line.contains("/bcinfo.txt")).count();
	}
}
