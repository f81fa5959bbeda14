package com.obmenix.isxc.client.internal.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Gives the client's borderless dialogs their rounded outline.
 */
class DialogUtils {

	/**
	 * Clips the shell to a box with rounded corners of the given radius, each time it is resized.
	 */
	static void addRoundedCorners(final Shell shell, final int radius) {
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				Point size = shell.getSize();
				Region old = shell.getRegion();
				shell.setRegion(regionRoundedBox(new Rectangle(0, 0, size.x, size.y), radius, radius));
				if (old != null) {
					old.dispose();
				}
			}
		});
	}

	/**
	 * @param bounds - The box
	 * @param radius - The corner radius
	 * @param steps - The number of points that draw each corner
	 * @return The region of the box with rounded corners
	 */
	static Region regionRoundedBox(Rectangle bounds, int radius, int steps) {
		int[] points = new int[4 * (steps + 1) * 2];
		// corner centres, clockwise from the top left
		int[][] centres = {
			{bounds.x + radius, bounds.y + radius},
			{bounds.x + bounds.width - radius, bounds.y + radius},
			{bounds.x + bounds.width - radius, bounds.y + bounds.height - radius},
			{bounds.x + radius, bounds.y + bounds.height - radius}};
		int i = 0;
		for (int corner = 0; corner < 4; corner++) {
			for (int step = 0; step <= steps; step++) {
				double angle = Math.PI * (1 + corner / 2.0 + step / (2.0 * steps));
				points[i++] = centres[corner][0] + (int) Math.round(radius * Math.cos(angle));
				points[i++] = centres[corner][1] + (int) Math.round(radius * Math.sin(angle));
			}
		}
		Region region = new Region();
		region.add(points);
		return region;
	}
}
