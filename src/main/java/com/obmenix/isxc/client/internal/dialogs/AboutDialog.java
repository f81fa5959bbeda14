/*
 * Shows a borderless, modal about box with rounded corners. It combines the client's product about
 * text and FIPS mode with the version, MAC address and serial number fetched from the connected
 * server, plus a button that copies that text to the clipboard. The constructor loads six images
 * and a DPI-scaled font, runs the server requester and reads the security policy. createContents
 * then builds the widget tree through createDialogArea and createTextArea, and only afterwards
 * walks that tree to add drag-to-move listeners and the font. There is no button bar, so the
 * dialog is closed by the close label or by one of two Ctrl key sequences typed into the about
 * text.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.internal.handlers.LaunchWebBrowserHandler;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.login.model.AboutRequester;
import com.obmenix.isxc.server.ServerGrade;
import com.obmenix.isxc.settings.model.serveraccess.IServerAccessService;
import com.obmenix.isxc.util.FipsUtils;
import com.obmenix.isxc.widgetutils.ColorPalette;
import com.netbotz.model.serveradmin.CryptoPolicySettings;
import com.netbotz.xfer.settings.ServerVersion;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.ProductProperties;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Creates a customized dialog for displaying the back story of a client
 * 
 */
public class AboutDialog extends Dialog
{
   /**
    * Key for Control.setData; a control whose data under this key is Boolean.TRUE is skipped by
    * addDragonListeners, but its children are still visited.
    */
   private static final String DO_NOT_DRAG = "DO_NOT_DRAG";
   /**
    * These are the size hints for the client area. The rounded region in createDialogArea (7, 7,
    * 681, 459), where it is set, leaves a 7 px border on every side: 7 + 681 + 7 = 695 and 7 + 459 + 7 = 473.
    */
   private static final int DIALOG_WIDTH = 695;
   private static final int DIALOG_HEIGHT = 473;

   private final IProduct product;
   /**
    * Product about text followed by the client's FIPS state in parentheses, or null when the
    * platform has no product; built once in the constructor and shown as the first line of the
    * about text.
    */
   private final String aboutBuildInfo;
   private final ImageDescriptor aboutImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin( "com.obmenix.isxc.client",
         "resources/images/dce255.png" );
   /**
    * The six Image fields are created in the constructor and disposed in close, so the dialog owns
    * them and they must not be handed to widgets that outlive it.
    */
   private Image aboutImage = null;

   private final ImageDescriptor titleImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin( "com.obmenix.isxc.client",
         "resources/images/dce_26pt_magenta.png" );
   private final Image titleImage;

   private final ImageDescriptor ecostruxureITImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin(
         "com.obmenix.isxc.client", "resources/images/eit2_199.png" );
   private final Image ecostruxureITImage;

   private final ImageDescriptor fipsImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin( "com.obmenix.isxc.client",
         "resources/images/fips_45.png" );
   private final Image fipsImage;

   private final ImageDescriptor closeImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin( "com.obmenix.isxc.client",
         "resources/images/AboutClose16.png" );
   private final Image closeImage;

   private final ImageDescriptor copyImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin( "com.obmenix.isxc.client",
         "resources/images/copy16.png" );
   private final Image copyImage;

   /**
    * Runs once in the constructor; createTextArea reads its server version, which may be null and
    * then leaves the version, MAC and serial fields empty.
    */
   private final AboutRequester serverInfoReq;
   /**
    * Server-side security policy; its FIPS flag is shown on the server version line, separate from
    * the client FIPS flag in aboutBuildInfo.
    */
   private final CryptoPolicySettings cryptoPolicySettings;

   /**
    * Read-only, wrapping text that holds the build and server details; it also receives the key
    * listener that detects the hidden Ctrl sequences.
    */
   private Text styledAboutText;

   private static final String SPACE = " ";

