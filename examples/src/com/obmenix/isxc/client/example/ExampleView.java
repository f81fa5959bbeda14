package com.obmenix.isxc.client.example;

import java.util.Arrays;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.part.ViewPart;

/**
 * A list of words whose selection the workbench sees. A plain SWT list: the JFace viewers of this
 * Eclipse version need an SWT class that the SWT in use no longer has.
 */
public class ExampleView extends ViewPart implements ISelectionProvider {

	private static final String[] ITEMS = { "first", "second", "third" };

	private final ListenerList listeners = new ListenerList();
	private List list;

	public void createPartControl(Composite parent) {
		list = new List(parent, SWT.SINGLE);
		list.setItems(ITEMS);
		list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fireSelectionChanged();
			}
		});
		getSite().setSelectionProvider(this);
	}

	public void setFocus() {
		list.setFocus();
	}

	public ISelection getSelection() {
		int index = list.getSelectionIndex();
		return index < 0 ? StructuredSelection.EMPTY : new StructuredSelection(ITEMS[index]);
	}

	/**
	 * Selects the first element of the selection when it is one of the list's words.
	 */
	public void setSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			int index = Arrays.asList(ITEMS).indexOf(((IStructuredSelection) selection).getFirstElement());
			if (index >= 0) {
				list.select(index);
				fireSelectionChanged();
			}
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	private void fireSelectionChanged() {
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (Object listener : listeners.getListeners()) {
			((ISelectionChangedListener) listener).selectionChanged(event);
		}
	}
}
