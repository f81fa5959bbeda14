/*
 * Read-only viewer for the SSLCertificate passed to the constructor. createDialogArea stacks four
 * titled groups in one column: subject, issuer, validity and fingerprint. Each group is a
 * two-column grid of captions and value labels filled from the certificate's getters. Missing name
 * fields show as blank text, dates are formatted for the default locale, and an expiry already in
 * the past is drawn in red. The only button is a default Close button whose listener closes the
 * dialog.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.ssl.SSLCertificate;
import com.ibm.icu.text.DateFormat;

import java.util.Calendar;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExamineCertificateDialog extends Dialog {

	/**
	 * Read by the add*Content methods only while createDialogArea runs; the labels are not
	 * refreshed afterwards.
	 */
	private final SSLCertificate certificate;

	public ExamineCertificateDialog(Shell parentShell, SSLCertificate certificate) {
		super(parentShell);
		this.certificate = certificate;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.examineCertificateDialogTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Builds its own single-column composite instead of using the one from
		// super.createDialogArea; the call order below fixes the top-to-bottom order of the
		// groups.
		Composite content = new Composite(parent, SWT.FILL);
		content.setLayout(new GridLayout(1, true));

		addIssuedToContent(content);
		addIssuedByContent(content);
		addValidityContent(content);
		addFingerprintsContent(content);

		return content;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Dialog.buttonPressed acts only on OK_ID and CANCEL_ID, so without this listener the
		// Close button would do nothing. Because it is the default button, Enter also triggers it.
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID,
				IDialogConstants.CLOSE_LABEL, true);
		closeButton.addSelectionListener(new SelectionListener() {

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
	 * Only the SHA-1 value is shown. The caption gets a 130-pixel width hint, the same as the
	 * Issued On caption in the validity group, so both captions ask for the same width.
	 */
	private void addFingerprintsContent(Composite content) {
		Group fingerprintsGroup = new Group(content, 1);
		fingerprintsGroup.setText(Messages.fingerprintHeaderLabel);
		fingerprintsGroup.setLayout(new GridLayout(2, false));
		fingerprintsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label sha1Label = new Label(fingerprintsGroup, SWT.RIGHT);
		sha1Label.setText(Messages.sha1FingerprintLabel);
		GridData data = new GridData();
		data.widthHint = 130;
		sha1Label.setLayoutData(data);
		Label sha1Value = new Label(fingerprintsGroup, SWT.NONE);
		sha1Value.setText(this.certificate.getSHA1());
		sha1Value.setLayoutData(new GridData());
	}

	/**
	 * Shows the serial number, issue date and expiry. Both dates use ICU's DateFormat with a short
	 * date and a medium time for the default locale.
	 */
	private void addValidityContent(Composite content) {
		Group validityGroup = new Group(content, 1);
		validityGroup.setText(Messages.validityHeaderLabel);
		validityGroup.setLayout(new GridLayout(2, false));
		validityGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label serialNumberLabel = new Label(validityGroup, SWT.NONE);
		serialNumberLabel.setText(Messages.serialNumberLabel);
		serialNumberLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label serialNumberValue = new Label(validityGroup, SWT.NONE);
		serialNumberValue.setText(this.certificate.getSerialNumber());
		serialNumberValue.setLayoutData(new GridData());

		Label issuedOnLabel = new Label(validityGroup, SWT.RIGHT);
		issuedOnLabel.setText(Messages.issuedOnLabel);
		GridData data = new GridData();
		data.widthHint = 130;
		issuedOnLabel.setLayoutData(data);
		Label issuedOnValue = new Label(validityGroup, SWT.NONE);
		issuedOnValue.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(this.certificate.getIssuedOn()));
		issuedOnValue.setLayoutData(new GridData());

		Label expiresLabel = new Label(validityGroup, SWT.NONE);
		expiresLabel.setText(Messages.expiresLabel);
		expiresLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label expiresValue = new Label(validityGroup, SWT.NONE);
		expiresValue.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(this.certificate.getExpires()));
		// Expiry is compared with the clock once, when the dialog is built, so a certificate that
		// expires while the dialog is open keeps its normal colour.
		Calendar now = Calendar.getInstance();
		if (this.certificate.getExpires().before(now.getTime())) {
			expiresValue.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
		}
		expiresValue.setLayoutData(new GridData());
	}

	/**
	 * Subject fields. Each getter is called up to twice and a null result becomes an empty label,
	 * so a certificate without an organizational unit still gets its row.
	 */
	private void addIssuedToContent(Composite content) {
		Group issuedToGroup = new Group(content, 1);
		issuedToGroup.setText(Messages.issuedToLabel);
		issuedToGroup.setLayout(new GridLayout(2, false));
		issuedToGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label commonNameLabel = new Label(issuedToGroup, SWT.RIGHT);
		commonNameLabel.setText(Messages.commonNameLabel);
		commonNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label commonNameValue = new Label(issuedToGroup, SWT.NONE);
		commonNameValue.setText(this.certificate.getIssuedTo().getCommonName() == null ? "" : this.certificate.getIssuedTo().getCommonName());
		commonNameValue.setLayoutData(new GridData());

		Label organizationLabel = new Label(issuedToGroup, SWT.NONE);
		organizationLabel.setText(Messages.organizationLabel);
		organizationLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label organizationValue = new Label(issuedToGroup, SWT.NONE);
		organizationValue.setText(this.certificate.getIssuedTo().getOrganization() == null ? "" : this.certificate.getIssuedTo().getOrganization());//$NON-NLS-N$
		organizationValue.setLayoutData(new GridData());

		Label organizationUnitLabel = new Label(issuedToGroup, SWT.NONE);
		organizationUnitLabel.setText(Messages.organizationalUnitLabel);
		organizationUnitLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label organizationUnitValue = new Label(issuedToGroup, SWT.NONE);
		organizationUnitValue.setText(this.certificate.getIssuedTo().getOrganizationalUnit() == null ? "" : this.certificate.getIssuedTo().getOrganizationalUnit());
		organizationUnitValue.setLayoutData(new GridData());
	}

	/**
	 * Issuer fields, laid out like addIssuedToContent. The common name's text is set only when it
	 * is non-null, so otherwise the label keeps its initial empty text; the other two fields use
	 * the ternary fallback.
	 */
	private void addIssuedByContent(Composite content) {
		Group issuedByGroup = new Group(content, 1);
		issuedByGroup.setText(Messages.issuedByLabel);
		issuedByGroup.setLayout(new GridLayout(2, false));
		issuedByGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label commonNameLabel = new Label(issuedByGroup, SWT.RIGHT);
		commonNameLabel.setText(Messages.commonNameLabel);
		commonNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label commonNameValue = new Label(issuedByGroup, SWT.NONE);
		if(this.certificate.getIssuedBy().getCommonName() !=null){
			commonNameValue.setText(this.certificate.getIssuedBy().getCommonName() == null ? "" : this.certificate.getIssuedBy().getCommonName());
		}
		commonNameValue.setLayoutData(new GridData());

		Label organizationLabel = new Label(issuedByGroup, SWT.NONE);
		organizationLabel.setText(Messages.organizationLabel);
		organizationLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label organizationValue = new Label(issuedByGroup, SWT.NONE);
		organizationValue.setText(this.certificate.getIssuedBy().getOrganization() == null ? "" : this.certificate.getIssuedBy().getOrganization());
		organizationValue.setLayoutData(new GridData());

		Label organizationUnitLabel = new Label(issuedByGroup, SWT.NONE);
		organizationUnitLabel.setText(Messages.organizationalUnitLabel);
		organizationUnitLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label organizationUnitValue = new Label(issuedByGroup, SWT.NONE);
		organizationUnitValue.setText(this.certificate.getIssuedBy().getOrganizationalUnit() == null ? "" : this.certificate.getIssuedBy().getOrganizationalUnit());
		organizationUnitValue.setLayoutData(new GridData());
	}

}
