/*
 * Inspects the first workbench window on the UI thread: its title, the tool items on its
 * perspective bar and status area, the What's New button and the entries of the Help menu. Widgets
 * are found by walking the control tree and collecting ToolBar items. Presses are simulated by
 * setting the selection and sending SWT.Selection. The tests change shared state: the active
 * perspective, preference defaults, the logged-in user with its HTTP credentials, and the What's
 * New preference and button. Each of these is put back in a finally block, so later tests see the
 * start-up window.
 */
package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.netbotz.net.url.Http;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.WhatsNewButton;
import com.obmenix.isxc.client.internal.StatusContributionService;
import com.obmenix.isxc.client.perspectives.PerspectiveViewer;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IPermissionsService;
import com.obmenix.isxc.permissions.model.PermissionsService;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.util.Host;
import com.obmenix.varlib.model.usergroup.IUser;
import com.obmenix.varlib.model.usergroup.User;

/** The window's title, perspective bar, What's New button, status contributions and Help menu. */
public class WindowTest {
	/**
	 * Perspective ids. Expected texts come from the registry's labels, so no label text is
	 * hard-coded.
	 */
	private static final String MONITORING = "com.obmenix.isxc.monitoring.monitoringperspective";
	private static final String CENTRAL = "com.obmenix.isxc.client.centralperspective";
	/**
	 * Preference whose default lists the perspectives to put first on the bar.
	 */
	private static final String EXTRAS = "PERSPECTIVE_BAR_EXTRAS";

	@Test
	public void titlePerspectiveBarSwitchingAndStatusContribution() {
		UI.sync(new Callable<Object>() {
			public Object call() {
				IWorkbenchWindow window = window();
				Shell shell = window.getShell();
				// The server names itself localhost (stand-in settings); the login used 127.0.0.1.
				assertEquals(Messages.applicationTitle + " 1.0.0 - localhost", shell.getText());
				assertTrue("the example's status item for a user who may view devices",
						texts(items(shell)).contains(ServerConnectionData.getInstance().getUser().getUsername()));

				ToolItem monitoring = item(shell, label(MONITORING));
				ToolItem central = item(shell, label(CENTRAL));
				// Monitoring comes before central, and both sit on the same toolbar.
				assertEquals(Arrays.asList(label(MONITORING), label(CENTRAL)), texts(monitoring.getParent().getItems()));
				try {
					// Each press should switch the page's perspective and clear the other button's
					// selection.
					press(central);
					assertEquals(CENTRAL, window.getActivePage().getPerspective().getId());
					assertTrue(central.getSelection());
					assertFalse(monitoring.getSelection());
					press(monitoring);
					assertEquals(MONITORING, window.getActivePage().getPerspective().getId());
					assertTrue(monitoring.getSelection());
					assertFalse(central.getSelection());
				} finally {
					// Restores monitoring even if an assertion failed, since the other tests
					// expect it.
					window.getActivePage().setPerspective(
							PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(MONITORING));
				}
				return null;
			}
		});
	}

	@Test
	public void barOrderAndPermissionChecks() throws Exception {
		final IPreferenceStore store = PlatformUI.getPreferenceStore();
		// The original default is saved so every exit path can restore it.
		final String extras = store.getDefaultString(EXTRAS);
		ServerConnectionData session = ServerConnectionData.getInstance();
		IUser admin = session.getUser();
		Host host = session.getHost();
		PermissionsService permissions = (PermissionsService) PlatformUI.getWorkbench().getService(IPermissionsService.class);
		try {
			// Listed perspectives first, in the list's order, then the others.
			store.setDefault(EXTRAS, CENTRAL);
			assertEquals(Arrays.asList(label(CENTRAL), label(MONITORING)), newBar());
			// Restored at once so the operator's bar below uses the original order.
			store.setDefault(EXTRAS, extras);

			// A user who may not view devices: no central perspective and no example status item.
			User operator = null;
			// Scans every user and keeps the last one named "operator". If none is found, the
			// assertion below fails.
			for (User user : ((IUserAndUserGroupsService) PlatformUI.getWorkbench().getService(
					IUserAndUserGroupsService.class)).getUsers()) {
				if (user.getUsername().equals("operator")) {
					operator = user;
				}
			}
			assertNotNull(operator);
			session.setUser(operator);
			// Credentials are switched before reloading so that permissions are fetched as the
			// operator.
			Http.addAuthentication(host.getHostString(), host.getPort(), null, "operator", "operatorpass");
			permissions.load();
			assertEquals(Arrays.asList(label(MONITORING)), newBar());
			assertEquals(Arrays.asList(), UI.sync(new Callable<List<String>>() {
				public List<String> call() {
					// A fresh service builds its toolbar on a throwaway shell. unloadModel and
					// dispose run in finally even if createToolbar throws.
					StatusContributionService status = new StatusContributionService();
					status.loadModel();
					Shell shell = new Shell();
					try {
						return texts(status.createToolbar(shell).getItems());
					} finally {
						status.unloadModel();
						shell.dispose();
					}
				}
			}));
		} finally {
			store.setDefault(EXTRAS, extras);
			session.setUser(admin);
			Http.addAuthentication(host.getHostString(), host.getPort(), null, System.getProperty("isxc.username"),
					System.getProperty("isxc.password"));
			// Reloaded with the original login so later tests get the admin's permissions back.
			permissions.load();
		}
	}

