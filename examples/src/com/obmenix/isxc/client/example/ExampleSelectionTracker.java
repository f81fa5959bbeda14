/*
 * Keeps the latest non-empty structured selection for each class of first element, fed by both
 * workbench selection events and setSelection. setSelection also pushes a handed-over selection
 * into every open ExampleView on the active page. getSelectionFor and getLastSelectedClass read
 * that shared map and class.
 */
package com.obmenix.isxc.client.example;

import com.obmenix.isxc.client.ISelectionTrackerProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Remembers the last selection of each element class in the example view of its perspective, and
 * shows a selection handed over from another perspective in that view.
 */
public class ExampleSelectionTracker implements ISelectionTrackerProvider {

	private final Map<Class<?>, ISelection> selections = new HashMap<Class<?>, ISelection>();
	private Class<?> lastSelectedClass;

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		remember(selection);
	}

	public ISelection getSelectionFor(Class<?> selectionClassKey) {
		return selections.get(selectionClassKey);
	}

	public void setSelection(ISelection selection) {
		if (selection == null) {
			return;
		}
		remember(selection);
		// Views that are not yet created are skipped: getView(false) does not restore them and
		// returns null, which fails the instanceof test.
		for (IViewReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()) {
			IViewPart view = reference.getView(false);
			if (view instanceof ExampleView) {
				((ExampleView) view).setSelection(selection);
			}
		}
	}

	public Class<?> getLastSelectedClass() {
		return lastSelectedClass;
	}

	private void remember(ISelection selection) {
		// Empty or non-structured selections are ignored, so clearing a view keeps the last
		// selection. For example, selecting "second" stores it under String.class and makes
		// String.class the last selected class.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			lastSelectedClass = ((IStructuredSelection) selection).getFirstElement().getClass();
			selections.put(lastSelectedClass, selection);
		}
	}
}
