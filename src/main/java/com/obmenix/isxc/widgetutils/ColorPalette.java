package com.obmenix.isxc.widgetutils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The client's colours by name, created once on the default display and disposed with it.
 * Callers must not dispose them.
 */
public final class ColorPalette {

	private static ColorPalette instance;

	private final Map<String, Color> colors = new HashMap<String, Color>();

	private ColorPalette(Display display) {
		add(display, "SCHNEIDER_LIGHTEST_GRAY", 242, 242, 242);
		add(display, "SCHNEIDER_LIGHTER_GRAY", 217, 217, 217);
		add(display, "SCHNEIDER_GRAY", 128, 128, 128);
		add(display, "SCHNEIDER_DARK_GREY", 64, 64, 64);
		add(display, "SCHNEIDER_BLACK", 0, 0, 0);
		add(display, "SCHNEIDER_WHITE", 255, 255, 255);
		add(display, "SCHNEIDER_MID_RED", 200, 40, 40);
		add(display, "SCHNEIDER_MID_GREEN", 60, 170, 60);
		add(display, "SCHNEIDER_MID_BLUE", 40, 100, 200);
		display.disposeExec(new Runnable() {
			public void run() {
				for (Color color : colors.values()) {
					color.dispose();
				}
				synchronized (ColorPalette.class) {
					instance = null;
				}
			}
		});
	}

	private void add(Display display, String key, int red, int green, int blue) {
		colors.put(key, new Color(display, red, green, blue));
	}

	public static synchronized ColorPalette getInstance() {
		if (instance == null) {
			instance = new ColorPalette(Display.getDefault());
		}
		return instance;
	}

	/**
	 * @return the colour of that name, or null for an unknown name
	 */
	public Color getColor(String key) {
		return colors.get(key);
	}
}
