/*
 * A borderless, application-modal login window that collects a host, port, username, password and
 * connection timeout, checks that the server is reachable and ready, and then runs a login request
 * over SSL. On success, the connection details are stored in the shared ServerConnectionData
 * instance and the settings are written to the workbench preference store. Construction creates
 * the images and fonts, which close disposes. createContents drives createDialogArea, createBasic
 * and createAdvanced, then wires validation, dragging and fonts. The OK button leads to okPressed,
 * then login, isServerReady and LoginRequester. During those requests the SSL library calls back
 * into acceptCertificate, which sets the certificate fields that login and okPressed read
 * afterwards.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Activator;
import com.obmenix.isxc.client.ApplicationWorkbenchWindowAdvisor;
import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.client.Version;
import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.login.model.AboutRequester;
import com.obmenix.isxc.login.model.LoginRequester;
import com.obmenix.isxc.ssl.ISSLCertificateAcceptor;
import com.obmenix.isxc.ssl.ISSLLibrary;
import com.obmenix.isxc.ssl.SSLCertificate;
import com.obmenix.isxc.ssl.SSLLibraryFactory;
import com.obmenix.isxc.util.FipsUtils;
import com.obmenix.isxc.util.Host;
import com.obmenix.isxc.util.HostUtils;
import com.obmenix.isxc.util.Pinger;
import com.obmenix.isxc.widgetutils.ColorPalette;
import com.obmenix.isxc.widgetutils.WidgetUtils;
import com.netbotz.model.server.ServerCapabilities;
import com.netbotz.net.url.Http;
import com.netbotz.net.url.HttpHints;
import com.netbotz.net.url.HttpResult;
import com.netbotz.nls.UnresolvedMemo;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Passes itself as the certificate acceptor when it creates the SSL library, so certificate
 * prompts raised during login come back to acceptCertificate on this instance.
 */
public class LoginDialog extends Dialog implements ISSLCertificateAcceptor {

    /**
     * Constant for when a control should not have the font changed
     */
    private static final String DO_NOT_CHANGE_FONT = "DO_NOT_CHANGE_FONT";

    /**
     * The width of the entire dialog
     */
    private static final int DIALOG_WIDTH = 695;

    /**
     * Constant for finding an alternative path to browsers
     */
    public static final String ALTERNATE_BROWSER_PATH_KEY = "ISXC_CLIENT_ALT_BROWSER_PATH";

    /**
     * Holds the state of the save-info checkbox; loadPreferences reads it into savePwd, which sets
     * the checkbox's initial selection.
     */
    private static final String PREFERENCE_LOGIN_SAVE_PWD = "PREFERENCE_LOGIN_savePwd";

    /**
     * Stored inverted: true means SSL is off. loadPreferences negates it into useSSL, and
     * savePreferences writes !useSSL.
     */
    private static final String PREFERENCE_LOGIN_DONT_USE_SSL = "PREFERENCE_LOGIN_dontuseSSL";

    /**
     * Read into hostname by loadPreferences; savePreferences updates only the list key below, not
     * this one.
     */
    private static final String PREFERENCE_LOGIN_HOSTNAME = "PREFERENCE_LOGIN_hostname";

    private static final String PREFERENCE_LOGIN_USERNAME = "PREFERENCE_LOGIN_username";

    private static final String PREFERENCE_LOGIN_PORT = "PREFERENCE_LOGIN_port";

    /**
     * A comma-separated host list with the most recently used host first, rebuilt by
     * savePreferences and split by setLoginList.
     */
    private static final String PREFERENCE_LOGIN_HOSTNAME_LIST = "PREFERENCE_LOGIN_list";

    /**
     * An unset or zero value leaves connectionTimeout at its default in loadPreferences.
     */
    private static final String PREFERENCE_CONNECTION_TIMEOUT = "PREFERENCE_LOGIN_connection_timeout";

    private static final String EMPTY_STRING = "";

    private static final String LOGIN_DEVICE_ACCESS_ERROR_MSG_KEY = "login.device.access.error";

    /**
     * Compared with both the username and the password field in savePreferences; when both match,
     * a flag owned by ApplicationWorkbenchWindowAdvisor is set.
     */
    private static final Object APC = "apc";

    /**
     * Only the focus-lost port check uses this, to warn when SSL is on but port 80 was typed.
     */
    private static final int PORT = 80;

    /**
     * The fallback port: the preference default in loadPreferences and the value populateFields
     * uses for a null port.
     */
    private static final int SSL_PORT = 443;

    /**
     * Passed to LoginRequester. It is replaced by a nonzero stored preference and by a numeric
     * value in the timeout field when OK is pressed.
     */
    private int connectionTimeout = 10; // seconds

    /**
     * The username field
     */
    private Text tUsername;

    /**
     * The password field
     */
    private Text tPassword;

    /**
     * The port field
     */
    private Text tPort;

    /**
     * The hostname field
     */
    private Combo cHostname;

    /**
     * label and entry for connection timeout
     */
    private Text tConnectionTimeout;

    /**
     * checkbox to save our login information
     */
    private Button bSaveInfo;

    /**
     * The parameters associated in connecting (hostname, port)
     */
    private Composite gConnection;

    /**
     * The username we are logging in with for this session
     */
    private String username;

    /**
     * The password we are logging in with for this session
     */
    private String password = EMPTY_STRING;

    /**
     * The port # we are connecting on for this session
     */
    private int port;

    /**
     * The hostname/ip address we are connecting to
     */
    private String hostname;

    /**
     * Whether or not we are using SSL for this session
     */
    private boolean useSSL;

    /**
     * Whether or not we saved the password or not
     */
    private boolean savePwd;

    /**
     * The SSL library we use for communication, created when needed
     */
    private ISSLLibrary sslLibrary;

    /**
     * The response provided in the ISSLCertificateAcceptor callback method
     */
    private ISSLCertificateAcceptor.Response certificateAcceptResponse;

    /**
     * The ssl keystore file name to use
     */
    private static final String SSL_KEYSTORE_FILENAME = "sma.keystore";
    /**
     * Separator for the stored host list, both when splitting it and when joining it.
     */
    private static final String COMMA = ",";

    /**
     * The main content container widget
     */
    private Composite content;

    /**
     * The certificate management button
     */
    private Hyperlink certsButton;

    /**
     * Created in bindContent, which createDialogArea calls; createContents calls validate on it
     * afterwards, so that order must hold.
     */
    private RequiredFieldListener requiredFieldListener;

	/**
	 * Set to true by acceptCertificate when the prompt is closed without OK, and reset at the
	 * start of each login. isServerReady and login read it to stop quietly instead of showing an
	 * error.
	 */
	private boolean certificateCanceled;

	/**
	 * Cleared by populateFields so that createDialogArea keeps the supplied values instead of
	 * loading the stored ones; it must therefore be set before the dialog is opened.
	 */
	private boolean loadPrefs = true;