   /**
    * Drag state shared by the listeners of every draggable control: set on drag detection, cleared
    * on mouse up, with the pointer position relative to the control where the drag began.
    */
   private boolean draggingStarted;
   private int lastX;
   private int lastY;
   /**
    * Arial font sized for the screen DPI in the constructor, applied by setDefaultFont and
    * disposed in close.
    */
   private final Font defaultFont;

   /**
    * Does all loading and server querying up front, before any widget exists, because
    * createTextArea needs the requester result and the security policy while building the text.
    */
   public AboutDialog( final Shell parentShell )
   {
      super( parentShell );
      // NO_TRIM removes the native title bar and border, which is why the dialog supplies its own
      // close label and drag-to-move handling.
      setShellStyle( SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND );
      product = Platform.getProduct();

      if ( null != product )
      {
         // ProductProperties is an internal workbench class that reads the product's about text
         // property.
         final StringBuilder sb = new StringBuilder( ProductProperties.getAboutText( product ) );
         sb.append( " (" ).append( FipsUtils.isFipsMode() ? Messages.fipsEnabled : Messages.fipsDisabled ).append( ")" );
         aboutBuildInfo = sb.toString();
      }
      else
      {
         aboutBuildInfo = null;
      }

      aboutImage = aboutImageDesc.createImage();
      titleImage = titleImageDesc.createImage();
      ecostruxureITImage = ecostruxureITImageDesc.createImage();
      closeImage = closeImageDesc.createImage();
      copyImage = copyImageDesc.createImage();
      fipsImage = fipsImageDesc.createImage();

      // The font shrinks as DPI rises: floor(8 * (2 - dpi / 96)) gives 8 at 96 DPI, 6 at 120 and 4
      // at 144. At 192 DPI the formula gives 0, so the max clamps it to 4.
      final int systemDPI = Display.getDefault().getDPI().y;
      int defaultFontSize = (int) Math.floor( 8 * ( 2 - systemDPI / 96.0 ) );
      defaultFontSize = Math.max( defaultFontSize, 4 );
      final FontData defaultFontData = new FontData( "Arial", defaultFontSize, SWT.NORMAL );
      defaultFont = new Font( Display.getDefault(), new FontData[] { defaultFontData } );

      // Asks the host of the current server connection for its details; run is called directly, so
      // the constructor does not return until it finishes.
      serverInfoReq = new AboutRequester( ServerConnectionData.getInstance().getHost() );
      serverInfoReq.run();

      final IServerAccessService serverAccessService = (IServerAccessService) PlatformUI.getWorkbench().getService(
            IServerAccessService.class );
      cryptoPolicySettings = serverAccessService.getSecurityPolicy();
   }

   /**
    * Disposes every image and the font that the constructor created, each guarded against null,
    * then lets JFace close the shell.
    */
   @Override
   public boolean close()
   {
      if ( null != aboutImage )
      {
         aboutImage.dispose();
      }

      if ( null != titleImage )
      {
         titleImage.dispose();
      }

      if ( null != ecostruxureITImage )
      {
         ecostruxureITImage.dispose();
      }

      if ( null != closeImage )
      {
         closeImage.dispose();
      }

      if ( null != copyImage )
      {
         copyImage.dispose();
      }

      if ( null != defaultFont )
      {
         defaultFont.dispose();
      }

      if ( null != fipsImage )
      {
         fipsImage.dispose();
      }

      return super.close();
   }

   /**
    * Rounds the shell corners with radius 10 before the normal shell setup runs.
    */
   @Override
   protected void configureShell( final Shell newShell )
   {
      DialogUtils.addRoundedCorners( newShell, 10 );
      newShell.setText( Messages.aboutMenuLabel );
      super.configureShell( newShell );
   }

