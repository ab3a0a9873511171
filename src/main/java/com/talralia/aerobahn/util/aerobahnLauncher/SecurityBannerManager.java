/*
 * Fetches a banner text with a GET to the server's LoginServlet/securityBanner path. If the text
 * is non-empty, it is shown in a scrolling, read-only, word-wrapped text area inside a modal
 * Accept/Decline dialog. The calling thread waits on the event dispatch thread for the choice,
 * which comes back through an AtomicBoolean. Only an Accept click lets the caller go on.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the server's security banner and asks the user to accept it before logging in.
 */
public class SecurityBannerManager {

    private static final Log log = LogFactory.getLog(SecurityBannerManager.class);

    /**
     * Returns true when the server has no banner or the user accepts it. A banner that cannot be
     * fetched counts as none; the login that follows reports an unreachable server.
     */
    public boolean requestAndDisplaySecurityBanner(LoginData loginData, Component parentComponent, LoginStatusUpdater statusUpdater) {
        statusUpdater.setStatus("Requesting the security banner...");
        // Stays null for a non-200 status, a missing entity or any exception, and the check below
        // treats all of these as no banner.
        String banner = null;
        // The client is built with ignoreProxy false, the same as the login's first attempt; there
        // is no retry without the proxy here.
        try (CloseableHttpClient httpClient = LauncherUtility.createHttpClient(loginData, false);
             CloseableHttpResponse response = httpClient.execute(new HttpGet(loginData.getAerobahnUrl() + "/LoginServlet/securityBanner"))) {
            if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
                banner = EntityUtils.toString(response.getEntity()).trim();
            }
        } catch (Exception e) {
            log.warn("Unable to request the security banner from " + loginData.getAerobahnUrl() + ": ", e);
        }
        if (banner == null || banner.isEmpty()) {
            return true;
        }

        statusUpdater.setStatus("Waiting for the Security Alert to be accepted");
        final String bannerText = banner;
        // The AtomicBoolean lets the lambda on the event dispatch thread hand its result back. It
        // starts false, so a failure to show the dialog counts as declined.
        AtomicBoolean accepted = new AtomicBoolean(false);
        try {
            EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(() -> {
                JTextArea textArea = new JTextArea(bannerText);
                textArea.setEditable(false);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                JScrollPane scrollPane = new JScrollPane(textArea);
                scrollPane.setPreferredSize(new Dimension(450, 200));
                String[] options = {"Accept", "Decline"};
                int choice = JOptionPane.showOptionDialog(parentComponent, scrollPane, "Security Alert",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                // Only index 0, Accept, sets true; Decline is 1, and closing the dialog returns
                // CLOSED_OPTION, which is -1.
                accepted.set(choice == 0);
            });
        } catch (Exception e) {
            log.error("Unable to show the Security Alert: ", e);
        }
        return accepted.get();
    }
}