	/**
	 * Stays null unless the stored host list is non-empty; createContents then fills the combo
	 * from it instead of the single hostname.
	 */
	private List<String> loginList;

	private final ImageDescriptor gradientImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/bottomGradient.png");

    /**
     * The images built from these descriptors are created in the constructor and disposed in
     * close, so each one exists exactly as long as the dialog.
     */
    private final Image gradientImage;

    private final ImageDescriptor appIconDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/dce57.png");

    private final Image appIcon;

    private final ImageDescriptor titleImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/dce_26pt_black.png");

    private final Image titleImage;

    private final ImageDescriptor ecostruxureITImageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/eit2_199.png");

    private final ImageDescriptor ecostruxureITImageDesc120 = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/eit2_160.png");

    private final Image ecostruxureITImage;

    private final ImageDescriptor electricCityDesc = AbstractUIPlugin.imageDescriptorFromPlugin("com.obmenix.isxc.client",
    		"resources/images/Electric_City577.png");

	private final Image electricCity;

	/**
	 * A transparent copy of electricCity, used as the background of the main content area; both
	 * images are disposed in close.
	 */
	private final Image transparentElectricCity;

	/**
	 * The three Arial fonts are sized from the screen DPI in the constructor and disposed in
	 * close.
	 */
	private final Font smallFont;
	private final Font largeFont;
	private final Font defaultFont;

	/**
	 * Maps dialog button ids to the custom buttons that createButton places outside the standard
	 * button bar, so that getButton can find them.
	 */
	private final HashMap<Integer, Button> buttons = new HashMap<Integer, Button>();

	/**
	 * The error label and its icon start hidden and are shown or hidden together by
	 * setErrorMessage.
	 */
	private Label errorLabel;

	private Label errorImageLabel;

	/**
	 * Drag state shared by the listeners from addDragonListeners: set on drag detect, cleared on
	 * mouse up. lastX and lastY hold the grab point relative to the control.
	 */
	private boolean draggingStarted;

	private int lastX;

	private int lastY;

	/**
	 * Composite holding the certificates link and the timeout field; it is placed in the tab list
	 * as a single stop.
	 */
	private Composite adv;

	private static final int DIALOG_HEIGHT = 473;

	/**
	 * Per-button data flag that the paint listener reads to offset the label while the button is
	 * held down.
	 */
	private static final String MOUSE_DOWN_KEY = "mouseDown";

	/**
	 * Per-button data holding the label text, which the paint listener draws itself.
	 */
	private static final String TEXT_KEY = "text";