   /**
    * Replaces the JFace version, which would add a button bar; here only the dialog area is
    * created inside a grey composite with no margins or spacing.
    */
   @Override
   protected Control createContents( final Composite parent )
   {
      final Composite composite = new Composite( parent, SWT.NONE );
      composite.setBackground( ColorPalette.getInstance().getColor( "SCHNEIDER_LIGHTEST_GRAY" ) );
      final GridLayout layout = new GridLayout();
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      layout.verticalSpacing = 0;
      composite.setLayout( layout );
      composite.setLayoutData( new GridData( GridData.FILL_BOTH ) );
      applyDialogFont( composite );
      initializeDialogUnits( composite );

      // The dialog area must be fully built before the next calls, since both walk only the
      // controls that already exist; anything added later gets neither dragging nor the default
      // font.
      dialogArea = createDialogArea( composite );

      draggingStarted = false;
      lastX = 0;
      lastY = 0;

      addDragonListeners( composite );
      setDefaultFont( composite );

      return composite;
   }

   /**
    * Walks the tree depth-first and sets the shared font on text-bearing controls. This overrides
    * the fonts that createTextArea copied from the parent onto the Link and Text.
    */
   private void setDefaultFont( final Control cont )
   {
      if ( ( cont instanceof Label ) || ( cont instanceof Text ) || ( cont instanceof Button )
            || ( cont instanceof Combo ) || ( cont instanceof Link ) )
      {
         cont.setFont( defaultFont );
      }
      if ( cont instanceof Composite )
      {
         for ( final Control control : ( (Composite) cont ).getChildren() )
         {
            setDefaultFont( control );
         }
      }
   }

   /**
    * Makes the shell draggable by any matched control: dragDetected starts a drag, each mouse move
    * shifts the shell, and mouse up ends it. Recursion reaches all descendants, including children
    * of a DO_NOT_DRAG composite.
    */
   private void addDragonListeners( final Control cont )
   {
      // Text and Button controls are not matched, so pressing on the about text or the copy button
      // never moves the shell; nor do controls marked DO_NOT_DRAG, such as the close label.
      if ( ( ( cont instanceof Canvas ) || ( cont instanceof Composite ) || ( cont instanceof Label )
            || ( cont instanceof StyledText ) || ( cont instanceof Link ) )
            && !Boolean.TRUE.equals( cont.getData( DO_NOT_DRAG ) ) )
      {
         // Records where the drag started in the control's own coordinates; it only runs after the
         // platform decides the press has turned into a drag.
         cont.addDragDetectListener( new DragDetectListener()
         {

            @Override
            public void dragDetected( final DragDetectEvent e )
            {
               draggingStarted = true;
               lastX = e.x;
               lastY = e.y;
            }
         } );

         cont.addMouseMoveListener( new MouseMoveListener()
         {

            @Override
            public void mouseMove( final MouseEvent e )
            {
               if ( draggingStarted )
               {
                  final org.eclipse.swt.graphics.Point loc = getShell().getLocation();

                  // lastX is not updated on each move. Because the control moves with the shell,
                  // the pointer's position relative to it returns to the start point. Example:
                  // drag starts at x=100 and the pointer moves to x=110, giving deltaX -10, so the
                  // shell moves 10 px right and the pointer is again near x=100 in the control.
                  final int deltaX = lastX - e.x;
                  final int deltaY = lastY - e.y;

                  getShell().setLocation( loc.x - deltaX, loc.y - deltaY );
               }
            }
         } );

         // Only mouse up matters: it ends any drag so that later moves without a button held no
         // longer move the shell.
         cont.addMouseListener( new MouseListener()
         {

            @Override
            public void mouseUp( final MouseEvent e )
            {
               if ( draggingStarted )
               {
                  draggingStarted = false;
               }
            }

            @Override
            public void mouseDown( final MouseEvent e )
            {
            }

            @Override
            public void mouseDoubleClick( final MouseEvent e )
            {
            }
         } );
      }
      // Recursion happens whether or not the control itself got listeners.
      if ( cont instanceof Composite )
      {
         for ( final Control control : ( (Composite) cont ).getChildren() )
         {
            addDragonListeners( control );
         }
      }
   }

