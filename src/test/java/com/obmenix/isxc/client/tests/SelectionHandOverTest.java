/*
 * Switches the active page between two perspectives on the UI thread through UI.sync, clicks a
 * word in the first visible SWT list and reads the first element the central view's selection
 * provider reports. The tracker service's tracking for the central perspective is switched off
 * halfway through. The finally block turns it back on and returns to the monitoring perspective,
 * so the workbench ends as this test found it.
 */
package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.obmenix.isxc.client.services.ISelectionTrackerService;

/** The example's selection trackers hand the last selection to the perspective switched to. */
public class SelectionHandOverTest {
	private static final String MONITORING = "com.obmenix.isxc.monitoring.monitoringperspective";
	private static final String CENTRAL = "com.obmenix.isxc.client.centralperspective";
	private static final String CENTRAL_VIEW = "com.obmenix.isxc.client.example.centralview";

	@Test
	public void selectionFollowsToTheNextPerspectiveUnlessTrackingIsOff() {
		ISelectionTrackerService tracker = (ISelectionTrackerService) PlatformUI.getWorkbench().getService(
				ISelectionTrackerService.class);
		try {
			show(MONITORING);
			select("second");
			show(CENTRAL);
			assertEquals("handed over", "second", centralSelection());

			// With tracking off, the "third" click should not reach the central view, so its
			// selection stays at "second".
			tracker.toggleTracking(CENTRAL, false);
			show(MONITORING);
			select("third");
			show(CENTRAL);
			assertEquals("not handed over while tracking is off", "second", centralSelection());
		} finally {
			tracker.toggleTracking(CENTRAL, true);
			show(MONITORING);
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static void show(final String perspectiveId) {
		UI.sync(new Callable<Object>() {
			public Object call() {
				page().setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId));
				return null;
			}
		});
	}

	/** Clicks the word in the example list showing in the current perspective. */
	private static void select(final String word) {
		boolean clicked = UI.sync(new Callable<Boolean>() {
			public Boolean call() {
				List list = visibleList(page().getWorkbenchWindow().getShell());
				if (list == null) {
					return false;
				}
				// Setting the selection from code sends no Selection event in SWT, so the
				// listeners are notified by hand on the next line, as a real click would do.
				list.setSelection(Arrays.asList(list.getItems()).indexOf(word));
				list.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		});
		assertTrue("an example list shows", clicked);
	}

	/**
	 * Depth-first search that returns the first visible List it meets. A hidden composite is not
	 * searched, so lists in views of the other perspective are skipped.
	 */
	private static List visibleList(Control control) {
		if (control instanceof List && control.isVisible()) {
			return (List) control;
		}
		if (control instanceof Composite && control.isVisible()) {
			for (Control child : ((Composite) control).getChildren()) {
				List list = visibleList(child);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private static Object centralSelection() {
		return UI.sync(new Callable<Object>() {
			public Object call() {
				IStructuredSelection selection = (IStructuredSelection) page().findView(CENTRAL_VIEW).getSite()
						.getSelectionProvider().getSelection();
				// Returns the first selected element, or null when the view's selection is empty.
				return selection.getFirstElement();
			}
		});
	}
}
