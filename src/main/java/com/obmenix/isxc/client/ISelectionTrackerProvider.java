package com.obmenix.isxc.client;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;

/**
 * Remembers the last selection per class key. As an ISelectionListener, it receives workbench
 * selection changes to update that record.
 */
public interface ISelectionTrackerProvider extends ISelectionListener {
    
    /**
     * Get the last selection made for the class passed in.
     *
     * @param selectionClassKey the Key class for the last selection
     * @return the last selection made for the passed in class
     */
    public abstract ISelection getSelectionFor(Class<?> selectionClassKey);

    /**
     * Set the selection for the class that the selection implements in the wrapper.
     *
     * @param selection the wrapped selection
     */
    public abstract void setSelection(ISelection selection);
    
    /**
     * Get the last class selected.
     *
     * @return the last selection class key
     */
    public abstract Class<?> getLastSelectedClass();

}
