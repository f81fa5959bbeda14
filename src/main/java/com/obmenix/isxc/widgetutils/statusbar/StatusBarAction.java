package com.obmenix.isxc.widgetutils.statusbar;

import org.eclipse.jface.action.Action;

/**
 * An action shown as text in the window's status bar. Contributed subclasses need a public
 * no-argument constructor.
 */
public abstract class StatusBarAction extends Action {

	public StatusBarAction() {
		super();
	}

	/**
	 * @param text the initial text
	 */
	public StatusBarAction(String text) {
		super(text);
	}

	/**
	 * Brings the text up to date.
	 */
	public void refresh() {
		updateText();
	}

	/**
	 * Sets the text the action shows now.
	 */
	protected abstract void updateText();
}
