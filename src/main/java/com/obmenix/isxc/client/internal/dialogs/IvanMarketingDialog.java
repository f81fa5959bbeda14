/*
 * Startup prompt that shows a localized image and offers three choices. createDialogArea picks a
 * bundled PNG from the default locale and keeps the created Image in ivanImage, which the close()
 * override disposes. The yes button queues the configIvan command and closes, the learn-more
 * button runs the whatIsIvan command and leaves the dialog open, and the no button just closes.
 * Exceptions from either command are caught and ignored.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;

import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class IvanMarketingDialog extends Dialog {
	/**
	 * Owned by this dialog: created in createDialogArea and disposed in close().
	 */
	private Image ivanImage = null;

	public IvanMarketingDialog(Shell parentShell) {
		super(parentShell);
		// Set before the shell is made, which is when the style counts.
		setShellStyle(SWT.NO_TRIM | SWT.APPLICATION_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ivanMarketingDialogTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		ImageDescriptor localizedImageDescriptor = null;
		Composite content = new Composite(parent, SWT.FILL);
		content.setLayout(new GridLayout(1, true));
		// Selection uses the language code, compared case-insensitively. Portuguese matches only
		// with country BR, so pt_PT, any unlisted language and an empty code all fall through to
		// the English image.
		String language = Locale.getDefault().getLanguage();
		if (language != null) {
			if (language.equalsIgnoreCase("en")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/en/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("es")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/es/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("de")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/de/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("fr")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/fr/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("it")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/it/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("ja")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/ja/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("ko")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/ko/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("pt")
					&& "BR".equalsIgnoreCase(Locale.getDefault().getCountry())){ //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/pt_BR/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("ru")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/ru/ivanStartupImage.png"); //$NON-NLS-1$
			} else if (language.equalsIgnoreCase("zh")) { //$NON-NLS-1$
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/zh/ivanStartupImage.png"); //$NON-NLS-1$
			} else {
				localizedImageDescriptor = AbstractUIPlugin
						.imageDescriptorFromPlugin(
								"com.obmenix.isxc.client", "resources/images/nl/en/ivanStartupImage.png"); //$NON-NLS-1$
			}
		}

		// createImage allocates an OS resource that close() releases; the Label only displays the
		// image and does not dispose it.
		ivanImage = localizedImageDescriptor.createImage();
		Label image = new Label(content, SWT.NONE);
		image.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, true));
		image.setImage(ivanImage);

		return content;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button yesButton = createButton(parent, IDialogConstants.YES_ID,
				Messages.ivanYesButtonLabel, true);
		yesButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The command is queued with asyncExec and close() runs right away, so the
				// configuration command starts only after this dialog has closed and the current
				// event has returned.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						try {
							IHandlerService handlerService = (IHandlerService) PlatformUI
									.getWorkbench()
									.getService(IHandlerService.class);
							// Any exception thrown by executeCommand is swallowed here, so a
							// failed command leaves no message.
							handlerService.executeCommand("com.obmenix.isxc.ivan.ui.configIvan", null); //$NON-NLS-N$
						} catch (Exception ex) {

						}
					}
				});
				close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// HELP_ID is not acted on by Dialog.buttonPressed, so this button only runs the whatIsIvan
		// command synchronously and the dialog stays open.
		Button maybeButton = createButton(parent, IDialogConstants.HELP_ID,
				Messages.ivanLearnMoreButtonLabel, false);
		maybeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					IHandlerService handlerService = (IHandlerService) PlatformUI
							.getWorkbench()
							.getService(IHandlerService.class);
					handlerService.executeCommand("com.obmenix.isxc.ivan.ui.whatIsIvan", null); //$NON-NLS-N$
				} catch (Exception ex) {

				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// Neither this button nor the yes button sets a return code, so a caller cannot tell the
		// two choices apart from open()'s result.
		Button noButton = createButton(parent, IDialogConstants.NO_ID,
				Messages.ivanNoButtonLabel, false);

		noButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

	}

	/**
	 * Disposes the image before the shell goes away; the yes and no handlers both end the dialog
	 * through this override.
	 */
	@Override
	public boolean close() {
		ivanImage.dispose();
		return super.close();
	}
}
