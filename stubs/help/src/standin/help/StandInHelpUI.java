/*
 * Stand-in for Eclipse's help UI (org.eclipse.help.ui with org.eclipse.help.base: the help window,
 * search, dynamic help and context pop-ups), which is not served for Eclipse 3.x. It answers the
 * workbench's help requests by printing one line per request to stdout (HELP contents, HELP search,
 * HELP dynamic, HELP context <id or text>, HELP resource <href>) and shows a context's text and
 * topics in a plain shell.
 */
package standin.help;

import org.eclipse.help.IContext;
import org.eclipse.help.IHelpResource;
import org.eclipse.help.internal.context.Context;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.help.AbstractHelpUI;

/**
 * The workbench's pluggable help UI (extension org.eclipse.ui.helpSupport).
 */
public class StandInHelpUI extends AbstractHelpUI {

	/** The shell showing the last context, if still open. */
	private Shell contextShell;

	@Override
	public void displayHelp() {
		report("contents");
	}

	@Override
	public void displaySearch() {
		report("search");
	}

	@Override
	public void displayDynamicHelp() {
		report("dynamic");
	}

	@Override
	public void displayContext(IContext context, int x, int y) {
		String id = context instanceof Context ? ((Context) context).getId() : null;
		report("context " + (id != null ? id : context.getText()));
		if (isContextHelpDisplayed()) {
			contextShell.dispose();
		}
		contextShell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		contextShell.setText("Help");
		contextShell.setLayout(new GridLayout(1, false));
		new Label(contextShell, SWT.WRAP).setText(context.getText() != null ? context.getText() : "");
		IHelpResource[] topics = context.getRelatedTopics();
		for (int i = 0; topics != null && i < topics.length; i++) {
			new Label(contextShell, SWT.NONE).setText(topics[i].getLabel() + " (" + topics[i].getHref() + ")");
		}
		contextShell.pack();
		contextShell.setLocation(x, y);
		contextShell.open();
	}

	@Override
	public void displayHelpResource(String href) {
		report("resource " + href);
	}

	@Override
	public boolean isContextHelpDisplayed() {
		return contextShell != null && !contextShell.isDisposed();
	}

	private static void report(String request) {
		System.out.println("HELP " + request);
		System.out.flush();
	}
}