	@Test
	public void whatsNewButtonRunsItsCommandAndHidesItselfForThisVersion() {
		final IPreferenceStore store = PlatformUI.getPreferenceStore();
		// The key carries the version (1.0.0), so hiding applies to that version only.
		assertEquals("hideWhatsNew1.0.0", WhatsNewButton.PREFERENCE_HIDE_WHATSNEW);
		// Assumes the button is not hidden when the test starts, or the item lookup below would
		// find nothing.
		assertFalse(store.getBoolean(WhatsNewButton.PREFERENCE_HIDE_WHATSNEW));
		final Composite[] topBar = new Composite[1];
		try {
			UI.sync(new Callable<Object>() {
				public Object call() {
					ToolItem button = item(window().getShell(), Messages.whatsnew);
					assertEquals("What's new in version 1.0.0", button.getToolTipText());
					// Climbs from the item to its ToolBar and then two composites up. That
					// composite is where the button is rebuilt in finally.
					topBar[0] = button.getParent().getParent().getParent();
					press(button);
					assertTrue(button.isDisposed());
					assertTrue(store.getBoolean(WhatsNewButton.PREFERENCE_HIDE_WHATSNEW));
					return null;
				}
			});
			// The command shows the What's New help context.
			UI.answer("What is new in this version of the client.", null);
		} finally {
			// Clears the hide flag so the button shows again.
			store.setToDefault(WhatsNewButton.PREFERENCE_HIDE_WHATSNEW);
			UI.sync(new Callable<Object>() {
				public Object call() {
					// Rebuilds the button only if it is gone. layout(true, true) lays out the
					// parent and all its descendants so the new item appears.
					if (topBar[0] != null && item(window().getShell(), Messages.whatsnew) == null) {
						new WhatsNewButton().createControl(topBar[0]);
						topBar[0].getParent().layout(true, true);
					}
					return null;
				}
			});
		}
	}

	@Test
	public void helpMenuHoldsHelpAndTheClientsEntries() {
		List<String> entries = UI.sync(new Callable<List<String>>() {
			public List<String> call() {
				Menu help = null;
				for (MenuItem item : window().getShell().getMenuBar().getItems()) {
					if (item.getText().equals(Messages.helpMenuLabel)) {
						help = item.getMenu();
					}
				}
				assertNotNull(help);
				// Show makes the menu add its contributed items. The Hide sent later lets it undo
				// that.
				help.notifyListeners(SWT.Show, new Event());
				List<String> texts = new ArrayList<String>();
				for (MenuItem item : help.getItems()) {
					// Disabled items and separators are left out of the expected list.
					if (item.isEnabled() && (item.getStyle() & SWT.SEPARATOR) == 0) {
						// Drops mnemonic ampersands and any accelerator after a tab, so
						// "&Search\tCtrl+H" becomes "Search".
						texts.add(item.getText().replace("&", "").replaceAll("\t.*", ""));
					}
				}
				help.notifyListeners(SWT.Hide, new Event());
				return texts;
			}
		});
		assertEquals(Arrays.asList("Help Contents", "Search", "Dynamic Help", "What's New", "Support", "About"), entries);
	}

	private static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
	}

	private static String label(String perspectiveId) {
		return PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId).getLabel();
	}

	/** @return the button labels of a new perspective bar, made as the window makes its own */
	private static List<String> newBar() throws Exception {
		// The constructor is not public, so it is opened with setAccessible.
		final Constructor<PerspectiveViewer> make = PerspectiveViewer.class.getDeclaredConstructor();
		make.setAccessible(true);
		return UI.sync(new Callable<List<String>>() {
			public List<String> call() throws Exception {
				Shell shell = new Shell();
				try {
					make.newInstance().createControl(shell);
					return texts(items(shell));
				} finally {
					shell.dispose();
				}
			}
		});
	}

	private static void press(ToolItem item) {
		// notifyListeners does not change the selection, so the selection is set first, as a real
		// click would.
		item.setSelection(true);
		item.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Returns the first item with exactly this text, or null if there is none.
	 */
	private static ToolItem item(Control control, String text) {
		for (ToolItem item : items(control)) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Items of a ToolBar are taken without searching its children. Other composites are searched
	 * child by child, depth-first.
	 */
	private static List<ToolItem> items(Control control) {
		List<ToolItem> items = new ArrayList<ToolItem>();
		if (control instanceof ToolBar) {
			items.addAll(Arrays.asList(((ToolBar) control).getItems()));
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				items.addAll(items(child));
			}
		}
		return items;
	}

	private static List<String> texts(List<ToolItem> items) {
		return texts(items.toArray(new ToolItem[0]));
	}

	private static List<String> texts(ToolItem[] items) {
		List<String> texts = new ArrayList<String>();
		for (ToolItem item : items) {
			texts.add(item.getText());
		}
		return texts;
	}
}
