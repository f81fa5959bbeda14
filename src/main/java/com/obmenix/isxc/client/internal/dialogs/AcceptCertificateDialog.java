/*
 * Asks the user whether to accept a server certificate. It offers a view of the certificate's
 * details, a notice when its expiry date has passed, and two radio choices for accepting it
 * permanently or for this session only. The caller opens the dialog and then reads getResponse,
 * which stays NotAccepted unless OK is pressed with one of the radio buttons selected.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.ssl.ISSLCertificateAcceptor;
import com.obmenix.isxc.ssl.SSLCertificate;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog alerts the user to the fact that we have been asked to accept a certificate that is either from an
 * unrecognized authority (eg. a self-signed certificate) or one that has expired. The user is given the option of
 * permanently or temporarily accepting the certificate, or aborting.
 * 
 */
public class AcceptCertificateDialog extends Dialog
{
   private final SSLCertificate certificate;
   private ISSLCertificateAcceptor.Response response;

   private Button acceptPermanentlyButton;
   private Button acceptSessionButton;

   /**
    * The response starts as NotAccepted, so Cancel, closing the shell, or OK with no radio button
    * selected all leave the certificate rejected.
    */
   public AcceptCertificateDialog( final Shell parentShell, final SSLCertificate certificate )
   {
      super( parentShell );
      this.certificate = certificate;
      response = ISSLCertificateAcceptor.Response.NotAccepted;
   }

   @Override
   protected void configureShell( final Shell newShell )
   {
      super.configureShell( newShell );
      setShellStyle( SWT.NO_TRIM );
      newShell.setText( Messages.untrustedCertificateLabel );
   }

   @Override
   protected Control createDialogArea( final Composite parent )
   {
      final Composite content = new Composite( parent, SWT.FILL );
      content.setLayout( new GridLayout( 1, true ) );

      final Label certificateLabel = new Label( content, SWT.WRAP );
      certificateLabel.setText( Messages.unableToVerifyMessage );

      final Button viewCertificateButton = new Button( content, SWT.PUSH );
      viewCertificateButton.setText( Messages.viewCertificateButtonLabel );

      viewCertificateButton.addSelectionListener( new SelectionListener()
      {
         @Override
         public void widgetDefaultSelected( final SelectionEvent e )
         {
         }

         @Override
         public void widgetSelected( final SelectionEvent e )
         {
            // Opens a separate dialog on the parent shell to show the certificate's details; this
            // dialog stays open underneath.
            final ExamineCertificateDialog dialog = new ExamineCertificateDialog( getParentShell(),
                  AcceptCertificateDialog.this.certificate );
            dialog.open();
         }
      } );

      // The notice appears only when the current time is after the certificate's expiry date; a
      // certificate from an unknown issuer that is still valid gets no extra label.
      final Date now = new Date();
      if ( now.after( certificate.getExpires() ) )
      {
         final Label expiredLabel = new Label( content, SWT.NONE );
         expiredLabel.setText( Messages.expiredCertificateMessage );
      }

      acceptPermanentlyButton = new Button( content, SWT.RADIO );
      acceptPermanentlyButton.setText( Messages.acceptPermanentlyOption );

      acceptSessionButton = new Button( content, SWT.RADIO );
      acceptSessionButton.setText( Messages.acceptForThisSessionOption );

      return content;
   }

   @Override
   protected void okPressed()
   {
      // Maps the selected radio to a response before closing. The permanent option is checked
      // first, though only one radio in a group can be selected at a time.
      if ( acceptPermanentlyButton.getSelection() )
      {
         response = ISSLCertificateAcceptor.Response.AlwaysAccepted;
      }
      else if ( acceptSessionButton.getSelection() )
      {
         response = ISSLCertificateAcceptor.Response.Accepted;
      }

      super.okPressed();
   }

   /**
    * Meaningful after open returns; it reports the choice made in okPressed, or NotAccepted.
    */
   public ISSLCertificateAcceptor.Response getResponse()
   {
      return response;
   }
}
