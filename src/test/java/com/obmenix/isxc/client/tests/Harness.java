package com.obmenix.isxc.client.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import com.obmenix.isxc.client.Application;

/**
 * Starts the client through its real Application and, once its workbench is up, runs every
 * class of this fragment whose name ends in Test, then closes the workbench. The last line
 * printed is "N passed, N failed".
 */
public class Harness implements IApplication, ITestHarness {
	/** The texts of the dialogs that start-up left open, one string per dialog. */
	public static final List<String> startupDialogs = Collections.synchronizedList(new ArrayList<String>());

	private TestableObject testable;

	public Object start(IApplicationContext context) throws Exception {
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		Object result = new Application().start(context);
		System.out.println("application ended: " + result);
		return result;
	}

	public void stop() {
	}

	public void runTests() {
		testable.testingStarting();
		closeStartupDialogs();
		Result result = new JUnitCore().run(testClasses());
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
		}
		testable.testingFinished();
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, "
				+ result.getFailureCount() + " failed");
	}

	private Class<?>[] testClasses() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		Enumeration<?> entries = Platform.getBundle("com.obmenix.isxc.client.tests")
				.findEntries("/com/obmenix", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = ((URL) entries.nextElement()).getPath();
			try {
				classes.add(Class.forName(path.substring(1, path.length() - 6).replace('/', '.')));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}

	/** Records and closes the dialogs start-up opens over the window, until none is left for two seconds. */
	private void closeStartupDialogs() {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 2000) {
			final boolean[] closed = {false};
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
							: PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
					for (Shell shell : Display.getDefault().getShells()) {
						if (shell != window && shell.isVisible()) {
							startupDialogs.add(texts(shell));
							shell.dispose();
							closed[0] = true;
						}
					}
				}
			});
			if (closed[0]) {
				quietSince = System.currentTimeMillis();
			}
			UI.sleep(200);
		}
	}

	/** @return the shell's title and the texts of its labels, texts, links and buttons, one per line */
	public static String texts(Control control) {
		StringBuilder out = new StringBuilder();
		if (control instanceof Shell) out.append(((Shell) control).getText()).append('\n');
		if (control instanceof Label) out.append(((Label) control).getText()).append('\n');
		if (control instanceof Text) out.append(((Text) control).getText()).append('\n');
		if (control instanceof Link) out.append(((Link) control).getText()).append('\n');
		if (control instanceof Button) out.append(((Button) control).getText()).append('\n');
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				out.append(texts(child));
			}
		}
		return out.toString();
	}
}