   /**
    * Watches Ctrl-modified keys for two three-letter sequences. When one completes, it queues a
    * workbench command and closes the dialog. Progress through each sequence is kept separately,
    * and a Ctrl key that fits neither sequence resets both.
    */
   private static class IvanKeyListener implements KeyListener
   {
      private static final String IVAN_STRING = "eit";
      private static final String SYNC_STRING = "syn";

      /**
       * Index of the next expected character in each sequence; reset to 0 when a sequence
       * completes or when a Ctrl key matches neither.
       */
      private int ivanCharPosition;
      private int syncCharPosition;
      private AboutDialog dialog;

      public IvanKeyListener( AboutDialog dialog )
      {
         this.dialog = dialog;
      }

      @Override
      public void keyPressed( final org.eclipse.swt.events.KeyEvent e )
      {
         // Keys pressed without Ctrl are ignored entirely and do not reset progress.
         if ( ( e.stateMask & SWT.CTRL ) == SWT.CTRL )
         {
            // The first sequence is checked first, so a key that fits both advances only this one.
            // The second sequence is tried only when this one does not match, and its progress is
            // then left unchanged.
            if ( Character.toLowerCase( e.keyCode ) == IVAN_STRING.charAt( ivanCharPosition ) )
            {
               ivanCharPosition++;
               if ( ivanCharPosition == IVAN_STRING.length() )
               {
                  ivanCharPosition = 0;
                  // The command runs later on the UI thread, after this key event and the dialog
                  // close have been handled; any failure, such as an undefined command, is
                  // swallowed.
                  PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        try
                        {
                           final IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench()
                                 .getService( IHandlerService.class );
                           handlerService.executeCommand( "com.obmenix.isxc.ivan.ui.configIvan", null );
                        }
                        catch( final Exception e )
                        {
                           // Not a problem not to be here m8, find something else to do
                        }
                     }
                  } );

                  // Closes the about dialog at once through the OK path; the queued command still
                  // runs afterwards.
                  dialog.okPressed();
               }
            }
            else if ( Character.toLowerCase( e.keyCode ) == SYNC_STRING.charAt( syncCharPosition ) )
            {
               // Same handling as the first sequence, but it runs the sync command.
               syncCharPosition++;
               if ( syncCharPosition == SYNC_STRING.length() )
               {
                  syncCharPosition = 0;

                  PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        try
                        {
                           final IHandlerService handlerService = (IHandlerService) PlatformUI.getWorkbench()
                                 .getService( IHandlerService.class );
                           handlerService.executeCommand( "com.obmenix.isxc.ivan.ui.syncIvanCommand", null );
                        }
                        catch( final Exception e )
                        {
                           // Not a problem not to be here m8, find something else to do
                        }
                     }
                  } );

                  dialog.okPressed();
               }
            }
            else
            {
               // A Ctrl key that fits the next character of neither sequence starts both over; for
               // example, Ctrl+E, Ctrl+X needs Ctrl+E typed again.
               syncCharPosition = 0;
               ivanCharPosition = 0;
            }
         }
      }

      @Override
      public void keyReleased( final KeyEvent event )
      {
      }

   }

   /**
    * Builds the white work area in rows: a title row with image, close label and margin followed
    * by thin grey and red bars, a middle row with the text and images, a thin bottom line, and a
    * bottom row with a logo. The 33 px indent and margins keep the left and right edges of every
    * row aligned.
    */
   @Override
   protected Control createDialogArea( final Composite parent )
   {
      final Composite workArea = new Composite( parent, SWT.NONE );
      final GridLayout workLayout = new GridLayout();
      workLayout.marginHeight = 0;
      workLayout.marginWidth = 0;
      workLayout.verticalSpacing = 0;
      workLayout.horizontalSpacing = 0;
      workArea.setLayout( workLayout );
      workArea.setLayoutData( new GridData( GridData.FILL_BOTH ) );
      workArea.setBackground( ColorPalette.getInstance().getColor( "SCHNEIDER_WHITE" ) );
      workArea.setBackgroundMode( SWT.INHERIT_FORCE );
      // Clips the white area to a rounded box. Outside it, the grey of the enclosing composite
      // shows as a frame. GTK paints the background of a clipped child over its children, so
      // there the area is not clipped and the shell's rounded corners give the outline.
      final Rectangle r = new Rectangle( 7, 7, 681, 459 );
      // The rounded box (7, 7, 681, 459) fits inside the 695 x 473 size hint with 7 px left on
      // every side.
      if ( !"gtk".equals( SWT.getPlatform() ) )
      {
         workArea.setRegion( DialogUtils.regionRoundedBox( r, 6, 30 ) );
      }

      // Dialog Title and Close Button container
      final Composite top = new Composite( workArea, SWT.NONE );
      // Three columns: title image, close label and a 33 px spacer. The two bars below span all
      // three.
      GridLayout layout = new GridLayout( 3, false );
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      layout.verticalSpacing = 0;
      layout.horizontalSpacing = 0;
      top.setLayout( layout );
      top.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

      // Client Application Name Label configuration
      final Label name = new Label( top, SWT.NONE );
      name.setImage( titleImage );
      GridData data = new GridData( SWT.LEFT, SWT.CENTER, true, false );
      // 33 px matches the right spacer and the 33 px side margins of the middle and bottom rows.
      data.horizontalIndent = 33;
      data.verticalIndent = 20;
      name.setLayoutData( data );

      // Close Button Label configuration
      final Label closeButton = new Label( top, SWT.NONE );
      closeButton.setImage( closeImage );
      data = new GridData( SWT.RIGHT, SWT.TOP, true, false );
      data.verticalIndent = 20;
      closeButton.setLayoutData( data );
      // Set before createContents adds drag listeners, so pressing this label closes the dialog
      // instead of starting a drag.
      closeButton.setData( DO_NOT_DRAG, true );
      // Closing happens on mouse up rather than mouse down; the label acts as the dialog's only
      // visible way out.
      closeButton.addMouseListener( new MouseAdapter()
      {
         @Override
         public void mouseUp( final MouseEvent e )
         {
            okPressed();
         }

      } );
      closeButton.setCursor( Display.getDefault().getSystemCursor( SWT.CURSOR_HAND ) );

      // Horizontal Spacer Label configuration
      final Label rightMargin = new Label( top, SWT.NONE );
      data = new GridData( SWT.FILL, SWT.FILL, false, false );
      data.widthHint = 33;
      rightMargin.setLayoutData( data );

      // Top Horizontal Bar Graphic container for visual effect
      final Composite topBar1 = new Composite( top, SWT.NONE );
      topBar1.setBackground( ColorPalette.getInstance().getColor( "SCHNEIDER_GRAY" ) );
      data = new GridData( SWT.FILL, SWT.CENTER, true, true, 3, 1 );
      data.heightHint = 1;
      data.verticalIndent = 8;
      topBar1.setLayoutData( data );
      layout = new GridLayout( 1, false );
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      topBar1.setLayout( layout );

      // Top Horizontal Bar Graphic container for visual effect
      final Composite topBar = new Composite( top, SWT.NONE );
      topBar.setBackground( ColorPalette.getInstance().getColor( "SCHNEIDER_MID_RED" ) );
      data = new GridData( SWT.FILL, SWT.CENTER, true, true, 3, 1 );
      data.heightHint = 4;
      topBar.setLayoutData( data );
      layout = new GridLayout( 1, false );
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      topBar.setLayout( layout );

      // Middle Container
      final Composite middleContainer = new Composite( workArea, SWT.NONE );
      // Two columns: the text area built by createTextArea first, then the right-hand column with
      // the about image and the FIPS badge.
      layout = new GridLayout( 2, false );
      layout.marginWidth = 33;
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      layout.horizontalSpacing = 0;
      middleContainer.setLayout( layout );
      data = new GridData( SWT.FILL, SWT.FILL, true, true );
      middleContainer.setLayoutData( data );

      // Dialog copyright and build information text container
      createTextArea( middleContainer );

      // Dialog Graphic Container
      final Composite rightContainer = new Composite( middleContainer, SWT.NONE );
      layout = new GridLayout( 1, false );
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      rightContainer.setLayout( layout );
      rightContainer.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );

      // Dialog Graphic Container
      final Label imageLabel = new Label( rightContainer, SWT.NONE );
      data = new GridData( SWT.RIGHT, SWT.FILL, true, false );
      imageLabel.setLayoutData( data );
      imageLabel.setImage( aboutImage );

      // FIPS image and caption, both right- and bottom-aligned under the about image; they are
      // shown whatever the FIPS state is.
      final Composite fipsContainer = new Composite( rightContainer, SWT.NONE );
      layout = new GridLayout( 1, false );
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      fipsContainer.setLayout( layout );
      fipsContainer.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
      final Label fips = new Label( fipsContainer, SWT.NONE );
      fips.setImage( fipsImage );
      data = new GridData( SWT.RIGHT, SWT.BOTTOM, true, false );
      fips.setLayoutData( data );
      final Label fipsText = new Label( fipsContainer, SWT.NONE );
      fipsText.setText( Messages.fipsText );
      data = new GridData( SWT.RIGHT, SWT.BOTTOM, true, false );
      fipsText.setLayoutData( data );

      // Bottom Horizontal Bar Graphic container
      final Composite bottomBar = new Composite( workArea, SWT.NONE );
      bottomBar.setBackground( ColorPalette.getInstance().getColor( "SCHNEIDER_LIGHTER_GRAY" ) );
      data = new GridData( SWT.FILL, SWT.BOTTOM, true, false );
      data.heightHint = 1;
      bottomBar.setLayoutData( data );
      layout = new GridLayout( 1, false );
      layout.marginHeight = 0;
      layout.verticalSpacing = 0;
      bottomBar.setLayout( layout );

      // 50 px footer row that holds the logo image right-aligned.
      final Composite bottom = new Composite( workArea, SWT.NONE );
      data = new GridData( SWT.FILL, SWT.CENTER, true, false );
      data.heightHint = 50;
      bottom.setLayoutData( data );
      layout = new GridLayout( 1, false );
      layout.marginWidth = 33;
      layout.verticalSpacing = 0;
      bottom.setLayout( layout );

      final Label schneider = new Label( bottom, SWT.NONE );
      schneider.setImage( ecostruxureITImage );
      data = new GridData( SWT.RIGHT, SWT.CENTER, true, false );
      schneider.setLayoutData( data );

      return workArea;
   }

   /**
    * Fills the left column with the credits link, the build and server text, and a copy button. It
    * needs serverInfoReq and cryptoPolicySettings from the constructor.
    */
   private void createTextArea( final Composite parent )
   {
      final Composite textContainer = new Composite( parent, SWT.NONE );
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      textContainer.setLayout( layout );
      GridData data = new GridData( SWT.FILL, SWT.CENTER, true, true );
      textContainer.setLayoutData( data );

      // Text Container for building strings to display.
      final Link link = new Link( textContainer, SWT.MULTI | SWT.READ_ONLY );
      link.setFont( parent.getFont() );
      link.setForeground( ColorPalette.getInstance().getColor( "SCHNEIDER_DARK_GREY" ) );
      GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
      gridData.horizontalIndent = 0;
      link.setLayoutData( gridData );
      link.setText( Messages.aboutTextCredits );
      // For SWT Link, e.text is the href of the clicked anchor, or its text when it has no href;
      // it is opened in a browser, and an ExecutionException is ignored.
      link.addSelectionListener( new SelectionListener()
      {

         @Override
         public void widgetSelected( org.eclipse.swt.events.SelectionEvent e )
         {
            if ( e.getSource() instanceof Link )
            {
               try
               {
                  new LaunchWebBrowserHandler( e.text ).execute( null );
               }
               catch( ExecutionException e1 )
               {
                  // Nothing we can really do
               }
            }
         }

         @Override
         public void widgetDefaultSelected( org.eclipse.swt.events.SelectionEvent e )
         {
         }
      } );
      link.pack();

      // Text Container for building strings to display.
      styledAboutText = new Text( textContainer, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP );
      styledAboutText.setFont( parent.getFont() );
      styledAboutText.setForeground( ColorPalette.getInstance().getColor( "SCHNEIDER_DARK_GREY" ) );
      gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
      styledAboutText.setLayoutData( gridData );
      // Styled Text value configuration
      final StringBuilder sb = new StringBuilder( 100 );

      // Empty defaults stay in place when the server version is null, so the labels still appear
      // with nothing after them.
      String macAddress = "";
      String serverVersion = "";
      String serialNumber = "";
      final ServerVersion ver = serverInfoReq.getServerVersion();
      if ( ver != null )
      {
         macAddress = ver.getMacAddress().toUpperCase();
         serverVersion = ver.getServerVersion().getDisplayName();

         // Only a model equal to VIRTUAL shows its real serial number; other models show a message
         // in place of the serial.
         if ( ver.getModel().equals( ServerGrade.VIRTUAL.toString() ) )
         {
            serialNumber = ver.getSerialNumber(); // display serial number for virtual appliance
         }
         else
         {
            serialNumber = Messages.lookOnBoxMessage;
         }
      }

      // Lines are separated by a blank line using CRLF, giving: about text (client FIPS), server
      // version label and version (server FIPS), MAC label and MAC in upper case, serial label and
      // serial. The same string is what the copy button puts on the clipboard.
      final String textToDisplay = sb.append( aboutBuildInfo ).append( "\r\n\r\n" )
            .append( Messages.serverVersion ).append( SPACE ).append( serverVersion ).append( " (" )
            .append( cryptoPolicySettings.isFipsActive() ? Messages.fipsEnabled : Messages.fipsDisabled )
            .append( ")\r\n\r\n" ).append( Messages.macAddressLabel ).append( SPACE ).append( macAddress )
            .append( "\r\n\r\n" ).append( Messages.serialNumberLabel ).append( SPACE ).append( serialNumber )
            .toString();
      styledAboutText.setText( textToDisplay );
      styledAboutText.setLayoutData( gridData );
      styledAboutText.setCursor( null );
      styledAboutText.pack();
      // Focus goes to this text so that Ctrl key sequences typed right after the dialog opens
      // reach the key listener.
      styledAboutText.setFocus();
      styledAboutText.addKeyListener( new IvanKeyListener( this ) );

      final Button copyToClipboard = new Button( textContainer, SWT.FLAT );
      copyToClipboard.setLayoutData( new GridData( SWT.LEFT, SWT.FILL, false, false ) );
      copyToClipboard.setBackground( parent.getBackground() );
      copyToClipboard.setImage( copyImage );
      copyToClipboard.setToolTipText( Messages.copyToClipboard );
      // The clipboard is disposed together with the button, so its lifetime matches the widget
      // tree.
      final Clipboard clipboard = new Clipboard( Display.getDefault() );
      copyToClipboard.addDisposeListener( e -> clipboard.dispose() );
      final TextTransfer textTransfer = TextTransfer.getInstance();

      copyToClipboard.addSelectionListener( new SelectionAdapter()
      {
         @Override
         public void widgetSelected( final SelectionEvent e )
         {
            // Copies the exact string built above as plain text; later edits to the widget are not
            // reflected, though the widget is read-only anyway.
            clipboard.setContents( new Object[] { textToDisplay }, new Transfer[] { textTransfer } );
         }
      } );
   }

   /**
    * Passes the fixed constants as width and height hints; the rounded region in createDialogArea
    * is laid out for this size.
    */
   @Override
   protected org.eclipse.swt.graphics.Point getInitialSize()
   {
      return getShell().computeSize( DIALOG_WIDTH, DIALOG_HEIGHT, true );
   }
}
