/*
 * Shows a borderless, rounded splash window with images, version text and a progress bar while a
 * long task runs. run opens the window without blocking, then hands the runnable to ModalContext
 * on a separate thread along with the private progressMonitor. That monitor's calls update
 * tasklabel and progressIndicator. A finally block closes the window whether the task succeeds or
 * fails. The constructor creates every image and font up front, and close disposes them before the
 * shell goes. Because the shell has no title bar, addDragonListeners lets the user move it by
 * dragging any composite, canvas or label in it.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.Version;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.widgetutils.ColorPalette;
import com.obmenix.isxc.widgetutils.WidgetUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** An awesome progress dialog that blocks input but doesn't look like all the other dialogs
 *
 */
public class AwesomeProgressDialog extends Dialog {

	private static final String DO_NOT_CHANGE_FONT = "DO_NOT_CHANGE_FONT";

	/**
	 * Used for the initial shell size and for the rounded clipping region in createDialogArea.
	 */
	private static final int DIALOG_HEIGHT = 473;
	private static final int DIALOG_WIDTH = 695;

	/** Gradient background of the bottom bar. */
	private final ImageDescriptor gradientImageDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/bottomGradient.png");
	/**
	 * Each Image field is created in the constructor from the descriptor above it and disposed in
	 * close.
	 */
	private final Image gradientImage;

	/** The little icon in the top-left corner. */
	private final ImageDescriptor splashImageDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/dce255.png");
	private final Image appIconSplash;

	/** The title image next to the icon. */
	private final ImageDescriptor titleDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/dce_36pt_magenta.png");
	private final Image titleImage;

	/** Small schneider electric logo. */
	private final ImageDescriptor schneiderSplashDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/SElogo_login_34white.png");
	private final Image schneiderSplash;

	/** EcoStruxure IT Logo */
	private final ImageDescriptor ecostruxureITImageDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/eit2_199.png");
	private final ImageDescriptor ecostruxureITImageDesc120 =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/eit2_160.png");
	/**
	 * Not final because the constructor replaces it with a DPI-specific image.
	 */
	private Image ecostruxureITImage;

	/** Background image. */
	private final ImageDescriptor electricCityDesc =  AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client", "resources/images/Electric_CitySplash.png");
	private final Image electricCity;

	/** New transparent background image to preload. */
	private final Image transparentElectricCity;