	/**
     * Creates the login dialog
     *
     * @param parentShell
     */
    public LoginDialog(Shell parentShell) {
        super(parentShell);
		// NO_TRIM removes the native title bar and border, so moving the window relies on
		// addDragonListeners and the rounded shape comes from configureShell and the region set in
		// createDialogArea.
		setShellStyle(SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
        certificateCanceled = false;
        gradientImage = gradientImageDesc.createImage();
        appIcon = appIconDesc.createImage();
        titleImage = titleImageDesc.createImage();
		// Only the vertical DPI chooses the start size and the footer image: 120 DPI selects the
		// 160 image and a start size of 10, and every other DPI keeps 8.
		int systemDPI = Display.getDefault().getDPI().y;
		double startsize = 8.0;
        if (systemDPI == 120) {
			startsize = 10.0;
			ecostruxureITImage = ecostruxureITImageDesc120.createImage();
        } else {
        	ecostruxureITImage = ecostruxureITImageDesc.createImage();
        }

		// The font shrinks as the DPI rises. At 96 DPI: 8*(2-1)=8, so the fonts are 8, 7 and bold
		// 9. At 120 DPI: 10*(2-1.25)=7.5, floored to 7. At 144 DPI: 8*0.5=4. At 192 DPI the result
		// is 0, and the next line raises it to 4.
		int defaultFontSize = (int) Math.floor(startsize*(2.0 - (systemDPI / 96.0)));
		defaultFontSize = Math.max(defaultFontSize, 4);
		int smallFontSize = defaultFontSize-1;
		int largeFontSize = defaultFontSize+1;
		FontData defaultFontData = new FontData("Arial", defaultFontSize, SWT.NONE);
		defaultFont = new Font(Display.getDefault(), new FontData[]{defaultFontData});
		FontData smallFontData = new FontData("Arial", smallFontSize, SWT.NONE);
		smallFont = new Font(Display.getDefault(), new FontData[]{smallFontData});
		FontData largeFontData = new FontData("Arial", largeFontSize, SWT.BOLD);
		largeFont = new Font(Display.getDefault(), new FontData[]{largeFontData});
        electricCity = electricCityDesc.createImage();
        // The images and fonts are created here rather than in createContents because the final
        // fields must be assigned in the constructor; close disposes each of them.
        transparentElectricCity = WidgetUtils.getTransparentImage(electricCity, 50);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets
     * .Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        // Gives the trimless shell rounded corners; the title text is set even though NO_TRIM
        // shows no title bar.
        DialogUtils.addRoundedCorners(newShell, 10);
        newShell.setText(Messages.loginWelcome);
        super.configureShell(newShell);
    }

    @Override
    public boolean close() {
        // Disposes exactly the images and fonts that the constructor created, before the shell
        // closes; images taken from JFaceResources are not disposed here.
        gradientImage.dispose();
        appIcon.dispose();
        titleImage.dispose();
        ecostruxureITImage.dispose();
        electricCity.dispose();
        transparentElectricCity.dispose();
		smallFont.dispose();
		largeFont.dispose();
		defaultFont.dispose();
        return super.close();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#getInitialSize()
     */
    @Override
    protected Point getInitialSize() {
		// Asks the shell for its size with the fixed width and height hints, so the dialog opens
		// at about 695 by 473 regardless of its content.
		return getShell().computeSize(DIALOG_WIDTH, DIALOG_HEIGHT, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
	protected Control createContents(Composite parent) {
        // Replaces the standard JFace content: no button bar is created here, and the OK and
        // Cancel buttons are built inside createBasic instead.
        Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_LIGHTEST_GRAY"));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        applyDialogFont(composite);
        initializeDialogUnits(composite);
        // Building the dialog area also runs bindContent, which creates requiredFieldListener, so
        // the validate call must follow it.
        dialogArea = createDialogArea(composite);
        // Sets the initial enabled state of OK from the username, password and port fields as they
        // were filled from preferences or populateFields.
        requiredFieldListener.validate();
        draggingStarted = false;
        lastX = 0;
		lastY = 0;
		// Runs after every widget exists, because it walks the tree once and attaches listeners
		// only to the controls present at that moment.
		addDragonListeners(composite);
		// Also runs after the tree is built; controls tagged DO_NOT_CHANGE_FONT keep the font they
		// were given.
		setDefaultFont(composite);
		// The combo is filled here, after the area is built. With a stored list such as "b,a", the
		// items are b and a; without one, the single hostname is added if it is non-empty.
		if (loginList != null && !loginList.isEmpty()) {
			for (String hostname : loginList) {
				cHostname.add(hostname);
			}
		} else if (!hostname.isEmpty()) {
			cHostname.add(hostname);
		}
		// Shows the first item in the text field; with no items, SWT ignores an out-of-range
		// select and the field stays empty.
		cHostname.select(0);
        return composite;
    }

	/**
	 * Walks the control tree depth first, giving every Label, Text, Button, Combo and Hyperlink
	 * the DPI-scaled default font unless the control carries the DO_NOT_CHANGE_FONT data key.
	 */
	private void setDefaultFont(Control cont) {
		if ((cont instanceof Label || cont instanceof Text || cont instanceof Button
		 || cont instanceof Combo || cont instanceof Hyperlink)
		 && cont.getData(DO_NOT_CHANGE_FONT) == null) {
			cont.setFont(defaultFont);
		}
		if (cont instanceof Composite) {
			Control[] children = ((Composite)cont).getChildren();
			for (Control control : children) {
				setDefaultFont(control);
			}
		}
	}

	/**
	 * Makes the trimless window draggable from any composite or label, recursing into composites.
	 * Text, Combo, Button and Hyperlink controls get no listeners, so they keep their normal mouse
	 * handling.
	 */
	private void addDragonListeners(Control cont) {
		if (cont instanceof Composite || cont instanceof Label) {
			cont.addDragDetectListener(new DragDetectListener() {
				@Override
				public void dragDetected(DragDetectEvent e) {
					draggingStarted = true;
					lastX = e.x;
					lastY = e.y;
				}
			});
			cont.addMouseMoveListener(new MouseMoveListener() {
				@Override
				public void mouseMove(MouseEvent e) {
					if (draggingStarted) {
						Point loc = getShell().getLocation();
						// The grab point is not updated while moving, because e.x is relative to
						// the control, which moves with the shell. For example, grabbed at x=100
						// and moved to e.x=105: deltaX=-5, the shell moves 5 to the right, and
						// point 100 is back under the cursor.
						int deltaX = lastX-e.x;
						int deltaY = lastY-e.y;
						getShell().setLocation(loc.x-deltaX, loc.y-deltaY);;
					}
				}
			});
			cont.addMouseListener(new MouseListener() {

				@Override
				public void mouseUp(MouseEvent e) {
					// Mouse up ends the drag, so later mouse moves no longer shift the shell until
					// another drag is detected.
					if (draggingStarted) {
						draggingStarted = false;
					}
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
				}
			});
		}
		if (cont instanceof Composite) {
			Control[] children = ((Composite)cont).getChildren();
			for (Control control : children) {
				addDragonListeners(control);
			}
		}
	}

    @Override
    protected Control createDialogArea(Composite parent) {
    	// Loads preferences unless populateFields ran earlier, so the values that createBasic
    	// writes into the fields come from one source or the other.
    	if (loadPrefs ) {
    		loadPreferences();
    	}
        GridData data;
        GridLayout gl;
        Composite contents = new Composite(parent, SWT.NONE);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        contents.setLayoutData(data);
        contents.setLayout(gl);
		// Clips the content to a rounded box inset by 7 pixels on each side: 681 by 459 for the
		// 695 by 473 dialog.
		Rectangle r = new Rectangle(7,7,DIALOG_WIDTH-14,DIALOG_HEIGHT-14);
		contents.setRegion(DialogUtils.regionRoundedBox(r,6,30));
        Composite top = new Composite(contents, SWT.NONE);
		top.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        top.setLayoutData(data);
        gl = new GridLayout();
        gl.marginHeight = 0;
        gl.marginWidth = 33;
        gl.verticalSpacing = 0;
        top.setLayout(gl);
        top.setBackgroundMode(SWT.INHERIT_FORCE);
		// Two thin full-width bars under the header, 1 and 4 pixels high, separating it from the
		// form.
		Composite topBar1 = new Composite(contents, SWT.NONE);
		topBar1.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.heightHint = 1;
        topBar1.setLayoutData(data);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        topBar1.setLayout(gl);
		Composite topBar2 = new Composite(contents, SWT.NONE);
		topBar2.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_MID_RED"));
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.heightHint = 4;
		topBar2.setLayoutData(data);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		topBar2.setLayout(gl);
		Composite centerThis = new Composite(top, SWT.NONE);
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		centerThis.setLayoutData(data);
		gl = new GridLayout(3, false);
		gl.marginHeight = 0; gl.marginTop = 15; gl.marginBottom = 5; gl.verticalSpacing = 0; gl.horizontalSpacing = 0;
		centerThis.setLayout(gl);
        Label image = new Label(centerThis, SWT.NONE);
        image.setImage(appIcon);
        data = new GridData(SWT.LEFT, SWT.FILL, true, false);
        data.horizontalIndent = 0;
        image.setLayoutData(data);
        Label name = new Label(centerThis, SWT.NONE);
        name.setImage(titleImage);
        data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        data.horizontalIndent = 33;
        name.setLayoutData(data);
        Label version = new Label(centerThis, SWT.NONE);
		version.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_BLACK"));
		version.setFont(largeFont);
		version.setData(DO_NOT_CHANGE_FONT, Boolean.TRUE);
		version.setText(Version.getCurrentAppVersion().toString());
        data = new GridData(SWT.LEFT, SWT.TOP, true, false);
        data.verticalIndent = 16;
        data.horizontalIndent = 3;
        version.setLayoutData(data);
        // The form area fills the remaining height. It has two columns (a spacer and the
        // connection fields) and the faded city image as its background, which INHERIT_FORCE
        // passes on to its children.
        content = new Composite(contents, SWT.NONE);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = DIALOG_WIDTH;
        content.setLayoutData(data);
        gl = new GridLayout(2, false);
        gl.marginTop = 62; gl.marginWidth = 33; gl.verticalSpacing = 0;
        content.setLayout(gl);
        content.setBackgroundImage(transparentElectricCity);
        content.setBackgroundMode(SWT.INHERIT_FORCE);
        createBasic(content);
        Composite bottom = new Composite(contents, SWT.NONE);
        bottom.setBackgroundImage(gradientImage);
        bottom.setBackgroundMode(SWT.INHERIT_FORCE);
        data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.heightHint = 63;
        bottom.setLayoutData(data);
        gl = new GridLayout(3, false);
        gl.marginWidth = 33;
        gl.verticalSpacing = 30;
        bottom.setLayout(gl);
		Composite copyrightComp = new Composite(bottom, SWT.NONE);
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		copyrightComp.setLayoutData(data);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0; gl.marginWidth = 0; gl.verticalSpacing = 2;
        copyrightComp.setLayout(gl);
        Label copyright = new Label(copyrightComp, SWT.WRAP);
        data = new GridData(SWT.LEFT, SWT.FILL, true, true);
		int imagewidth = ecostruxureITImage.getBounds().width;
		int remainingspace = 620 - imagewidth;
		data.widthHint = (remainingspace);
        copyright.setLayoutData(data);
		copyright.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		copyright.setText(Messages.schneiderCopyrightLine1);
        Label copyright2 = new Label(copyrightComp, SWT.WRAP);
		copyright2.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		copyright2.setText(Messages.schneiderCopyrightLine2);
		copyright2.setFont(smallFont);
		copyright2.setData(DO_NOT_CHANGE_FONT, Boolean.TRUE);
		Label schneider = new Label(bottom, SWT.NONE);
		schneider.setImage(ecostruxureITImage);
		data = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		schneider.setLayoutData(data);
        // Must run after createBasic, since it attaches listeners to the fields and link that
        // createBasic made.
        bindContent();
        // The first expiry check also creates the SSL library, using the port shown in the port
        // field at this point.
        if (checkForExpiredCertificates()) {
            setErrorMessage(Messages.certificateExpiredLabel);
        }
        // Installs the tab highlighting over the whole parent after all controls exist.
        WidgetUtils.addTabHighlighting(parent);
        return content;
    }

    protected Control createBasic(Composite parent) {
        GridData data;
        GridLayout gl;
		// An empty label with a 245-pixel height hint fills the first column and sets the minimum
		// height of the form row.
		Label eye = new Label(parent, SWT.NONE);
		data = new GridData(SWT.LEFT, SWT.TOP, false, false);
		data.heightHint = 245;
		eye.setLayoutData(data);
        // A four-column grid. Row one holds the host label and combo plus the port label and
        // field. Each later row starts with a label, followed by one widget spanning the other
        // three columns.
        gConnection = new Composite(parent, SWT.NONE);
        gl = new GridLayout(4, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
        gConnection.setLayout(gl);
		data = new GridData(SWT.RIGHT, SWT.FILL, true, true);
        gConnection.setLayoutData(data);
		Label lHostname = new Label(gConnection, SWT.NONE);
		lHostname.setText(Messages.usernamePasswordLabel);
		lHostname.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		cHostname = new Combo(gConnection, SWT.BORDER);
		cHostname.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
		cHostname.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
		Label lPort = new Label(gConnection, SWT.NONE);
        lPort.setText(Messages.port);
		lPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		tPort = new Text(gConnection, SWT.BORDER);
		GridData portData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		WidgetUtils.setGridDataBoundsForNumbers(portData, 4);
		tPort.setLayoutData(portData);
        tPort.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
        // Five characters are enough for any port up to 65535; the verify listener in
        // portFieldValidation keeps the input to digits.
        tPort.setTextLimit(5);
		tPort.setText(String.valueOf(port));
		tPort.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// An empty port (the field takes only digits) has nothing to warn about.
				if (EMPTY_STRING.equals(tPort.getText())) return;
				int portValue = Integer.parseInt(tPort.getText());
				// This local is always true, so the check compares the port against SSL being on:
				// typing 80 shows the warning with the enabled wording, and 443 passes silently.
				boolean useSSL = true;

				// Warn when the port does not match the SSL setting
				if ((portValue == PORT && useSSL)
				 || (portValue == SSL_PORT && !useSSL)) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
					messageBox.setText(Messages.sslPortMismatch);
					String sslUse = useSSL ? Messages.enabled : Messages.disabled;
					messageBox.setMessage(NLS.bind(Messages.sslPortMismatchMessage,
							new Object[]{Integer.valueOf(portValue), sslUse}));
					messageBox.open();
				}
			}
		});
		Label lUsername = new Label(gConnection, SWT.NONE);
		lUsername.setText(Messages.loginDialogUsername);
		lUsername.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		tUsername = new Text(gConnection, SWT.BORDER);
		tUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		tUsername.setText(username);
		tUsername.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
		Label lPassword = new Label(gConnection, SWT.NONE);
		lPassword.setText(Messages.loginDialogPassword);
		lPassword.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		tPassword = new Text(gConnection, SWT.BORDER | SWT.PASSWORD);
		tPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		tPassword.setText(password);
		tPassword.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
		// Blank labels fill the first column so that the advanced area, button row and error area
		// line up under the input fields.
		Label blank = new Label(gConnection, SWT.NONE);
		blank.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		createAdvanced(gConnection);
		blank = new Label(gConnection, SWT.NONE);
		blank.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Composite buttonComp = new Composite(gConnection, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		buttonComp.setLayout(gl);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 3, 1));
		// The checkbox starts from savePwd, which comes from the stored preference or stays false
		// after populateFields.
		bSaveInfo = new Button(buttonComp, SWT.CHECK);
		bSaveInfo.setText(Messages.loginDialogSaveInfo);
		bSaveInfo.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, true, 1, 1));
		bSaveInfo.setSelection(savePwd);
		// Create OK button
		Composite buttonComp2 = new Composite(buttonComp, SWT.NONE);
		buttonComp2.setLayoutData(data);
		gl = new GridLayout(0, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		buttonComp2.setLayout(gl);
		buttonComp2.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 1, 1));
		Composite buttonComp3 = new Composite(buttonComp, SWT.NONE);
		buttonComp3.setLayoutData(data);
		gl = new GridLayout(0, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		buttonComp3.setLayout(gl);
		buttonComp3.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 1, 1));
		// SWT lays out children in order, so on Linux the Cancel holder moves ahead of the OK
		// holder and Cancel appears first; elsewhere OK comes first.
		if (System.getProperty("os.name").toLowerCase().contains("linux")) {
			buttonComp3.moveAbove(buttonComp2);
		}
		// Both holders start with zero grid columns; createButton adds the one column each button
		// needs.
		Button okButton = createButton(buttonComp2, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		addButtonListeners(okButton);
		Button cancelBtn = createButton(buttonComp3, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		addButtonListeners(cancelBtn);
		blank = new Label(gConnection, SWT.NONE);
		blank.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		// Keeps a fixed 62-pixel-high row for the error icon and text, so showing an error does
		// not change the layout.
		Composite errorComp = new Composite(gConnection, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		errorComp.setLayout(gl);
	    data = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 3, 1);
	    data.heightHint = 62;
		errorComp.setLayoutData(data);
		this.errorImageLabel = new Label(errorComp, SWT.NONE);
		this.errorImageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		errorImageLabel.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));
		errorImageLabel.setVisible(false);
		this.errorLabel = new Label(errorComp, SWT.WRAP);
		data = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		data.widthHint = 200;
		errorLabel.setLayoutData(data);
		errorLabel.setText(Messages.certificateExpiredLabel);
		errorLabel.setVisible(false);
		// Tab order: host, username, password, port, the advanced group, then the button row.
		gConnection.setTabList(new Control[]{cHostname, tUsername, tPassword, tPort, adv, buttonComp});
		return gConnection;
    }

	/**
	 * Draws the flat buttons by hand. The paint listener reads the label from TEXT_KEY and the
	 * pressed state from MOUSE_DOWN_KEY, and the mouse listener keeps MOUSE_DOWN_KEY current.
	 */
	private void addButtonListeners(Button button) {
		final PaintListener pl = new PaintListener() {
		    public void paintControl(PaintEvent e) {
		        Button button = (Button) e.widget;
		        String text = (String)button.getData(TEXT_KEY);

		        GC gc = e.gc;
		        // The border is 1 pixel thick, or 2 when the button has focus. It is drawn by
		        // filling the outer color and then an inset rectangle of the fill color.
		        int borderSize = 1;
		        Point textSize = gc.textExtent(text, SWT.DRAW_MNEMONIC);
		        if (button.isFocusControl()) {
		        	borderSize = 2;
		        }
		        gc.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_BLACK"));
		        gc.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
		        gc.fillRectangle(button.getBounds().x, button.getBounds().y, button.getBounds().width, button.getBounds().height);
		        if (button.isEnabled()) {
			        gc.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_BLACK"));
			        gc.fillRectangle(button.getBounds().x, button.getBounds().y, button.getBounds().width, button.getBounds().height);
			        gc.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
			        gc.fillRectangle(button.getBounds().x+borderSize, button.getBounds().y+borderSize, button.getBounds().width-(2*borderSize), button.getBounds().height-(2*borderSize));
		        } else {
			        gc.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
			        gc.fillRectangle(button.getBounds().x, button.getBounds().y, button.getBounds().width, button.getBounds().height);
			        gc.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_LIGHTEST_GRAY"));
			        gc.fillRectangle(button.getBounds().x+borderSize, button.getBounds().y+borderSize, button.getBounds().width-(2*borderSize), button.getBounds().height-(2*borderSize));
		        }
		        int width = button.getBounds().width;
		        int height = button.getBounds().height;
		        gc.setFont(button.getFont());
		        // Centers the text, shifted 1 pixel down and right while pressed. For example, an
		        // 80 by 30 button with 20 by 14 text draws at (30,8), or (31,9) when pressed. This
		        // cast needs the flag that createButton sets before the first paint.
		        if ((Boolean) button.getData(MOUSE_DOWN_KEY)) {
    				gc.drawText(text, ((width - textSize.x)/2) + 1, ((height - textSize.y)/2) + 1, true);
		        } else {
		        	// A disabled label is drawn twice: white, offset by one pixel, then gray on
		        	// top, which gives an embossed look.
		        	if (!button.isEnabled()) {
		        		gc.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
		        		gc.drawText(text, ((width - textSize.x)/2) + 1, ((height - textSize.y)/2) + 1, true);
				        gc.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_GRAY"));
		        	}
    				gc.drawText(text, ((width - textSize.x)/2), ((height - textSize.y)/2), true);
		        }
		    }
		  };

		final MouseListener ml = new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				((Button) e.widget).setData(MOUSE_DOWN_KEY, Boolean.TRUE);
				super.mouseDown(e);
			}
			@Override
			public void mouseUp(MouseEvent e) {
				((Button) e.widget).setData(MOUSE_DOWN_KEY, Boolean.FALSE);
				super.mouseUp(e);
			}
		};
		button.addMouseListener(ml);
		button.addPaintListener(pl);
	}

	/**
	 * Builds a flat, hand-painted button inside the given holder instead of the JFace button bar,
	 * and registers it in the buttons map so that getButton and the required-field check can reach
	 * it.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		//Increment the number of columns in the button bar
		((GridLayout)parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.FLAT);
		button.setData(TEXT_KEY, label);
		button.setData(MOUSE_DOWN_KEY, Boolean.FALSE);
		button.setFont(JFaceResources.getDialogFont());
		// The widget's plain data holds the id, which the selection listener passes to
		// buttonPressed; JFace's Dialog then routes OK and Cancel to okPressed and cancelPressed.
		button.setData(Integer.valueOf(id));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData()).intValue());
			}
		});

		// As the shell's default button, OK is triggered by Enter from the text fields.
		if (defaultButton) {
			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
		}
		buttons.put(id, button);
		setButtonLayoutData(button);
		return button;
	}

    /**
     * Overridden because these buttons are not registered with the base Dialog; the lookup returns
     * null for any id that createButton never created.
     */
    protected Button getButton(int id) {
	return buttons.get(id);
    }

    /**
     * Spans three columns of the connection grid and wraps a three-column row: the certificates
     * link, the timeout label and the timeout field.
     */
    protected void createAdvanced(Composite parent) {
		adv = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0; gl.marginWidth = 0; gl.verticalSpacing = 0;
		adv.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		adv.setLayoutData(gd);
		adv.setBackgroundMode(SWT.INHERIT_FORCE);
		Composite inner = new Composite(adv, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 3;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        inner.setLayout(gl);
        createInnerAdvanced(inner);
	}

	private void createInnerAdvanced(Composite inner) {
		// The certificates link gets its listener later, in bindSSLContent.
		certsButton = new Hyperlink(inner, 8);
		certsButton.setText(Messages.viewCertificatesButton);
		certsButton.setUnderlined(false);
		certsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		certsButton.setForeground(ColorPalette.getInstance().getColor("SCHNEIDER_MID_BLUE"));
		Label lConnectionTimeout = new Label(inner, SWT.NONE);
		lConnectionTimeout.setText(Messages.connectionTimeout);
		lConnectionTimeout.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		lConnectionTimeout.setToolTipText(Messages.connectionTimeoutToolTip);
		tConnectionTimeout = new Text(inner, SWT.BORDER);
		GridData connectionTimeoutData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		WidgetUtils.setGridDataBoundsForNumbers(connectionTimeoutData, 4);
		tConnectionTimeout.setLayoutData(connectionTimeoutData);
		// The timeout field has no digit filter; okPressed keeps the previous timeout when the
		// text does not parse.
		tConnectionTimeout.setTextLimit(5);
		tConnectionTimeout.setText(Integer.toString(connectionTimeout));
		tConnectionTimeout.setToolTipText(Messages.connectionTimeoutToolTip);
		tConnectionTimeout.setBackground(ColorPalette.getInstance().getColor("SCHNEIDER_WHITE"));
	}

   /**
    * Shows the given error message, or hides the error area when null.
    *
    * @param message
    */
   private void setErrorMessage(String message) {
       if (message == null) {
           errorLabel.setVisible(false);
           errorImageLabel.setVisible(false);
       } else {
           errorLabel.setVisible(true);
           errorImageLabel.setVisible(true);
           errorLabel.setText(message);
       }
   }

   /**
     * Convenience function for checking if any certificates have expired
     * @return true if certificates have an expired cert, false if none
     */
    private boolean checkForExpiredCertificates() {
        boolean result = false;
        try {
            // Stops at the first expired certificate. On SSLException an error is shown and false
            // is returned, as it is when the library could not be created (already reported).
            ISSLLibrary library = getSSLLibrary();
            if (library == null) {
                return false;
            }
            // Compares each certificate's expiry with the current time, so a certificate that
            // expired a moment ago counts as expired.
            List<SSLCertificate> certificates = library.getCertificates(true);
            Calendar now = Calendar.getInstance();
            for (SSLCertificate certificate : certificates) {
                if (certificate.getExpires().before(now.getTime())) {
                    result = true;
                    break;
                }
            }
        } catch (SSLException e) {
        	MessageDialog.openError(getShell(), Messages.errorTitle, Messages.checkForExpiredFailedMessage);
        }
        return result;
    }

    /**
     * Set up to content in the dialog
     */
    protected void bindContent() {
        // The SSL binding uses certsButton, the port filter uses tPort, and the required-field
        // listener uses the text fields; all must already exist, and setFocus runs last.
        bindSSLContent();
        portFieldValidation();
        bindRequiredFieldValidation();
        setFocus();
    }

    /**
     * The host combo is not in this list, so only username, password and port decide whether OK is
     * enabled.
     */
    private void bindRequiredFieldValidation() {
        requiredFieldListener = new RequiredFieldListener();
        requiredFieldListener.add(tUsername);
        requiredFieldListener.add(tPassword);
        requiredFieldListener.add(tPort);
    }

    /**
     * Focuses the first empty field in the order host, username, password, port; when all are
     * filled, focus is left as it is.
     */
    protected void setFocus() {
        if (EMPTY_STRING.equals(cHostname.getText())) {
        	cHostname.setFocus();
        } else if (EMPTY_STRING.equals(tUsername.getText())) {
            tUsername.setFocus();
        } else if (EMPTY_STRING.equals(tPassword.getText())) {
            tPassword.setFocus();
        } else if (EMPTY_STRING.equals(tPort.getText())) {
            tPort.setFocus();
        }
    }

    protected void bindSSLContent() {
        // setup the hyperlink to allow us
        // to view the managed certs
        certsButton.addHyperlinkListener(new IHyperlinkListener() {

            public void linkExited(HyperlinkEvent e) {
            }

            public void linkEntered(HyperlinkEvent e) {
            }

            // After the certificates dialog closes, expiry is checked again, so deleting an
            // expired certificate hides the error and an expired one still present keeps it shown.
            public void linkActivated(HyperlinkEvent e) {
                ViewCertificatesDialog dialog = new ViewCertificatesDialog(
                        getShell(), getSSLLibrary());
                dialog.open();
                if (checkForExpiredCertificates()) {
                    setErrorMessage(Messages.certificateExpiredLabel);
                } else {
                    setErrorMessage(null);
                }
            }
        });
    }

    /**
     * Only lets digits be typed into the port field
     */
   private void portFieldValidation() {
       tPort.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                try {
                    // Each insertion must parse as an int or it is rejected; an empty e.text, as
                    // when deleting, is always let through.
                    Integer.parseInt(e.text);
                } catch (Exception ex) {

                    if (!EMPTY_STRING.equals(e.text)) {
                        e.doit = false;
                    }
                }
            }
        });
    }

    /**
     * Creates the library lazily and caches it, so the port used is the one in the field at the
     * first call, and later edits to the port do not rebuild it.
     */
    private ISSLLibrary getSSLLibrary() {
        if (sslLibrary == null) {
            try {
                IPath path = Activator.getDefault().getStateLocation();
                // The keystore file lives in the plugin's state location. This dialog is passed as
                // the acceptor, so certificate prompts during requests come back to
                // acceptCertificate.
                sslLibrary = SSLLibraryFactory.createSSLLibrary(new File(
                        path.toString() + File.separator + SSL_KEYSTORE_FILENAME),
                        this, Integer.parseInt(tPort.getText()), FipsUtils.isFipsMode());
            } catch (SSLException e) {
                // On failure the library stays null and the certificates link is disabled; a later
                // call tries to create it again and shows this error again if that fails.
                MessageBox errorMessage = new MessageBox(new Shell(),
                        SWT.ICON_ERROR);
                errorMessage.setText(Messages.error);
                errorMessage.setMessage(Messages.sslLibraryCreationFailure);
                errorMessage.open();
                certsButton.setEnabled(false);
            }
        }
        return sslLibrary;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Copies the fields into the session values before any network work, so login and
        // savePreferences use the same snapshot.
        username = tUsername.getText();
        password = tPassword.getText();
        hostname = cHostname.getText();
        // The required-field check keeps OK disabled while the port is empty, and the verify
        // listener allows only digits, so this parse normally has digits to work on.
        port = Integer.parseInt(tPort.getText());
        // SSL is always used for a login from this dialog, whatever the stored preference said.
        useSSL = true;
        savePwd = bSaveInfo.getSelection();
        try {
            connectionTimeout = Integer.parseInt(tConnectionTimeout.getText());
        } catch (NumberFormatException e) {
            // An empty or non-numeric timeout keeps the previous one.
        }
		boolean isValidIp = false;
		try {
			// If the ping throws, its own error is shown and isValidIp stays false, so the
			// invalid-address message follows as well.
			isValidIp = Pinger.ping(hostname, port, 30);
		} catch (Exception e) {
			MessageDialog.openError(getShell(), Messages.errorTitle, Messages.checkValidIPFailedMessage);
		}

		// Returning here leaves the dialog open so the user can correct the address.
		if (!isValidIp) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			messageBox.setText(Messages.invalidAddressTitle);
			messageBox.setMessage(Messages.invalidAddressMessage);
			messageBox.open();
			return;
		}

        if (useSSL) {
            // Make sure the SSL library has been created
            getSSLLibrary();
        }

        // if we make it here, then we are good to attempt a login with the
        // appropriate credentials
        boolean isLoggedIn = login(username, password, hostname, port, useSSL);
        // Closes only when login succeeded and the certificate was not explicitly refused. A null
        // response, when no prompt was shown, counts as acceptable. The preferences are saved
        // before super.okPressed sets the OK return code and closes.
        if (isLoggedIn
                && ((useSSL && certificateAcceptResponse != ISSLCertificateAcceptor.Response.NotAccepted) || !useSSL)) {
            savePreferences();
            super.okPressed();
        }
    }

    /**
     * Returns true only when LoginRequester succeeds and returns a user. In that case the shared
     * ServerConnectionData receives host, port, SSL flag, user, MAC address, server grade and
     * server version. Failures are reported in message boxes, except a cancelled certificate
     * prompt, which is silent.
     */
    public boolean login(String username, String password, String hostname, int port, boolean useSSL) {
		boolean result = false;
		// Clears the certificate state from any earlier attempt, so only prompts raised during
		// this login affect the result.
		certificateCanceled = false;
		certificateAcceptResponse = null;
		Host host = HostUtils.resolve(hostname, port, useSSL);

		// Registers the credentials with the HTTP layer before any request, so both the readiness
		// probe and the login request can authenticate.
		Http.saveAuthentication(hostname, username, password.toCharArray(), false);
		Http.addAuthentication(hostname, port, "InfraStruXure Central", username, password);
		// Stops before the login request when the startup page reports the server as not running,
		// starting up or shutting down, or when a certificate prompt was cancelled.
		if (!isServerReady(host)) {
			return false;
		}

       try {
			// The user-entered timeout goes to the login request; the readiness probe and the
			// about request are built without it.
			LoginRequester loginRequester = new LoginRequester(host, connectionTimeout);
           loginRequester.run();
           if (loginRequester.isSuccess() && loginRequester.getUser() != null) {
               result = true;
               // The singleton is filled only after a successful login, so a failed attempt leaves
               // the previous connection data unchanged.
               ServerConnectionData instance = ServerConnectionData.getInstance();
               instance.setServer(hostname);
               instance.setPort(port);
               instance.setUsingSSL(useSSL);
               instance.setUser(loginRequester.getUser());
               ServerCapabilities serverCapabilities = loginRequester.getServerCapabilities();
               instance.setMacAddress(serverCapabilities.getMacAddress());
               instance.setServerGrade(serverCapabilities.getServerGrade());
               // A second request fetches the server version once the login has succeeded.
               AboutRequester aboutRequester = new AboutRequester(host);
               aboutRequester.run();
               instance.setServerVersion(aboutRequester.getServerVersion());
           } else {
			// A null title means no message box. That happens when the certificate prompt was
			// cancelled, and when an unresolved memo carries a key other than the device-access
			// one.
			String failTitle = null;
			String failMessage = null;
            if (loginRequester.getHttpResult().isUnauthorized()) {
				failTitle = Messages.loginErrorTitleCredentialsError;
				failMessage = Messages.loginErrorNoAccess;
			} else if(certificateCanceled) {
				failTitle = null;
				failMessage = null;
            } else if (loginRequester.getHttpResult().isBadCertificate() && !certificateCanceled) {
				failTitle = Messages.badCertTitle;
				failMessage = Messages.badCertMessage;
            } else if (loginRequester.getHttpError().getMemo() instanceof UnresolvedMemo) {
                UnresolvedMemo memo = (UnresolvedMemo) loginRequester
                        .getHttpError().getMemo();
                if (memo.getMsgKey().equals(LOGIN_DEVICE_ACCESS_ERROR_MSG_KEY)) {
					failTitle = Messages.loginDeviceAccessErrorTitle;
					failMessage = Messages.loginDeviceAccessError;
                }
            } else {
				failTitle = Messages.loginErrorTitleCredentialsError;
				failMessage = Messages.loginErrorNoAccess;
			}
			if (failTitle != null) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
				messageBox.setText(failTitle);
				messageBox.setMessage(failMessage);
				messageBox.open();
           }
			}
		} catch (NullPointerException e) {
			String failTitle = Messages.loginErrorGeneric;
			String failMessage = Messages.loginErrorGenericMessage;
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			messageBox.setText(failTitle);
			messageBox.setMessage(failMessage);
			messageBox.open();
        } catch (RuntimeException e) {
            result = false;
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			messageBox.setText(Messages.loginErrorGeneric);
			messageBox.setMessage(Messages.loginErrorGenericMessage);
			messageBox.open();
        }
 		return result;
   }

	/**
	 * Presets the field values and turns off preference loading; it must be called before the
	 * dialog is opened. Null strings become empty and a null port becomes 443. A non-numeric port
	 * throws NumberFormatException here, and the stored host list is not loaded.
	 */
	public void populateFields(String username, String password, String hostname, String port) {
		this.username = username == null ? EMPTY_STRING : username;
		this.password = password == null ? EMPTY_STRING : password;
		this.hostname = hostname == null ? EMPTY_STRING : hostname;
		this.port = port == null ? SSL_PORT : Integer.parseInt(port);
		loadPrefs = false;
	}

	/**
     * Loads the login settings from the preference store.
     */
    private void loadPreferences() {
        // Reads from the workbench preference store. Keys that were never stored come back as
        // empty strings, zero or false.
        IPreferenceStore preferenceStore = PlatformUI.getPreferenceStore();
        // load persisted settings
        this.port = preferenceStore.getInt(PREFERENCE_LOGIN_PORT);
        // The first read returns 0 when no port is stored. After the default is registered, the
        // second read returns 443 for the same case, and a stored port comes back unchanged from
        // both reads.
        preferenceStore.setDefault(PREFERENCE_LOGIN_PORT, SSL_PORT);
        this.username = preferenceStore.getString(PREFERENCE_LOGIN_USERNAME);
        this.hostname = preferenceStore.getString(PREFERENCE_LOGIN_HOSTNAME);
		String loginListString = preferenceStore.getString(PREFERENCE_LOGIN_HOSTNAME_LIST);
		if (loginListString != null && !loginListString.isEmpty()) {
			setLoginList(loginListString);
		}
		this.port = preferenceStore.getInt(PREFERENCE_LOGIN_PORT);
		// Inverts the stored do-not-use flag, so a store with no entry gives useSSL true.
		useSSL = !preferenceStore.getBoolean(PREFERENCE_LOGIN_DONT_USE_SSL);
		savePwd = preferenceStore.getBoolean(PREFERENCE_LOGIN_SAVE_PWD);
		int timeout = preferenceStore.getInt(PREFERENCE_CONNECTION_TIMEOUT);
		// Zero, the value for an unset key, keeps the 10-second default.
		if (timeout != 0) {
			connectionTimeout = timeout;
		}
	}

	/**
	 * Replaces loginList with the comma-separated entries. StringTokenizer drops empty entries, so
	 * "a,,b" gives [a, b].
	 */
	private void setLoginList(String loginListString) {
		StringTokenizer st = new StringTokenizer(loginListString, COMMA);
		loginList = new ArrayList<>();
		while (st.hasMoreTokens()) {
			loginList.add(st.nextToken());
		}
	}

	/**
	 * Runs only after a successful login from okPressed. It stores the username only when the
	 * checkbox is ticked; the password is not written by this method.
	 */
	private void savePreferences() {
		IPreferenceStore preferenceStore = PlatformUI.getPreferenceStore();
		// save persisted settings
		if (bSaveInfo.getSelection()) {
			preferenceStore.setValue(PREFERENCE_LOGIN_USERNAME, username);
		} else {
			preferenceStore.setValue(PREFERENCE_LOGIN_USERNAME, EMPTY_STRING);
		}
		// Moves the current host to the front without duplicates. For stored "b,a,c" and host "a"
		// the result is "a,b,c". For a host not yet in the list, "x" becomes "x,b,a,c". With
		// nothing stored, only the host is saved.
		String currentList = preferenceStore.getString(PREFERENCE_LOGIN_HOSTNAME_LIST);
		StringBuilder newList = new StringBuilder(hostname);
		// contains is a substring test, so host "a" against "ab,c" takes the token branch and
		// yields "a,ab,c"; only exact token matches are dropped.
		if (currentList.contains(hostname)) {
			StringTokenizer st = new StringTokenizer(currentList, COMMA);
			while (st.hasMoreTokens()) {
				String curString = st.nextToken();
				if (!curString.equals(hostname)) {
					newList.append(COMMA);
					newList.append(curString);
				}
			}
		} else if (!currentList.isEmpty()) {
			newList.append(COMMA).append(currentList);
		}
		// Compares the live field texts, not the saved copies, and only ever sets this flag to
		// true; it is not cleared here.
		if (APC.equals(tUsername.getText()) && APC.equals(tPassword.getText())) {
			preferenceStore.setValue(ApplicationWorkbenchWindowAdvisor.PREFERENCE_USING_DEFAULT_CREDS, true);
		}
		// The port, the inverted SSL flag, the checkbox state and the timeout are saved on every
		// successful login, whether or not the checkbox is ticked.
		preferenceStore.setValue(PREFERENCE_LOGIN_HOSTNAME_LIST, newList.toString());
		preferenceStore.setValue(PREFERENCE_LOGIN_PORT, port);
		preferenceStore.setValue(PREFERENCE_LOGIN_DONT_USE_SSL, !useSSL);
		preferenceStore.setValue(PREFERENCE_LOGIN_SAVE_PWD, savePwd);
		preferenceStore.setValue(PREFERENCE_CONNECTION_TIMEOUT, connectionTimeout);
    }

    /**
     * Listens to every registered field and enables OK only when none of them is empty or
     * whitespace.
     */
    class RequiredFieldListener implements ModifyListener {

        List<Text> requiredFields = new ArrayList<Text>();

        public void add(Text control) {
            requiredFields.add(control);
            control.addModifyListener(this);
        }

        /**
         * Stops at the first empty field and disables OK. The redraw and update repaint the
         * hand-drawn button at once, because its enabled look comes from the paint listener.
         */
        public void validate() {

            for (Text control : requiredFields) {
                if (control.getText() == null
                        || control.getText().trim().isEmpty()) {
                    LoginDialog.this.getButton(IDialogConstants.OK_ID)
                            .setEnabled(false);
                    // update forces the pending paint now, so the button's look changes
                    // immediately, while the user is typing.
                    LoginDialog.this.getButton(IDialogConstants.OK_ID).redraw();
                    LoginDialog.this.getButton(IDialogConstants.OK_ID).update();

                    return;
                }
            }
            LoginDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
            LoginDialog.this.getButton(IDialogConstants.OK_ID).redraw();
            LoginDialog.this.getButton(IDialogConstants.OK_ID).update();
        }

        public void modifyText(ModifyEvent e) {
            validate();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obmenix.isxc.ssl.ISSLCertificateAcceptor#acceptCertificate(com.obmenix
     * .isxc.ssl.SSLCertificate)
     */
    public ISSLCertificateAcceptor.Response acceptCertificate(SSLCertificate cert) {

        final SSLCertificate acceptCert = cert;
        // The SSL library may call this off the UI thread. syncExec runs the prompt on the UI
        // thread and blocks until the dialog closes, so the response is set before it is returned.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                AcceptCertificateDialog dialog = new AcceptCertificateDialog(getParentShell(),
                        acceptCert);
                dialog.open();
                if (dialog.getReturnCode() == Window.OK) {
                    // Only an OK close records the dialog's response; the caller then compares it
                    // with NotAccepted.
                    certificateAcceptResponse = dialog.getResponse();
                    certificateCanceled = false;
                } else {
                    // On cancel the response keeps its earlier value, which is null after the
                    // reset in login, and the flag makes login and isServerReady stop without an
                    // error box.
                    certificateCanceled = true;
                }
            }
        });
        return certificateAcceptResponse;
    }

	/**
	 * Requests /startup.html before logging in. A non-empty body is scanned for server status
	 * markers. Any exception returns true, so connection problems are left to the login request to
	 * report.
	 */
	private boolean isServerReady(Host host) {
		try {
			URL remoteURL = host.createURL("/startup.html");
			HttpHints hints = new HttpHints(remoteURL);
			HttpResult results = Http.execute(hints);
			// Checked right after the request, because a certificate prompt shown during it may
			// have been cancelled.
			if (certificateCanceled) {
				return false;
			}
			String str = results.getResultString();
			// An empty body or the literal text "null" counts as ready.
			if (str != null && str.length() != 0 && !str.equals("null")) {
				return analyzeStringResults(str);
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Scans the body line by line for status comments, shows one error for the last recognized
	 * status, and returns false; when no status is recognized it returns true.
	 */
	private boolean analyzeStringResults(String str) {
		String message = null;
		StringTokenizer st = new StringTokenizer(str, "\n\r");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			// The first ':' in such a line is the one after "msg", so the status key starts right
			// after it.
			if (line.startsWith("<!-- NBC msg:")) {
				int start = line.indexOf(':');
				if (start < line.length() - 1) {
					// Cuts the three trailing characters, then anything from '{' onward. For
					// example, "<!-- NBC msg:nbc.startingUp-->" gives "nbc.startingUp", and
					// "nbc.startingUp{x}-->" gives the same key.
					line = line.substring(start + 1, line.length() - 3);
					if ((start = line.indexOf('{')) != -1) {
						line = line.substring(0, start);
					}
					// Unknown keys leave message unchanged, so a later recognized line still
					// counts.
					if ("nbc.notRunning".equals(line)) {
						message = Messages.serverIsNotRunning;
					} else if ("nbc.startingUp".equals(line)) {
						message = Messages.serverIsStartingUp;
					} else if ("nbc.shuttingDown".equals(line)) {
						message = Messages.serverIsShuttingDown;
					}
				}
			}
		}
		// The message box is modal, so the login attempt waits until the user has read the server
		// status.
		if (message != null) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
			messageBox.setText(Messages.errorTitle);
			messageBox.setMessage(message);
			messageBox.open();
			return false;
		}
		return true;
	}
}
