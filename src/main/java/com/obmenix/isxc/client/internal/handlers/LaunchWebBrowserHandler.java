package com.obmenix.isxc.client.internal.handlers;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.widgetutils.browser.LaunchBrowserHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class handles all of the logic for launching web browsers for
 * HREF command invocations. If the hyperlink URL is not reachable, this class
 * allows for an error dialog to display.
 *
 */
public class LaunchWebBrowserHandler extends AbstractHandler {
    
    /**
     * Key to fetch the path to an alternate browser executable from environment
     * variables.
     */
    public static final String ALTERNATE_BROWSER_PATH_KEY = "ISXC_CLIENT_ALT_BROWSER_PATH";

    // Key for the system property that stores the operating system name.
    public static final String OS_NAME_SYSTEM_PROPERTY = "os.name";
    
    // Known Windows OS string present in the OS name system property.
    public static final String WINDOWS_OS_STRING = "windows";
    
    // String representation of the HREF URL for this object.
    private final String hyperlink;

    // HttpUrlConnection object to attempt a connection to the URL.
    private HttpURLConnection urlConnection;

    // Response code from the connection test.
    private int httpTestResponse;
    
    /**
     * Constructor only passes in the hyperlink URL for later use.
     * 
     * @param link The HREF URL.
     */
    public LaunchWebBrowserHandler(String link) {
        hyperlink = link;
    }

    /**
     * Ensures an HTTP connection to the HREF URL, and either launches the web browser
     * or displays an error dialog.
     * 
     * @throws ExecutionException If an exception occurs while executing the handler.
     */
    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
    	// TLS handshake failures are ignored here so that the browser is still
    	//  launched and the operator can decide about the certificate there.
        try {
            // Reset on every run, because the field keeps the previous execution's result.
            httpTestResponse = HttpURLConnection.HTTP_OK;
            // A malformed link throws here and reaches the outer catch, which shows the error
            // dialog.
            final URL url = new URL(hyperlink);
            // BusyIndicator runs the probe synchronously on the calling thread, so
            // httpTestResponse is set before it is checked below.
            BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                @Override
				public void run() {
                    try {
                        urlConnection = (HttpURLConnection)url.openConnection();
                        // Connecting and reading are each bounded, at 10000 ms.
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000); // 10 second timeout
                        // Any status other than 200 or 401, for example 403 or 500, ends in the
                        // error dialog. An IOException is mapped to 404 so that it takes the same
                        // path.
                        httpTestResponse = urlConnection.getResponseCode();
                    }
                    catch(SSLHandshakeException sslhe) {
                    	// Treat a handshake failure as a valid response, allowing
						//  the browser to be launched in order for the operator to
						//  accept the certificate themself.
                        httpTestResponse = HttpURLConnection.HTTP_OK;
                    }
                    catch(IOException e) {
                    	// Unable to connect for some other reason...
                        httpTestResponse = HttpURLConnection.HTTP_NOT_FOUND;
                    }
                    finally {
                    	// Free up the socket for further reuse.
                        urlConnection.disconnect();
                    }
                }
            });

            // Launches the browser for 200 (success) and 401 (unauthorized) status codes.
            if (httpTestResponse == HttpURLConnection.HTTP_OK || httpTestResponse == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 still opens the browser, where the user can supply credentials.
                LaunchBrowserHelper.openBrowser(hyperlink);
            }
            // Something went wrong with the connection itself.
            else {
                showErrorDialog(NLS.bind(Messages.genericLaunchError, hyperlink));
            }
        }
        catch(Exception e) {
        	// Something went wrong when launching the browser
            showErrorDialog(NLS.bind(Messages.genericLaunchError, hyperlink));
        }
        
        return null;
    }
    
    /**
     * Displays the specified error message in a message dialog.
     * 
     * @param errorMessage
     */
    private void showErrorDialog(String errorMessage) {
    	// Needs an active workbench window, so this must run on the UI thread.
    	MessageDialog.openError(PlatformUI.getWorkbench().
    			getActiveWorkbenchWindow().getShell(),
    			Messages.errorLaunchingTitle,
    			errorMessage);
    }

}
