/*
 * Posts the user's credentials as a UTF-8 form to the server's LoginServlet and reduces the reply
 * to a single status line. attemptAerobahnLogin tries once with the configured proxy; if that
 * yields nothing, it calls HttpClientUtil.clearProxySettings and tries again with ignoreProxy set.
 * A second failure becomes a composed ERROR line. postLogin reports progress through the status
 * updater, copies the JSESSIONID cookie into the login data and returns only the first line of the
 * body. Failures are logged and shown in a modal dialog on the event dispatch thread, and the
 * caller waits until the dialog is dismissed.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Logs the user in to the Aerobahn server's LoginServlet.
 */
public class LoginManager {

    private static final Log log = LogFactory.getLog(LoginManager.class);

    /**
     * Returns the server's reply line: "SUCCESS:" with the encoded user details, or "ERROR:" with
     * a message, which is also shown to the user. On success the session id is stored on the
     * login data.
     */
    public String attemptAerobahnLogin(SettingsManager settingsManager, Component parentComponent, LoginData loginData, LoginStatusUpdater statusUpdater) {
        // Null here means no reply or a non-200 status, not a rejected login; a rejection comes
        // back as a line of text and is not retried.
        String response = postLogin(loginData, statusUpdater, false);
        if (response == null) {
            // Retry once with the proxy settings cleared
            HttpClientUtil.clearProxySettings();
            // The second attempt passes ignoreProxy true, so the client is built without the proxy
            // and the status text says so.
            response = postLogin(loginData, statusUpdater, true);
        }
        if (response == null) {
            // Gives the rest of the method one format, so the failure branch below handles an
            // unreachable server the same way as a server error.
            response = "ERROR: Unable to contact the Aerobahn server at " + loginData.getAerobahnUrl();
        }

        if (response.startsWith("SUCCESS")) {
            statusUpdater.setStatus("Login successful");
        } else {
            // Strips the prefix for the dialog, so "ERROR: Bad password" shows as "Bad password".
            // A reply with neither prefix is shown as it stands.
            final String message = response.startsWith("ERROR:") ? response.substring("ERROR:".length()).trim() : response;
            log.warn("Login failed: " + message);
            statusUpdater.setStatus("Login failed");
            try {
                // When called off the event dispatch thread, this thread is held until the user
                // closes the dialog; on that thread the dialog runs directly.
                EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(() -> JOptionPane.showMessageDialog(parentComponent,
                        message, "Login Failed", JOptionPane.ERROR_MESSAGE));
            } catch (Exception e) {
                // A failure or interruption while showing the dialog is only logged; the failing
                // response is still returned.
                log.error("Unable to show the login error: ", e);
            }
        }
        return response;
    }

    /**
     * Returns null when the server could not be reached or did not answer with status 200.
     */
    private String postLogin(LoginData loginData, LoginStatusUpdater statusUpdater, boolean ignoreProxy) {
        String updateMessage = "Logging in to " + loginData.getAerobahnUrl();
        statusUpdater.setStatus(ignoreProxy ? updateMessage + " (ignoring proxy)" : updateMessage);

        HttpPost httpPost = new HttpPost(loginData.getAerobahnUrl() + "/LoginServlet");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", loginData.getUserName()));
        params.add(new BasicNameValuePair("password", loginData.getPassword()));
        params.add(new BasicNameValuePair("forceLogin", Boolean.toString(loginData.isForceLogin())));
        httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

        // Each attempt gets a fresh context with its own cookie store, so only cookies set during
        // this request are read below.
        HttpClientContext context = HttpClientContext.create();
        // Try-with-resources closes both the client and the response after the body has been read,
        // including on the early null return.
        try (CloseableHttpClient httpClient = LauncherUtility.createHttpClient(loginData, ignoreProxy);
             CloseableHttpResponse response = httpClient.execute(httpPost, context)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                log.warn("Received a " + response.getStatusLine().getStatusCode() + " response code from the LoginServlet");
                return null;
            }
            String body = EntityUtils.toString(response.getEntity()).trim();
            // If the store holds several JSESSIONID cookies, the last one wins; if it holds none,
            // the login data keeps its earlier session id.
            for (Cookie cookie : context.getCookieStore().getCookies()) {
                if ("JSESSIONID".equals(cookie.getName())) {
                    loginData.setSessionId(cookie.getValue());
                }
            }
            // \R matches any line break, and the limit of 2 keeps just the first line; a one-line
            // body comes back whole.
            return body.split("\\R", 2)[0];
        } catch (Exception e) {
            // Any exception, including connect and read failures, becomes null, so the caller can
            // retry without the proxy.
            log.warn("Exception thrown logging in to " + loginData.getAerobahnUrl() + ": ", e);
            return null;
        }
    }
}
