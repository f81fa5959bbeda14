/*
 * Stand-in for SWT's TableTree, which SWT 3.116 no longer has but JFace 3.5's viewers still name
 * (OpenStrategy, ColorCellEditor). Nothing creates one.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class TableTree extends Composite {
	public TableTree(Composite parent, int style) {
		super(parent, style);
	}

	public TableTreeItem getItem(Point point) {
		return null;
	}

	public void setSelection(TableTreeItem[] items) {
	}

	public int getItemHeight() {
		return 0;
	}
}
