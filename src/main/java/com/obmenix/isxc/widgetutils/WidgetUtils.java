package com.obmenix.isxc.widgetutils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Small helpers for building the client's widgets.
 */
public final class WidgetUtils {

	private WidgetUtils() {
	}

	/**
	 * @param alpha from 0 (invisible) to 255 (opaque)
	 * @return a new image, to be disposed by the caller: the source drawn with that alpha
	 */
	public static Image getTransparentImage(Image source, int alpha) {
		ImageData data = source.getImageData();
		data.alpha = alpha;
		return new Image(source.getDevice(), data);
	}

	/**
	 * Draws a frame around the control that has the keyboard focus, in the composite and in every
	 * composite inside it, so that moving through the controls with Tab can be followed.
	 */
	public static void addTabHighlighting(final Composite composite) {
		composite.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				for (Control child : composite.getChildren()) {
					if (child.isFocusControl()) {
						Rectangle bounds = child.getBounds();
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
						e.gc.drawRectangle(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3);
					}
				}
			}
		});
		FocusListener redraw = new FocusListener() {
			public void focusGained(FocusEvent e) {
				composite.redraw();
			}

			public void focusLost(FocusEvent e) {
				if (!composite.isDisposed()) {
					composite.redraw();
				}
			}
		};
		for (Control child : composite.getChildren()) {
			child.addFocusListener(redraw);
			if (child instanceof Composite) {
				addTabHighlighting((Composite) child);
			}
		}
	}

	/**
	 * Makes the cell wide enough for that many digits in the default font.
	 */
	public static void setGridDataBoundsForNumbers(GridData data, int digits) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			text.append('0');
		}
		GC gc = new GC(Display.getDefault());
		try {
			data.widthHint = gc.textExtent(text.toString()).x;
		} finally {
			gc.dispose();
		}
		data.minimumWidth = data.widthHint;
	}
}