	/**
	 * Cancellation is never reported, and subTask and internalWorked are ignored; only task names
	 * and whole work units reach the widgets.
	 */
	private final IProgressMonitor progressMonitor = new IProgressMonitor() {

		// A running total across all worked calls; beginTask resets the bar's selection to 0 but
		// not this field, so after a second beginTask the next worked call sets the selection to
		// the grand total.
		private int workDone = 0;

		@Override
		public void setTaskName(final String name) {
			// A null name keeps the previous label text.
			if (null != name) {
				tasklabel.setText(name);
			}
		}

		@Override
		public void setCanceled(final boolean value) {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void internalWorked(final double work) {
		}

		@Override
		public void done() {
			progressIndicator.setMinimum(0);
			progressIndicator.setMaximum(0);
			progressIndicator.setSelection(0);
		}

		@Override
		public void beginTask(final String name, final int totalWork) {
			tasklabel.setText(name);
			progressIndicator.setMinimum(0);
			// totalWork becomes the maximum that selections are measured against: with 200, two
			// worked(50) calls give a selection of 100, drawn as half the bar.
			progressIndicator.setMaximum(totalWork);
			progressIndicator.setSelection(0);
		}

		@Override
		public void worked(final int work) {
			workDone += work;
			progressIndicator.setSelection(workDone);
		}

		@Override
		public void subTask(final String name) {
		}
	};

	private ProgressBar progressIndicator;
	private Label tasklabel;
	private Composite background;
	/**
	 * Drag state shared by every listener that addDragonListeners installs; lastX and lastY hold
	 * the press point in the coordinates of the control the drag started on.
	 */
	private boolean draggingStarted;
	private int lastX;
	private int lastY;

	/**
	 * Sizes come from the display DPI in the constructor; these are disposed in close.
	 */
	private final Font smallFont;
	private final Font largeFont;
	private final Font defaultFont;

	/** Creates a new dialog.
	 *
	 * @param parent The parent of the dialog.
	 */
	public AwesomeProgressDialog(final Shell parent) {
		super(parent);
		// NO_TRIM removes the title bar and border, so the drag listeners are the only way to move
		// the window.
		setShellStyle(SWT.NO_TRIM);
		// open() then returns at once, which lets run start the task right after showing the
		// window.
		setBlockOnOpen(false);
		appIconSplash = splashImageDesc.createImage();
		titleImage = titleDesc.createImage();
		schneiderSplash = schneiderSplashDesc.createImage();
		electricCity = electricCityDesc.createImage();
		// A see-through copy of the background image, which createContents uses as the top
		// composite's background.
		transparentElectricCity = WidgetUtils.getTransparentImage(electricCity, 100);
		ecostruxureITImage = ecostruxureITImageDesc.createImage();
		gradientImage = gradientImageDesc.createImage();

		int systemDPI = Display.getDefault().getDPI().y;
		double startsize = 8.0;
		// Made again below for this DPI, so the first one is freed.
		ecostruxureITImage.dispose();
		// At 120 DPI a smaller logo image and a starting size of 10 are chosen; every other DPI
		// uses 8 and the larger image.
		if (systemDPI == 120) {
			startsize = 10.0;
			ecostruxureITImage = ecostruxureITImageDesc120.createImage();
		} else {
			ecostruxureITImage = ecostruxureITImageDesc.createImage();
		}

		// Point size shrinks as DPI rises, with floor: 96 DPI gives 8, 120 gives floor(10 × 0.75)
		// = 7, 144 gives 4, and 192 gives 0, which the next line raises to the minimum of 4.
		int defaultFontSize  = (int) Math.floor(startsize * (2.0 - ((double) systemDPI / 96.0)));
		defaultFontSize = Math.max(defaultFontSize,4);

		// One point below the default, so at least 3.
		int smallFontSize = defaultFontSize - 1;

		// Same scaling from a base of 12: 96 DPI gives 12, 120 gives 9, 144 gives 6, and anything
		// from 160 up is raised to 5.
		int largeFontSize  = (int) Math.floor(12.0 * (2.0 - ((double) systemDPI / 96.0)));
		largeFontSize = Math.max(largeFontSize,5);

		FontData defaultFontData = new FontData("Arial", defaultFontSize, SWT.NORMAL);
		defaultFont = new Font(Display.getDefault(), new FontData[]{defaultFontData});
		FontData smallFontData = new FontData("Arial", smallFontSize, SWT.NORMAL);
		smallFont = new Font(Display.getDefault(), new FontData[]{smallFontData});
		FontData largeFontData = new FontData("Arial", largeFontSize, SWT.BOLD);
		largeFont = new Font(Display.getDefault(), new FontData[]{largeFontData});


	}

	/**
	 * Releases all images and fonts, including the DPI-specific logo, and then lets super.close
	 * dispose the shell; run calls this in its finally block.
	 */
	@Override
	public boolean close() {
		if (null != appIconSplash) {
			appIconSplash.dispose();
		}
		if (null != titleImage) {
			titleImage.dispose();
		}
		if (null != schneiderSplash) {
			schneiderSplash.dispose();
		}
		if (null != electricCity) {
			electricCity.dispose();
		}

		if (null != transparentElectricCity) {
		    transparentElectricCity.dispose();
		}

		if (null != gradientImage) {
			gradientImage.dispose();
		}

		if (null != smallFont) {
		    smallFont.dispose();
		}

		if (null != largeFont) {
            largeFont.dispose();
        }

		if (null != defaultFont) {
            defaultFont.dispose();
        }

		if (null != ecostruxureITImage) {
		    ecostruxureITImage.dispose();
		}


		return super.close();
	}

	/** @see Dialog#createContents(Composite). */
	@Override
	protected Control createContents(final Composite parent) {
		// Overridden so that no button bar is built; the window holds only the dialog area.
		final Composite composite = new Composite(parent, SWT.NONE);
		parent.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_LIGHTEST_GRAY"));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(composite);
		initializeDialogUnits(composite);

		// Must come before addDragonListeners and setDefaultFont, because both walk only children
		// that already exist; controls added later get neither dragging nor the default font.
		dialogArea = createDialogArea(composite);

		/* top composite should handle all drag / drop for this composite */
		composite.setBackgroundImage(transparentElectricCity);
		// INHERIT_FORCE makes every child draw the inherited background image instead of its own
		// background colour.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		draggingStarted = false;
		lastX = 0;
		lastY = 0;

		// Installed on this composite and, recursively, on its children, so a drag almost anywhere
		// in the window moves it.
		addDragonListeners(composite);
		setDefaultFont(composite);
		return composite;
	}

	/* Applies the default font to labels, texts, buttons and combos, recursively, unless marked with DO_NOT_CHANGE_FONT. */
	private void setDefaultFont(final Control cont) {
		// Only these four control types get the font; composites and the progress bar keep theirs.
		if (cont instanceof Label || cont instanceof Text || cont instanceof Button ||  cont instanceof Combo) {
			if (cont.getData(DO_NOT_CHANGE_FONT) == null) {
				cont.setFont(defaultFont);
			}
		}
		if (cont instanceof Composite) {
			for (final Control control : ((Composite) cont).getChildren()) {
				setDefaultFont(control);
			}
		}

	}

	private void addDragonListeners(final Control cont) {

		if (cont instanceof Canvas || cont instanceof Composite || cont instanceof Label) {
			cont.addDragDetectListener(new DragDetectListener() {

				@Override
				public void dragDetected(final DragDetectEvent e) {
					// The drag starts at the detected point; mouseMove measures every move from
					// here.
					draggingStarted = true;
					lastX = e.x;
					lastY = e.y;
				}
			});

			cont.addMouseMoveListener(new MouseMoveListener() {

				@Override
				public void mouseMove(final MouseEvent e) {
					if (draggingStarted) {
						final Point loc = getShell().getLocation();
						// If the drag began at x = 100 and the mouse is now at x = 130, deltaX is
						// -30 and the shell moves 30 pixels right. lastX stays fixed, because the
						// control moves along with the shell, so the pointer's local position
						// keeps returning near it.
						final int deltaX = lastX - e.x;
						final int deltaY = lastY - e.y;
						getShell().setLocation(loc.x - deltaX, loc.y - deltaY);
					}
				}
			});

			cont.addMouseListener(new MouseListener(){

				@Override
				public void mouseUp(final MouseEvent e) {
					// Releasing the button ends the drag, so later moves leave the shell in place.
					if (draggingStarted) {
						draggingStarted = false;
					}
				}

				@Override
				public void mouseDown(final MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(final MouseEvent e) {
				}

			});
		}

		// Recursion reaches nested labels and composites created by createDialogArea.
		if (cont instanceof Composite) {
			for (final Control control : ((Composite) cont).getChildren()) {
				addDragonListeners(control);
			}
		}
	}

	protected Control createDialogArea(final Composite parent) {
		// The clipping region is inset 7 pixels on each side: 681 by 459 for the 695 by 473
		// dialog.
		final Rectangle r = new Rectangle(7,7,DIALOG_WIDTH - 14, DIALOG_HEIGHT - 14);
		parent.setRegion(DialogUtils.regionRoundedBox(r, 6, 30));

		GridLayout layout;

		// Holds three stacked rows: icon, title and version; task label and progress bar; and the
		// bottom bar.
		background = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		background.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		background.setLayoutData(data);

		final Composite center = new Composite(background, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		center.setLayout(layout);
		data = new GridData(SWT.LEFT, SWT.TOP, true, true);
		center.setLayoutData(data);

		final Label image = new Label(center, SWT.SHADOW_OUT);
		image.setImage(appIconSplash);
		data = new GridData(SWT.LEFT, SWT.TOP, true, true);
		data.horizontalIndent = 42;
		data.verticalIndent = 17;
		image.setLayoutData(data);

		final Composite nameAndVersion = new Composite(center, SWT.SHADOW_OUT);
		layout = new GridLayout(1, false);
		data = new GridData(SWT.LEFT, SWT.TOP, true, true);
		nameAndVersion.setLayout(layout);
		nameAndVersion.setLayoutData(data);

		final Label title = new Label(nameAndVersion, SWT.SHADOW_OUT);
		title.setImage(titleImage);
		data = new GridData(SWT.LEFT, SWT.TOP, true, false);
		data.verticalIndent = 110;
		title.setLayoutData(data);

		final Label version = new Label(nameAndVersion, SWT.NONE);
		version.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_MID_RED"));
		version.setText(Messages.version + " " + Version.getCurrentAppVersion().toString());
		version.setFont(largeFont);
		// Keeps largeFont when setDefaultFont later walks the tree.
		version.setData(DO_NOT_CHANGE_FONT, true);
		data = new GridData(SWT.RIGHT, SWT.TOP, true, false);
		data.horizontalIndent = 0;
		version.setLayoutData(data);

		final Composite taskBarComp = new Composite(background, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		taskBarComp.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		taskBarComp.setLayoutData(data);

		tasklabel = new Label(taskBarComp, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		data.horizontalIndent = 33;
		tasklabel.setLayoutData(data);
		tasklabel.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_BLACK"));

		progressIndicator = new ProgressBar(taskBarComp, SWT.SMOOTH);
		data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		data.heightHint = 12;
		progressIndicator.setLayoutData(data);
		// Needs progressIndicator to exist, so it follows the line that creates the bar.
		addProgressPaintListener();

		final Composite bottom = new Composite(background, SWT.NONE);
		bottom.setBackgroundImage(gradientImage);
		bottom.setBackgroundMode(SWT.INHERIT_FORCE);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A fixed 63-pixel bottom bar whose gradient image shows through to the labels in it.
		data.heightHint = 63;
		bottom.setLayoutData(data);
		layout = new GridLayout(3, false);
		layout.marginWidth = 33;
		layout.verticalSpacing = 30;
		bottom.setLayout(layout);


		final Composite copyrightComp = new Composite(bottom, SWT.NONE);
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		copyrightComp.setLayoutData(data);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		copyrightComp.setLayout(layout);

		final Label copyright = new Label(copyrightComp, SWT.WRAP);
		data = new GridData(SWT.LEFT, SWT.FILL, true, true);

		final int imagewidth = ecostruxureITImage.getBounds().width;
		final int remainingspace = 620 - imagewidth;
		data.widthHint = remainingspace;
		copyright.setLayoutData(data);
		copyright.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		copyright.setText(Messages.schneiderCopyrightLine1);

		final Label copyright2 = new Label(copyrightComp, SWT.WRAP);
		copyright2.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		copyright2.setText(Messages.schneiderCopyrightLine2);
		copyright2.setFont(smallFont);
		// Keeps smallFont when setDefaultFont later walks the tree.
		copyright2.setData(DO_NOT_CHANGE_FONT, true);

		final Label ecostruxureIT = new Label(bottom, SWT.NONE);
		ecostruxureIT.setImage(ecostruxureITImage);
		data = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		ecostruxureIT.setLayoutData(data);

		// Returns the composite it was given, which createContents stores as dialogArea.
		return parent;
	}

	private void addProgressPaintListener() {
		final PaintListener pl = new PaintListener() {
			@Override
			public void paintControl(final PaintEvent e) {
				// Draws the whole bar in light gray, then a left part in green sized by selection
				// / max: with a width of 400, max 200 and selection 50, 100 pixels are green.
				final ProgressBar progressBar = (ProgressBar)e.widget;
				final Rectangle totalRect = progressBar.getBounds();
				// getBounds gives a position in the parent's coordinates, while painting uses the
				// bar's own, so y is reset to the top.
				totalRect.y = 0;
				final int max = progressBar.getMaximum();
				final int position = progressBar.getSelection();
				final double percentage = (double)position / (double)max;
				final double progressWidth = totalRect.width * percentage;
				final Rectangle progressRect = new Rectangle(totalRect.x, totalRect.y, (int) progressWidth, totalRect.height);

				final GC gc = e.gc;

				final ColorPalette cp = ColorPalette.getInstance();

				gc.setBackground(cp.getColor("SCHNEIDER_LIGHTEST_GRAY"));
				gc.fillRectangle(totalRect);

				gc.setBackground(cp.getColor("SCHNEIDER_MID_GREEN"));
				gc.fillRectangle(progressRect);
			}
		};
		progressIndicator.addPaintListener(pl);
	}

	@Override
	protected void configureShell(final Shell newShell) {
		// Corners are rounded before the base class configures the shell.
		DialogUtils.addRoundedCorners(newShell, 10);
		newShell.setText("Loading EcoStruxure IT Data Center Expert");
		super.configureShell(newShell);
	}

	@Override
	protected Point getInitialSize() {
		// Asks the shell for its size at the fixed width and height hints, rather than the size
		// its contents would prefer.
		return getShell().computeSize(DIALOG_WIDTH, DIALOG_HEIGHT, true);
	}

	/**
	 * Opens the dialog and blocks until the runnable is done, then closes the dialog. A failure of
	 * the runnable is logged and rethrown.
	 *
	 * @param fork ignored (the runnable is always forked)
	 * @param cancelable ignored (the run is never cancelable)
	 * @param runnable the code to run
	 */
	public void run(final boolean fork, final boolean cancelable, final IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		try {
			// Returns at once because blocking on open is off; the shell is visible before the
			// task starts.
			open();
			// With fork set to true the runnable runs on another thread while this thread keeps
			// running the display's event loop, and the call returns only when the runnable
			// finishes.
			ModalContext.run(runnable, true, progressMonitor, Display.getDefault());
		} catch (final InvocationTargetException | InterruptedException e) {
			Logger.getInstance().logError(null, e);
			// The exception is logged and then passed to the caller unchanged.
			throw e;
		} finally {
			// Runs on success and on failure, so images and fonts are always disposed after run.
			close();
		}

	}

}
