/*
 * Shows a text area where the user pastes a certificate or loads one from a file, then parses it
 * with SSLCertificate and adds it to the ISSLLibrary given to the constructor. The Add button
 * calls addPressed. It shows an error box and keeps the dialog open when the text fails to parse
 * or the library already holds that certificate. Otherwise it stores the certificate with saving
 * requested and closes with the OK return code. The Import button puts a file's contents into the
 * text area only after the same parse succeeds. createDialogArea must run before addPressed, which
 * reads the text field it creates.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.ssl.ISSLLibrary;
import com.obmenix.isxc.ssl.SSLCertificate;
import com.obmenix.isxc.widgetutils.WidgetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.net.ssl.SSLException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** A dialog that accepts SSL certificate data from the user for servers that cannot be directly verified.
 *
 */
public class AddCertificateDialog extends Dialog {

	/** The ID of the 'add' button. */
	private static final int ADD_BUTTON_ID = 555;

	/** The SSL Library that stores the information. */
	private final ISSLLibrary sslLibrary;

	/** The text box where the user enters (command/ctrl-v pastes) their certificate. */
	private Text certificateText;

	/** Creates a new dialog.
	 *
	 * @param parentShell The shell containing the dialog.
	 * @param sslLibrary The SSL Library where the certificate will be stored.
	 */
	public AddCertificateDialog(final Shell parentShell, final ISSLLibrary sslLibrary) {
		super(parentShell);
		// Held for addPressed, which both checks and adds certificates through it.
		this.sslLibrary = sslLibrary;
	}

	/** @see Dialog#configureShell(Shell). */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(Messages.addCertificateDialogTitle);
		// A fixed 500 by 300 size; the text area fills whatever the label and Import button leave
		// over.
		newShell.setSize(500, 300);
	}

	/** @see Dialog#createButtonsForButtonBar(Composite). */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// A custom id rather than OK_ID means the base Dialog runs no built-in action for this
		// button, so all of its work comes from the listener below; passing true makes it the
		// default button, so Enter triggers it.
		final Button addButton = createButton(parent, ADD_BUTTON_ID, Messages.addButtonLabel, true);
		final Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		addButton.addSelectionListener(new SelectionListener() {
			/** @see SelectionListener#widgetDefaultSelected(SelectionEvent). */
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			/** @see SelectionListener#widgetSelected(SelectionEvent). */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Only the selection event acts; default selection is ignored.
				addPressed();
			}

		});

		cancelButton.addSelectionListener(new SelectionListener() {
			/** @see SelectionListener#widgetDefaultSelected(SelectionEvent). */
			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			/** @see SelectionListener#widgetSelected(SelectionEvent). */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				close();
			}

		});
	}

	/** Called when the user presses the "Add" button. */
	protected void addPressed() {
		try {
			// Parsing throws SSLException for text that is not a certificate, which sends control
			// to the catch below before the library is touched.
			final SSLCertificate cert = new SSLCertificate(certificateText.getText());
			// A duplicate is reported and the dialog stays open, so the user can edit the text or
			// cancel.
			if (sslLibrary.containsCertificate(cert)) {
				final MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
				messageBox.setText(Messages.certificateAlreadyExistsTitle);
				messageBox.setMessage(Messages.certificateAlreadyExistsMessage);
				messageBox.open();
			} else {
				// True requests that the library persist the certificate, not only keep it in
				// memory.
				sslLibrary.addCertificate(cert, true /* do save it */);
				// The return code is set before close so that the caller's open() reports OK only
				// after a successful add.
				setReturnCode(Dialog.OK);
				close();
			}
		} catch (final SSLException e) {
			// Covers parse failures and any SSLException raised by the library calls; the dialog
			// stays open with the text intact.
			final MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			messageBox.setText(Messages.addCertificateErrorTitle);
			messageBox.setMessage(Messages.addCertificateError);
			messageBox.open();
		}
	}

	/** @see Dialog#createDialogArea(Composite). */
	@Override
	protected Control createDialogArea(final Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		final Composite content = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		content.setLayoutData(data);

		content.setLayout(new GridLayout(1, false));

		final Label instructionLabel = new Label(content, SWT.NONE);
		instructionLabel.setText(Messages.addCertificateLabel);
		instructionLabel.setLayoutData(new GridData());

		// Multi-line with both scroll bars, because certificate text spans many lines of fixed
		// width.
		certificateText = new Text(content, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		final GridData certData = new GridData(GridData.FILL_BOTH);
		certificateText.setLayoutData(certData);

		final Button importButton = new Button(content, SWT.PUSH);
		importButton.setText(Messages.importButtonLabel);
		importButton.setLayoutData(new GridData());
		importButton.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) {
			}

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final FileDialog dialog = new FileDialog(getParentShell(), SWT.APPLICATION_MODAL);
				final String path = dialog.open();
				// A null path means the user cancelled the file chooser, so nothing changes.
				if (null != path) {
					try {
						final StringBuilder buf = new StringBuilder();
						try {
							final File file = new File(path);
							final FileInputStream inputStream = new FileInputStream(file);
							try {
								int ch;
								// Each byte read becomes one char, so only single-byte text comes
								// through unchanged; read returns -1 at end of file, which ends
								// the loop.
								while ((ch = inputStream.read()) > -1) {
									buf.append((char) ch);
								}
								inputStream.close();
							} catch (final IOException e1) {
								// Read and open errors are only logged, which leaves buf empty or
								// partly filled; an empty buf leads to the error box below.
								Logger.getInstance().logError(e1.getMessage());
							}
						} catch (final FileNotFoundException e1) {
							Logger.getInstance().logError(e1.getMessage());
						}

						// An empty file and a file that could not be opened both end up here with
						// length 0.
						if (buf.length() > 0) {
							final String certString = buf.toString();
							/* this is just to check if text file contains valid certificate, ignore return value */
							new SSLCertificate(certString);

							// Reached only when the parse above did not throw, so the text area
							// never receives text that fails to parse; on failure its previous
							// content stays.
							certificateText.setText(certString);
						} else {
							final MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
							messageBox.setText(Messages.importCertificateErrorTitle);
							messageBox.setMessage(Messages.addCertificateError);
							messageBox.open();
						}
					} catch (final SSLException e1) {
						final MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
						messageBox.setText(Messages.importCertificateErrorTitle);
						messageBox.setMessage(Messages.addCertificateError);
						messageBox.open();
					}
				}
			}

		});

		// Applied to the whole parent, so it covers the dialog area and the button bar.
		WidgetUtils.addTabHighlighting(parent);
		return content;
	}

}
