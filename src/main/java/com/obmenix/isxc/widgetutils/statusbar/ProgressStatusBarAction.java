package com.obmenix.isxc.widgetutils.statusbar;

import org.eclipse.swt.widgets.Display;

/**
 * A status bar action shown while some work goes on: start() adds it to the status bar and
 * refreshes its text twice a second until stop() takes it out. Both run on the UI thread.
 */
public abstract class ProgressStatusBarAction extends StatusBarAction {

	private static final int REFRESH_MILLIS = 500;

	private boolean started;

	private final Runnable refresher = new Runnable() {
		public void run() {
			if (started) {
				updateText();
				update();
				Display.getCurrent().timerExec(REFRESH_MILLIS, this);
			}
		}
	};

	/**
	 * @param text the initial text
	 * @param toolTipText the initial tool tip
	 */
	public ProgressStatusBarAction(String text, String toolTipText) {
		super(text);
		setToolTipText(toolTipText);
	}

	/**
	 * Shows the action in the status bar; does nothing when it is already shown.
	 */
	public void start() {
		if (!started) {
			started = true;
			addAction();
			refresher.run();
		}
	}

	/**
	 * Takes the action out of the status bar.
	 */
	public void stop() {
		if (started) {
			started = false;
			Display.getCurrent().timerExec(-1, refresher);
			removeAction();
		}
	}

	/**
	 * Adds the action to the status bar.
	 */
	public abstract void addAction();

	/**
	 * Takes the action out of the status bar.
	 */
	public abstract void removeAction();

	/**
	 * Shows the current text in the status bar.
	 */
	public abstract void update();
}
