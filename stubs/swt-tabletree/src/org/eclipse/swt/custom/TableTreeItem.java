/*
 * Stand-in for SWT's TableTreeItem (see TableTree). Nothing creates one.
 */
package org.eclipse.swt.custom;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Item;

public class TableTreeItem extends Item {
	public TableTreeItem(TableTree parent, int style) {
		super(parent, style);
	}

	public void setBackground(Color color) {
	}

	public void setForeground(Color color) {
	}

	public void setFont(Font font) {
	}
}
