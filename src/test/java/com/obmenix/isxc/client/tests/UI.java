package com.obmenix.isxc.client.tests;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** UI helpers for tests that run off the UI thread. */
public final class UI {
	private UI() {
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the call on the UI thread and returns its result. */
	public static <T> T sync(final Callable<T> call) {
		final Object[] result = new Object[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					result[0] = e;
				}
			}
		});
		if (result[0] instanceof Exception) {
			throw new IllegalStateException((Exception) result[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Starts work on the UI thread that may open modal dialogs, without waiting for it. */
	public static void async(Runnable work) {
		Display.getDefault().asyncExec(work);
	}

	/**
	 * Waits up to 20 seconds for a visible shell whose texts hold the given text, presses its button
	 * with the given label (or closes the shell when the label is null) and returns its texts.
	 */
	public static String answer(final String text, final String buttonLabel) {
		for (int i = 0; i < 100; i++) {
			String found = sync(new Callable<String>() {
				public String call() {
					for (Shell shell : Display.getDefault().getShells()) {
						String texts = Harness.texts(shell);
						if (shell.isVisible() && texts.contains(text)) {
							if (buttonLabel == null) {
								shell.close();
							} else {
								press(shell, buttonLabel);
							}
							return texts;
						}
					}
					return null;
				}
			});
			if (found != null) {
				return found;
			}
			sleep(200);
		}
		throw new AssertionError("no dialog showing: " + text);
	}

	/** Presses the first button under the control whose text is the label; must run on the UI thread. */
	public static boolean press(Control control, String label) {
		if (control instanceof Button && label.equals(((Button) control).getText())) {
			Button button = (Button) control;
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
			return true;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				if (press(child, label)) {
					return true;
				}
			}
		}
		return false;
	}
}
