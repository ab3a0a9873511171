/*
 * Receives calls from the Aerobahn Login Portal page and turns them into launcher actions: opening
 * the client cleanup dialog for a given or default cache folder, handing JNLP text to
 * AerobahnLauncher, and reporting errors. The cleanup methods compute their inputs on the calling
 * thread, then build and show a LauncherClientCleanupDialog, parented to and centred over
 * loginClient, inside a task given to EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT.
 * Both collaborators are fixed at construction and shared by every method.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.alp;

import com.saabsensis.aerobahn.clientCleanup.ClearCacheAction;
import com.saabsensis.lib.getdownUtilities.DefaultSystemProperties;
import com.saabsensis.lib.utilities.StringUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLauncher;
import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLoginClient;
import com.talralia.aerobahn.util.aerobahnLauncher.LauncherClientCleanupDialog;
import com.talralia.aerobahn.util.aerobahnLauncher.Utility;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.io.File;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bridge for getting input from the Aerobahn Login Portal.
 */
public class BrowserInputBridge {

    private static final Log log = LogFactory.getLog(BrowserInputBridge.class);

    private AerobahnLoginClient loginClient;
    private AerobahnLauncher aerobahnLauncher;

    public BrowserInputBridge(final AerobahnLoginClient loginClient, final AerobahnLauncher aerobahnLauncher) {
        this.loginClient = loginClient;
        this.aerobahnLauncher = aerobahnLauncher;
    }

    /**
     * Launch the Client cleanup widget with the specified cache location
     *
     * @param cacheLocation
     *         The location of the existing Aerobahn Client Cache
     * @param siteHostname
     *         The hostname of the site the client cache was created for
     */
    public void launchClientCleanup(final String cacheLocation, final String siteHostname) {
        // The literal text "null" or "undefined", in any letter case, is treated like a missing
        // value, so ClearCacheAction receives null instead of a folder with that name.
        final String sanitizedCacheLocation;
        if (StringUtility.nullOrEmpty(cacheLocation) || cacheLocation.equalsIgnoreCase("null")
                || cacheLocation.equalsIgnoreCase("undefined")) {
            sanitizedCacheLocation = null;
        } else {
            sanitizedCacheLocation = cacheLocation;
        }
        final String sanitizedHostname = Utility.getAerobahnHost(siteHostname);

        // The lambda captures only the already sanitized final values, so nothing is recomputed
        // when the task runs.
        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
            if (log.isDebugEnabled()) {
                log.debug("Launching Client cleanup for user with cache location: '" + sanitizedCacheLocation
                        + "', hostname: '" + sanitizedHostname + "'");
            }

            final ClearCacheAction clearCacheAction = new ClearCacheAction(new DefaultSystemProperties(),
                    sanitizedCacheLocation, "Aerobahn", sanitizedHostname);
            final LauncherClientCleanupDialog clientCleanupDialog = new LauncherClientCleanupDialog(loginClient,
                    clearCacheAction);
            Utility.centerWindowOverComponent(loginClient, clientCleanupDialog);
            clientCleanupDialog.setVisible(true);
        });
    }

    /**
     * Launch cleanup with the default path
     */
    public void launchClientCleanupDefault(final String siteHostname) {
        final String sanitizedHostname = Utility.getAerobahnHost(siteHostname);

        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
            if (log.isDebugEnabled()) {
                log.debug("Launching Client cleanup (with default location) for hostname: '" + sanitizedHostname + "'");
            }

            // Built from user.home with the platform separator and a trailing separator, e.g. a
            // home of /home/u gives /home/u/AppData/Local/; the same folder names are used on
            // every operating system.
            final String sanitizedCacheLocation = System.getProperty("user.home") + File.separator + "AppData"
                    + File.separator + "Local" + File.separator;

            final ClearCacheAction clearCacheAction = new ClearCacheAction(new DefaultSystemProperties(),
                    sanitizedCacheLocation, "Aerobahn", sanitizedHostname);
            final LauncherClientCleanupDialog clientCleanupDialog = new LauncherClientCleanupDialog(loginClient,
                    clearCacheAction);
            Utility.centerWindowOverComponent(loginClient, clientCleanupDialog);
            clientCleanupDialog.setVisible(true);
        });
    }

    /**
     * Process the specified JNLP XML to get Aerobahn to launch
     */
    public void processJnlp(final String data) {
        // The raw data string is passed on unchanged together with loginClient.
        aerobahnLauncher.launchAerobahnFromGetdownJnlp(loginClient, data);
    }

    public void handleGetdownError(final String status, final String message) {
        // Both status and message are logged, but the dialog shows only message, under a fixed
        // first line.
        log.error("Error while processing launcher request: status='" + status + "', message='" + message + "'");

        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> JOptionPane.showMessageDialog(loginClient,
                "An Error occurred while attempting to Launch Aerobahn:\n" + message, "Unable to Launch Aerobahn",
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Only logs the three values; unlike handleGetdownError, no dialog is shown to the user.
     */
    public void displayError(final String data, final String textStatus, final String jqXHR) {
        log.error("Error while processing AJAX request: data='" + data + "', textStatus='" + textStatus
                + "', jqXHR='" + jqXHR + "'");
    }

}
