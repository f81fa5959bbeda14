/*
 * Holds the client's user-visible strings as public static fields that Eclipse NLS fills in when
 * the class is initialized, from the properties bundle named below. Each field is given the value
 * whose key equals the field name exactly. Other code reads the fields directly, such as
 * Messages.whatsnew, and strings with placeholders are formatted with NLS.bind.
 */
package com.obmenix.isxc.client;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS and passing this class to initializeMessages lets the library find and assign
 * these fields by reflection. That is why they must stay public static and non-final.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle: NLS loads messages.properties from the com/obmenix/isxc/client
	 * package path, and prefers a locale-specific variant such as messages_fr.properties for the
	 * default locale. Changing this string without moving the files leaves every field unresolved.
	 */
	private static final String BUNDLE_NAME = "com.obmenix.isxc.client.messages"; //$NON-NLS-1$
	/**
	 * Field names are the lookup keys. Renaming a field without renaming its key in every
	 * properties file leaves the field holding NLS's missing-message text instead of the intended
	 * string, and a key with no matching field is not loaded into anything.
	 */
	public static String applicationTitle;
	public static String loginDialogAuthenticationInfo;
	public static String loginDialogPassword;
	public static String loginDialogSaveInfo;
	public static String loginDialogUsername;
	public static String loginErrorNoAccess;
	public static String loginErrorTitleCredentialsError;
	public static String loginErrorGeneric;
	public static String loginErrorGenericMessage;
	public static String loginWelcomeMessage;
	public static String loginWelcome;
	public static String port;
	public static String connectionTimeout;
	public static String connectionTimeoutToolTip;
	public static String useSSLCheckbox;
	public static String usernamePasswordLabel;
	public static String connectionInformationLabel;
	public static String viewCertificatesButton;
	public static String addButtonLabel;
	public static String viewCertificatesDialogTitle;
	public static String issuedToCommonColumnLabel;
	public static String issuedToOrganizationColumnLabel;
	public static String issuedByOrganizationColumnLabel;
	public static String issuedOnColumnLabel;
	public static String expirationColumnLabel;
	public static String removeButtonLabel;
	public static String confirmDialogTitle;
	public static String confirmRemoveCertificateMessage;
	public static String addOpenButtonLabel;
	public static String viewOpenButtonLabel;
	public static String addCertificateDialogTitle;
	public static String addCertificateError;
	public static String addCertificateLabel;
	public static String importButtonLabel;
	public static String addCertificateErrorTitle;
	public static String importCertificateErrorTitle;
	public static String certificateAlreadyExistsTitle;
	public static String certificateAlreadyExistsMessage;
	public static String untrustedCertificateLabel;
	public static String unableToVerifyMessage;
	public static String viewCertificateButtonLabel;
	public static String acceptPermanentlyOption;
	public static String acceptForThisSessionOption;
	public static String examineCertificateDialogTitle;
	public static String fingerprintHeaderLabel;
	public static String sha1FingerprintLabel;
	public static String issuedOnLabel;
	public static String expiresLabel;
	public static String validityHeaderLabel;
	public static String expiredCertificateMessage;
	public static String error;
	public static String certificateExpiredLabel;
	public static String sslLibraryCreationFailure;
	public static String serialNumberLabel;
	public static String commonNameLabel;
	public static String organizationalUnitLabel;
	public static String organizationLabel;
	public static String issuedToLabel;
	public static String issuedByLabel;
	public static String invalidAddressTitle;
	public static String invalidAddressMessage;
	public static String errorLaunchingTitle;
	public static String genericLaunchError;
	public static String errorTitle;
	public static String checkForExpiredFailedMessage;
	public static String checkValidIPFailedMessage;
	public static String helpMenuLabel;
	public static String badCertTitle;
	public static String badCertMessage;
	public static String enabled;
	public static String disabled;
	public static String sslPortMismatch;
	public static String sslPortMismatchMessage;
	public static String invalidClientVersionMessage;
	public static String invalidClientVersionTitle;
	public static String serverIsNotRunning;
	public static String serverIsStartingUp;
	public static String serverIsShuttingDown;
	public static String aboutTextCredits;
	public static String macAddressLabel;
	public static String lookOnBoxMessage;
	public static String serverVersion;
	public static String aboutMenuLabel;
	public static String copyToClipboard;
	public static String fipsText;
	public static String loginDeviceAccessErrorTitle; 
	public static String loginDeviceAccessError;
	public static String statusContributionServiceLoading;
	public static String advancedSettings;
	/**
	 * WhatsNewButton uses this as the toolbar action's label text.
	 */
	public static String whatsnew;
	/**
	 * WhatsNewButton formats this with NLS.bind, which puts the current application version in
	 * place of the {0} argument, so the version appears only where the value contains {0}.
	 */
	public static String whatsnewinversion;
	public static String schneiderCopyrightLine1;
	public static String schneiderCopyrightLine2;
	public static String version;
	public static String earlyAdopterTitle;
	public static String earlyAdopterMessage;
	public static String ivanMarketingDialogTitle;
	public static String ivanYesButtonLabel;
	public static String ivanNoButtonLabel;
	public static String ivanLearnMoreButtonLabel;
	public static String usingDefaultCredsTitle;
	public static String usingDefaultCredsMessage;
	public static String username;
	public static String password;
	public static String verifyPassword;
	public static String remindMeLater;
	public static String understandRisk;
	public static String keepCurrentCreds;
	public static String updateCreds;
	public static String passwordTooShortError;
	public static String passwordsDontMatch;
	public static String passwordContainsSpace;
	public static String usernameMustBeUnique;
	public static String passwordHasntChanged;
	public static String fipsEnabled;
    public static String fipsDisabled;
	public static String proclamationDialogTitle;
    public static String licenseKeyExpiredMessage;
    public static String licenseKeyMessage;
    public static String licenseKeyButton;
    public static String expiredTrialMessage;
    public static String expiredTrialUsersMessage;
    public static String expiredTrialUsersButton;
    public static String expiredTrialAboutMessage;
    public static String expiredTrialAboutButton;
    public static String emailAddressMessage;
    public static String emailAddressButton;
    public static String emailSettingsMessage;
    public static String emailSettingsButton;
    public static String supportPasswordMessage;
    public static String backupPasswordMessage;
    /**
     * The static initializer below runs when the class is first initialized, and any read of one
     * of these fields triggers that. Callers therefore never see the fields before they hold
     * bundle values.
     */
    public static String backupPasswordButton;
    
    
	static {NLS.initializeMessages(BUNDLE_NAME, Messages.class);}
}
