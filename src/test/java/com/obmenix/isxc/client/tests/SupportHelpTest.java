/*
 * Runs two help-related commands through the workbench's handler service and checks what they
 * produce. The support command must write its URL into the file named by BROWSER_LOG. The What's
 * New command and Help menu must print lines starting with "HELP " on System.out. To capture
 * these, capture replaces System.out with a stream that copies each byte to the original stream
 * and to a shared buffer. tearDown restores the original stream and closes any dialogs left open.
 */
package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.internal.handlers.DCIMSupportHandler;

/**
 * The support command opens its page in the browser; What's New and the Help menu reach
 * the help system (the help stand-in prints one HELP line per request).
 */
public class SupportHelpTest {
	/**
	 * Ids of the three Help menu actions to trigger. All other menu entries are skipped.
	 */
	private static final List<String> HELP_ACTIONS = Arrays.asList(ActionFactory.HELP_CONTENTS.getId(),
			ActionFactory.HELP_SEARCH.getId(), ActionFactory.DYNAMIC_HELP.getId());
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Taken when the test instance is created, before capture replaces System.out, so tearDown can
	 * put it back.
	 */
	private final PrintStream out = System.out;

	@After
	public void tearDown() {
		System.setOut(out);
		ProclamationTest.closeDialogs();
	}

	/** The support command opens the support page through the browser helper. */
	@Test
	public void supportCommand() throws Exception {
		execute("com.obmenix.isxc.client.supportcommand");
		Path log = Path.of(System.getenv("BROWSER_LOG"));
		// Polls up to 50 times at 100 ms, about 5 s, for the file to exist and contain the URL.
		// The assertion after it then fails on a timeout.
		for (int i = 0; i < 50 && !(Files.exists(log) && Files.readAllLines(log).contains(DCIMSupportHandler.DCE_HELP_URL)); i++) UI.sleep(100);
		assertTrue(Files.readAllLines(log).contains(DCIMSupportHandler.DCE_HELP_URL));
	}

	/** What's New shows its help context; Help contents, search and dynamic help come from the Help menu. */
	@Test
	public void whatsNewAndHelpMenu() throws Exception {
		capture();
		execute("com.obmenix.isxc.client.whatsnewcommand");
		UI.sync(() -> {
			Menu bar = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMenuBar();
			for (MenuItem top : bar.getItems()) {
				if (Messages.helpMenuLabel.equals(top.getText())) {
					// Sending SWT.Show lets the menu fill in its contributed items before they are
					// read.
					top.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem item : top.getMenu().getItems()) {
						if (item.getData() instanceof ActionContributionItem && HELP_ACTIONS.contains(((ActionContributionItem) item.getData()).getId())) {
							item.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
			}
			return null;
		});
		List<String> help = helpLines();
		assertTrue(help.toString(), help.containsAll(Arrays.asList("HELP context com.obmenix.isxc.device.ui.WhatsNewContextId",
				"HELP contents", "HELP search", "HELP dynamic")));
		// Exactly four lines means each request printed once. A duplicate would pass containsAll
		// but fail here.
		assertEquals(help.toString(), 4, help.size());
	}

	private void capture() {
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				// Locked because help output can come from any thread while helpLines reads the
				// buffer.
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	private List<String> helpLines() {
		synchronized (printed) {
			List<String> lines = new java.util.ArrayList<String>();
			// Splits on "\n". The trim below removes a trailing "\r" where lines end in "\r\n".
			for (String line : printed.toString().split("\n")) {
				if (line.startsWith("HELP ")) lines.add(line.trim());
			}
			return lines;
		}
	}

	private static void execute(String command) {
		// Runs the command on the UI thread. UI.sync rethrows any checked exception from
		// executeCommand as an IllegalStateException.
		UI.sync(() -> ((IHandlerService) PlatformUI.getWorkbench().getService(IHandlerService.class)).executeCommand(command, null));
	}
}
