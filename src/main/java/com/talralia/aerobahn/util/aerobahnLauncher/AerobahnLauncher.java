/*
 * Logs a user in and launches the desktop client through an embedded Getdown updater, or launches
 * it from values parsed out of a JNLP text with no login step. Both entry points first install a
 * process-wide SSL context built from an optional client keystore. They then work out a per-host
 * cache directory, seed it with a minimal getdown.txt and two images when these are absent, build
 * JVM and application argument lists, and pass them to startGetdown. The class changes global
 * state along the way: the default SSL context, the default HTTPS socket factory, many System
 * properties, and in startGetdown stdout and stderr. The login client window must be set before a
 * launch, because the Swing task that starts Getdown hides it.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.saabsensis.lib.getdownUtilities.AppdirPathUtility;
import com.saabsensis.lib.getdownUtilities.InvalidCacheLocationException;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509KeyManager;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509TrustManager;
import com.saabsensis.lib.networkutilities.ssl.SSLSocketFactoryUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.alp.GetdownJnlpProperties;
import com.talralia.aerobahn.util.aerobahnLauncher.util.JnlpParsingUtility;
import com.threerings.getdown.data.SysProps;
import com.threerings.getdown.launcher.Getdown;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The settings manager is fixed at construction, while the login manager can be swapped through
 * its setter. The banner and settings managers are created once per instance and reused by every
 * launch.
 */
public class AerobahnLauncher {

    private static final Log log = LogFactory.getLog(AerobahnLauncher.class.getName());
    
    // Constructor dependencies
    private final SettingsManager settingsManager;
    
    // Member variables
    private LoginManager loginManager = new LoginManager(); 
    private SecurityBannerManager securityBannerManager = new SecurityBannerManager();
    /**
     * Assigned only through setAerobahnLoginClient and hidden once Getdown has started, so it must
     * be set before either launch method reaches startGetdown.
     */
    private AerobahnLoginClient aerobahnLoginClient;
    private AerobahnSettingsManager aerobahnSettingsManager = new AerobahnSettingsManager();

    /**
     * Later reads of the default client certificate file and password in the JNLP path go through
     * this manager, which is also passed to the login manager on each login.
     */
    public AerobahnLauncher(SettingsManager settingsManager){
        this.settingsManager = settingsManager;
    }

    /**
     * Returns a status string: a fixed message if the security banner is declined, "ERROR: " plus
     * the message if an IOException occurs while preparing the launch, and otherwise the login
     * manager's response unchanged. The launch only happens when that response starts with
     * "SUCCESS". A non-success response is returned as is, for the caller to show.
     */
    public String loginAndLaunchAerobahn(final Component parentComponent, final LoginData loginData, final LoginStatusUpdater statusUpdater){
        statusUpdater.setStatus("Initializing keystore");
        // Both composites start empty. Only a key manager built from a loadable keystore is ever
        // added, so with no certificate the SSL context is still created, just without client
        // keys.
        CompositeX509KeyManager compositeX509KeyManager = new CompositeX509KeyManager(new ArrayList<>());
        CompositeX509TrustManager compositeX509TrustManager = new CompositeX509TrustManager(new ArrayList<>());

        String keystorePath = loginData.getClientCertificatePath();
        String keystorePassword = loginData.getClientCertificatePassword();
        log.info("Raw keystorePath = "+keystorePath);

        try {
            // Both path and password must be non-null to try the keystore. Any failure, including
            // a wrong password or a missing file, is logged and swallowed, so the login continues
            // without a client certificate rather than aborting.
            if (keystorePath != null && keystorePassword != null){
                KeyStore keyStore = SSLSocketFactoryUtility.getKeyStore(keystorePath, keystorePassword);
                if (keyStore != null){
                    X509KeyManager keyManager = SSLSocketFactoryUtility.getKeyManager("SunX509", keyStore, keystorePassword.toCharArray());
                    if (keyManager != null){
                        compositeX509KeyManager.addKeyManager(keyManager);
                    }
                }
            }
        } catch(Throwable t){
            log.error("Unable to set up keystore " + keystorePath, t);
        }


        try {
            // No trust manager is configured here, only the status is reported to the user
            statusUpdater.setStatus("Creating Trust Manager");
        } catch (Throwable t){
            log.error("Unable to set up trust manager");
        }


        // The context is installed as the JVM default, and its socket factory as the default for
        // HttpsURLConnection. Later HTTPS connections in this process that rely on those defaults
        // therefore present the loaded client certificate, if there is one.
        SSLContext sslContext = SSLSocketFactoryUtility.createSSLContext("", "", compositeX509KeyManager, compositeX509TrustManager);
        if (sslContext != null){
            SSLContext.setDefault(sslContext);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (sslSocketFactory != null){
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                if (log.isDebugEnabled()) log.debug("Just set up the SSL socket factory");
            }
        }

        // Display Aerobahn Security Banner, if it's not accepted don't continue
        boolean userAcceptedSecurityBanner = securityBannerManager.requestAndDisplaySecurityBanner(loginData, parentComponent, statusUpdater);
        // A declined banner stops the flow before any login request is made.
        if (!userAcceptedSecurityBanner){
            return "The Security Alert must be accepted before logging in";
        }

        // OK, user accepted security banner.
        final String response = loginManager.attemptAerobahnLogin(settingsManager, parentComponent, loginData, statusUpdater);
        // On success the response carries Base64-encoded user details after its first colon. These
        // are decoded separately in each branch below.
        if (response.startsWith("SUCCESS")){

            final String theUsername = loginData.getUserName();
            final String thePassword = loginData.getPassword();

            boolean shouldRequestHostnameAndSettings = true;
            String aerobahnServerVersion = aerobahnSettingsManager.requestAerobahnServerVersion(loginData, statusUpdater);
            log.info("Aerobahn Server Version = '"+aerobahnServerVersion+"'");
            // The hostname and user settings are requested only when the helper reports the server
            // version as greater than 10.0.9. For older or unrecognised versions, the hostname
            // falls back to the host part of the login URL.
            if (!LauncherVersionManager.isAvailableVersionGreaterThan(aerobahnServerVersion,"10.0.9")){
                if (log.isDebugEnabled()) log.debug("The Aerobahn server was less than 10.1.0 so the user settings will not be requested");
                shouldRequestHostnameAndSettings = false;
            }


            // The hostname becomes the last folder of the cache path, so each server gets its own
            // cache directory.
            String hostname = shouldRequestHostnameAndSettings ? getHostnameFromServerOrDefault(loginData, statusUpdater) : Utility.getAerobahnHost(loginData.getAerobahnUrl());


            try {
                // Two ways to choose launch settings. With sysadmin settings, memory, extra
                // parameters and cache location come from the server's userSettings endpoint.
                // Without them, they come from the values entered in the dialog, and the memory
                // values can be overridden by the login response.
                if (loginData.isUseSysAdminSettings()) {

                    // These defaults remain in effect when the settings request returns null or a
                    // non-200 status. The extra parameters and cache location then stay null,
                    // which the later steps treat as "none" and "use the default location".
                    String minMemory = "128";
                    String maxMemory = "1024";
                    String additionalParameters = null;
                    String settingsCacheLocation = null;

                    final String endpoint = loginData.getAerobahnUrl() + "/userSettings/request";
                    log.debug("Contacting Settings Endpoint: " + endpoint + "with the username: " + theUsername);
                    HttpResponse userSettingsResponse = aerobahnSettingsManager.requestUserSettingsAndReturnResponse(theUsername, thePassword, endpoint, statusUpdater, true, false);

                    // A 200 response must hold a userSettings object with all four keys, since
                    // getString is used for each. The values replace the defaults above as
                    // strings, for example "512" for minimumMemory.
                    if (userSettingsResponse != null && userSettingsResponse.getStatusLine().getStatusCode() == 200) {
                        String json = EntityUtils.toString(userSettingsResponse.getEntity());
                        JSONObject jsonResponse = new JSONObject(json);
                        JSONObject userSettingsJsonResponse = jsonResponse.getJSONObject("userSettings");
                        if (log.isDebugEnabled()) log.debug("Received the following JSON response: " + jsonResponse.toString(4));
                        minMemory = userSettingsJsonResponse.getString("minimumMemory");
                        maxMemory = userSettingsJsonResponse.getString("maximumMemory");
                        additionalParameters = userSettingsJsonResponse.getString("additionalParams");
                        settingsCacheLocation = userSettingsJsonResponse.getString("aerobahnCacheLocation");
                    }

                    // Everything after the first colon is Base64 text. For example,
                    // "SUCCESS:NDI6amRvZTpKYW5lIERvZQ==" decodes to "42:jdoe:Jane Doe", which
                    // splits into user id, username and full name. The decoded text must contain
                    // at least three colon-separated fields.
                    String encodedUserDetails = response.substring(response.indexOf(':') + 1);
                    final String userDetails = new String(Base64.decodeBase64(encodedUserDetails.getBytes()));
                    log.debug("User details = " + userDetails);

                    String[] tokens = userDetails.split(":");
                    final String userId = tokens[0];
                    final String username = tokens[1];
                    final String fullName = tokens[2];

                    // List<String> is user ID, username, user's real name, session ID, and the Aerobahn address
                    List<String> appArgs = new ArrayList<String>();
                    appArgs.add(userId);
                    appArgs.add(username);
                    appArgs.add("\"" + fullName + "\"");
                    appArgs.add(loginData.getSessionId());
                    appArgs.add(loginData.getAerobahnUrl());
                    // If the current_time property is unset, string concatenation passes the text
                    // "null" here.
                    appArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
                    appArgs.add("-DwebProtocol=" + loginData.getWebProtocol());

                    // The keystore path and password are forwarded only when a path is set.
                    // describeArgs masks the password when the arguments are printed.
                    if (loginData.getClientCertificatePath() != null && !loginData.getClientCertificatePath().isEmpty()) {
                        appArgs.add("-Djavax.net.ssl.keyStore=" + loginData.getClientCertificatePath());
                        appArgs.add("-Djavax.net.ssl.keyStorePassword=" + loginData.getClientCertificatePassword());
                    }
                    appArgs.add("-Djsse.enableSNIExtension=false");

                    // A null or invalid server-supplied location falls back to the default under
                    // user.home. The hostname is appended in either case.
                    String appDirString = getSanitizedCacheLocationWithHostname(settingsCacheLocation, hostname);
                    System.setProperty("appdir", appDirString);
                    File appDir = new File(appDirString);

                    // Failing to create the directory ends the whole JVM with status -1, so no
                    // error string reaches the caller.
                    if (!appDir.exists()) {
                        boolean makeAppDir = appDir.mkdirs();
                        if (!makeAppDir) {
                            log.error("Unable to make appDir: " + appDir);
                            System.exit(-1);
                        }
                    }

                    File getdownText = new File(appDir, "getdown.txt");
                    // An existing getdown.txt, for example one left by an earlier update, is kept
                    // untouched. The appbase System property is set only when the stub file is
                    // written here.
                    if (!getdownText.exists()) {
                        // no getdown.txt, generate a simple one which should trigger a self-update of the app.
                        String appbase = loginData.getAerobahnUrl() + "/getdown";
                        System.setProperty("appbase", appbase);
                        final String data = "appbase = " + appbase + "\n" +
                                "class = com.javafx.main.Main\n";
                        try {
                            // The PrintWriter constructor throws FileNotFoundException, which is
                            // an IOException. It is logged here and the launch continues without
                            // the stub file.
                            PrintWriter out = new PrintWriter(getdownText.getAbsolutePath());
                            out.print(data);
                            out.close();
                        } catch (IOException e) {
                            log.error("Unable to write getdown.txt");
                        }
                    }

                    final File getdownImage = new File(appDir, "aerobahn_getdown_background.png");
                    if (!getdownImage.exists()) {
                        // Copies the image out of the classpath only when missing. exportResource
                        // logs any failure and never throws, so a missing image does not stop the
                        // launch.
                        exportResource("/aerobahn_getdown_background.png", getdownImage);
                    }

                    final File progressBarImage = new File(appDir, "progress_bar.png");
                    if (!progressBarImage.exists()) {
                        exportResource("/progress_bar.png", progressBarImage);
                    }

                    // These are process-wide System properties, set before startGetdown so that
                    // they are already in place when the Getdown instance is created.
                    System.setProperty("appbase_domain", loginData.getAerobahnUrl());
                    System.setProperty("appid", "");
                    System.setProperty("jsse.enableSNIExtension", "false");

                    // Memory settings are taken from the user settings returned by the server
                    List<String> jvmArgs = new ArrayList<String>();

                    // Only an empty string falls back to the default here; a server value of "0"
                    // is passed through. For example, minimumMemory "512" becomes "-Xms512m", and
                    // "" becomes "-Xms768m".
                    if (!minMemory.isEmpty()) {
                        jvmArgs.add("-Xms" + minMemory + "m");
                    } else {
                        jvmArgs.add("-Xms768m");
                    }
                    if (!maxMemory.isEmpty()) {
                        jvmArgs.add("-Xmx" + maxMemory + "m");
                    } else {
                        jvmArgs.add("-Xmx1024m");
                    }

                    // Extra parameters are split on spaces. For example, "-Dfoo=1  -Dbar=2"
                    // becomes "-Dfoo=1" and "-Dbar=2". The empty piece between the two spaces is
                    // dropped.
                    if (additionalParameters != null && !additionalParameters.isEmpty()) {
                        List<String> additionalParametersList = getAdditionalParametersList(additionalParameters);
                        if (!additionalParametersList.isEmpty()) {
                            if (log.isDebugEnabled()) log.debug("Adding the following additional parameters: " + additionalParametersList);
                            jvmArgs.addAll(additionalParametersList);
                        }
                    }

                    jvmArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
                    // The cache path never ends in a separator, so with hostname srv1 this gives
                    // ".../srv1" + separator + "tmp/".
                    jvmArgs.add("-Djava.io.tmpdir=" + appDirString + File.separator + "tmp/");
                    jvmArgs.add("-DuseClientCert=" + loginData.useClientCertificate());

                    if (loginData.getProxyHostname() != null && !loginData.getProxyHostname().isEmpty() && loginData.getProxyPort() != null && !loginData.getProxyPort().isEmpty()) {
                        System.setProperty("http.proxyHost", loginData.getProxyHostname());
                        System.setProperty("http.proxyPort", loginData.getProxyPort());
                        jvmArgs.add("-Dhttp.proxyHost=" + loginData.getProxyHostname());
                        jvmArgs.add("-Dhttp.proxyPort=" + loginData.getProxyPort());
                        if (loginData.getWebProtocol().equals("https://")) {
                            System.setProperty("https.proxyHost", loginData.getProxyHostname());
                            System.setProperty("https.proxyPort", loginData.getProxyPort());
                            jvmArgs.add("-Dhttps.proxyHost=" + loginData.getProxyHostname());
                            jvmArgs.add("-Dhttps.proxyPort=" + loginData.getProxyPort());
                        }
                    }

                    String[] jvmArgArray = jvmArgs.toArray(new String[jvmArgs.size()]);
                    startGetdown(jvmArgArray, appArgs);
                } else {
                    // The display preferences from the dialog are turned into strings once, for
                    // the -D options added at the end of this branch.
                    final String aerobahnAlwaysOnTopStr = Boolean.toString(loginData.isAeroahnAlwaysOnTop());
                    final String highlightEditableFieldsStr = Boolean.toString(loginData.isHighlightEditableFields());
                    final String dateFormatIndexStr = Integer.toString(loginData.getDateFormatIndex());
                    final String displayTimesInTheAirportLTZ = Boolean.toString(loginData.isDisplayTimesInTheAirportLTZ());


                    String encodedUserDetails = response.substring(response.indexOf(':') + 1);
                    final String userDetails = new String(Base64.decodeBase64(encodedUserDetails.getBytes()));
                    log.info("User details = " + userDetails);

                    String[] tokens = userDetails.split(":");
                    final String userId = tokens[0];
                    final String username = tokens[1];
                    final String fullName = tokens[2];

                    // The dialog values are defaults. A fourth and fifth field in the decoded
                    // login details override them; for example, "42:jdoe:Jane Doe:512:2048" gives
                    // -Xms512m and -Xmx2048m.
                    String minMemory = loginData.getMinMem();
                    String maxMemory = loginData.getMaxMem();
                    String additionalParams = loginData.getAdditionalParams();

                    if (tokens.length > 3) {
                        minMemory = tokens[3];
                    }
                    if (tokens.length > 4) {
                        maxMemory = tokens[4];
                    }

                    // List<String> is user ID, username, user's real name, session ID, and the Aerobahn address
                    List<String> appArgs = new ArrayList<String>();
                    appArgs.add(userId);
                    appArgs.add(username);
                    appArgs.add("\"" + fullName + "\"");
                    appArgs.add(loginData.getSessionId());
                    appArgs.add(loginData.getAerobahnUrl());
                    appArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
                    appArgs.add("-DwebProtocol=" + loginData.getWebProtocol());

                    if (loginData.getClientCertificatePath() != null && !loginData.getClientCertificatePath().isEmpty()) {
                        appArgs.add("-Djavax.net.ssl.keyStore=" + loginData.getClientCertificatePath());
                        appArgs.add("-Djavax.net.ssl.keyStorePassword=" + loginData.getClientCertificatePassword());
                    }
                    appArgs.add("-Djsse.enableSNIExtension=false");

                    // Here the cache location comes from the dialog's LoginData, not from the
                    // server, and it goes through the same sanitising and fallback.
                    String appDirString = getSanitizedCacheLocationWithHostname(loginData.getAerobahnCacheLocation(), hostname);
                    System.setProperty("appdir", appDirString);
                    File appDir = new File(appDirString);

                    if (!appDir.exists()) {
                        boolean makeAppDir = appDir.mkdirs();
                        if (!makeAppDir) {
                            log.error("Unable to make appDir: " + appDir);
                            System.exit(-1);
                        }
                    }

                    File getdownText = new File(appDir, "getdown.txt");
                    if (!getdownText.exists()) {
                        // no getdown.txt, generate a simple one which should trigger a self-update of the app.
                        String appbase = loginData.getAerobahnUrl() + "/getdown";
                        System.setProperty("appbase", appbase);
                        final String data = "appbase = " + appbase + "\n" +
                                "class = com.javafx.main.Main\n";
                        try {
                            PrintWriter out = new PrintWriter(getdownText.getAbsolutePath());
                            out.print(data);
                            out.close();
                        } catch (IOException e) {
                            log.error("Unable to write getdown.txt");
                        }
                    }

                    final File getdownImage = new File(appDir, "aerobahn_getdown_background.png");
                    if (!getdownImage.exists()) {
                        exportResource("/aerobahn_getdown_background.png", getdownImage);
                    }

                    final File progressBarImage = new File(appDir, "progress_bar.png");
                    if (!progressBarImage.exists()) {
                        exportResource("/progress_bar.png", progressBarImage);
                    }

                    System.setProperty("appbase_domain", loginData.getAerobahnUrl());
                    System.setProperty("appid", "");
                    System.setProperty("jsse.enableSNIExtension", "false");

                    // Memory settings are written to the jvmArgs (List)
                    List<String> jvmArgs = new ArrayList<String>();

                    // In this branch both "" and "0" fall back to the defaults. Both memory values
                    // must be non-null, since equals is called on them directly.
                    if (!minMemory.equals("") && !minMemory.equals("0")) {
                        jvmArgs.add("-Xms" + minMemory + "m");
                    } else {
                        jvmArgs.add("-Xms768m");
                    }

                    if (!maxMemory.equals("") && !maxMemory.equals("0")) {
                        jvmArgs.add("-Xmx" + maxMemory + "m");
                    } else {
                        jvmArgs.add("-Xmx1024m");
                    }

                    if (additionalParams != null && !additionalParams.isEmpty()) {
                        List<String> additionalParameters = getAdditionalParametersList(additionalParams);
                        if (!additionalParameters.isEmpty()) {
                            // Only the raw parameter string is logged; the split list built from
                            // it is what gets added.
                            if (log.isDebugEnabled()) log.debug("Adding the following additional parameters: " + additionalParams);
                            jvmArgs.addAll(additionalParameters);
                        }
                    }

                    jvmArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
                    jvmArgs.add("-Djava.io.tmpdir=" + appDirString + File.separator + "tmp/");
                    jvmArgs.add("-DuseClientCert=" + loginData.useClientCertificate());

                    if (loginData.getProxyHostname() != null && !loginData.getProxyHostname().isEmpty() && loginData.getProxyPort() != null && !loginData.getProxyPort().isEmpty()) {
                        System.setProperty("http.proxyHost", loginData.getProxyHostname());
                        System.setProperty("http.proxyPort", loginData.getProxyPort());
                        jvmArgs.add("-Dhttp.proxyHost=" + loginData.getProxyHostname());
                        jvmArgs.add("-Dhttp.proxyPort=" + loginData.getProxyPort());
                        if (loginData.getWebProtocol().equals("https://")) {
                            System.setProperty("https.proxyHost", loginData.getProxyHostname());
                            System.setProperty("https.proxyPort", loginData.getProxyPort());
                            jvmArgs.add("-Dhttps.proxyHost=" + loginData.getProxyHostname());
                            jvmArgs.add("-Dhttps.proxyPort=" + loginData.getProxyPort());
                        }
                    }

                    // Each preference is forwarded as a -D option to the launched JVM. For
                    // example, a date format index of 2 becomes "-Ddate_format=2".
                    if (!aerobahnAlwaysOnTopStr.isEmpty()) {
                        jvmArgs.add("-DaerobahnAlwaysOnTop="+aerobahnAlwaysOnTopStr);
                    } else {
                        jvmArgs.add("-DaerobahnAlwaysOnTop=false");
                    }

                    if (!dateFormatIndexStr.isEmpty()) {
                        jvmArgs.add("-Ddate_format=" + dateFormatIndexStr);
                    } else {
                        jvmArgs.add("-Ddate_format=1");
                    }

                    if (!displayTimesInTheAirportLTZ.isEmpty()) {
                        jvmArgs.add("-Duse_airport_local_time_zone=" + displayTimesInTheAirportLTZ);
                    } else {
                        jvmArgs.add("-Duse_airport_local_time_zone=false");
                    }

                    if (!highlightEditableFieldsStr.isEmpty()) {
                        jvmArgs.add("-DhighlightEditableFields="+highlightEditableFieldsStr);
                    } else {
                        jvmArgs.add("-DhighlightEditableFields=false");
                    }

                    String[] jvmArgArray = jvmArgs.toArray(new String[jvmArgs.size()]);
                    startGetdown(jvmArgArray, appArgs);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // Aerobahn was not launched, so the login is not reported as a success
                return "ERROR: " + ex.getMessage();
            }
        }

        return response;
    }

    /**
     * Launches without the banner or a login request: user, session, server URL, memory and extra
     * parameters all come from the parsed JNLP text. The client certificate comes from the
     * settings manager's defaults. Any exception after the SSL setup is logged, and the method
     * returns normally without launching.
     */
    public void launchAerobahnFromGetdownJnlp(final Component parentComponent, final String jnlpText){
        CompositeX509KeyManager compositeX509KeyManager = new CompositeX509KeyManager(new ArrayList<>());
        CompositeX509TrustManager compositeX509TrustManager = new CompositeX509TrustManager(new ArrayList<>());

        // Try to load the keystore from the default client certificate location.
        final String keystorePath = settingsManager.getDefaultClientCertificateFile();
        // The stored password is decoded using the keystore path as well. A null result skips
        // keystore loading in the block below.
        final String keystorePassword = Utility.getDecodedClientCertificatePassword(settingsManager.getDefaultClientCertificatePassword(), keystorePath);
        log.info("Raw keystorePath = "+keystorePath);

        try {
            if (keystorePath != null && keystorePassword != null){
                KeyStore keyStore = SSLSocketFactoryUtility.getKeyStore(keystorePath, keystorePassword);
                if (keyStore != null){
                    X509KeyManager keyManager = SSLSocketFactoryUtility.getKeyManager("SunX509", keyStore, keystorePassword.toCharArray());
                    if (keyManager != null){
                        compositeX509KeyManager.addKeyManager(keyManager);
                    }
                }
            }
        } catch(Throwable t){
            log.error("Unable to set up keystore " + keystorePath, t);
        }


        SSLContext sslContext = SSLSocketFactoryUtility.createSSLContext("", "", compositeX509KeyManager, compositeX509TrustManager);
        if (sslContext != null){
            SSLContext.setDefault(sslContext);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (sslSocketFactory != null){
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                if (log.isDebugEnabled()) log.debug("Just set up the SSL socket factory");
            }
        }


        try {
            GetdownJnlpProperties getdownJnlpProperties = JnlpParsingUtility.parseJnlpValuesToGetdownProperties(jnlpText);

            // List<String> is user ID, username, user's real name, session ID, and the Aerobahn address
            List<String> appArgs = new ArrayList<String>();
            appArgs.add(getdownJnlpProperties.getUserId());
            appArgs.add(getdownJnlpProperties.getUsername());
            appArgs.add("\"" + getdownJnlpProperties.getUserRealName() + "\"");
            appArgs.add(getdownJnlpProperties.getSessionId());
            appArgs.add(getdownJnlpProperties.getAerobahnUrl());
            appArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
            // The web protocol is derived from the JNLP URL, because there is no LoginData in this
            // path.
            appArgs.add("-DwebProtocol=" + Utility.getProtocol(getdownJnlpProperties.getAerobahnUrl()));
            appArgs.add("-Djsse.enableSNIExtension=false");

            // The hostname always comes from the URL here; the server is not asked for it.
            final String hostname = Utility.getAerobahnHost(getdownJnlpProperties.getAerobahnUrl());
            String cacheLocation = getSanitizedCacheLocationWithHostname(getdownJnlpProperties.getAerobahnCacheLocation(), hostname);
            if (log.isDebugEnabled()) log.debug("Using the following cache location: "+cacheLocation);
            File appDir = new File(cacheLocation);


            // If the requested directory cannot be created, it retries under the default appdir
            // path plus the hostname, unless that is the same path ignoring case. If the retry
            // also fails, cacheLocation becomes null, so the appdir property is not set; appDir
            // still points at the default path for the steps below.
            if (!appDir.exists()) {
                boolean makeAppDir = appDir.mkdirs();
                if (!makeAppDir) {
                    log.error("Unable to make appDir: " + appDir);
                    String defaultCacheLocation = AppdirPathUtility.getDefaultAppdirPath("Aerobahn");
                    defaultCacheLocation = defaultCacheLocation + File.separator + hostname;

                    if (!defaultCacheLocation.equalsIgnoreCase(cacheLocation)){
                        if (log.isDebugEnabled()) log.debug("Attempting to create the cache location in the default location: "+defaultCacheLocation);
                        appDir = new File(defaultCacheLocation);
                        cacheLocation = defaultCacheLocation;
                        if (!appDir.exists()){
                            makeAppDir = appDir.mkdirs();
                            if (!makeAppDir){
                                log.error("Unable to create the default cache location: "+defaultCacheLocation);
                                cacheLocation = null;
                            }
                        }
                    }
                }
            }

            // Only set the cache location if it is non-null
            if (cacheLocation != null) System.setProperty("appdir", cacheLocation);

            File getdownText = new File(appDir, "getdown.txt");
            if (!getdownText.exists()) {
                // no getdown.txt, generate a simple one which should trigger a self-update of the app.
                String appbase = getdownJnlpProperties.getAerobahnUrl() + "/getdown";
                System.setProperty("appbase", appbase);
                final String data = "appbase = " + appbase + "\n" +
                        "class = com.javafx.main.Main\n";
                try {
                    PrintWriter out = new PrintWriter(getdownText.getAbsolutePath());
                    out.print(data);
                    out.close();
                } catch (IOException e) {
                    log.error("Unable to write getdown.txt");
                }
            }

            final File getdownImage = new File(appDir, "aerobahn_getdown_background.png");
            if (!getdownImage.exists()) {
                exportResource("/aerobahn_getdown_background.png", getdownImage);
            }

            final File progressBarImage = new File(appDir, "progress_bar.png");
            if (!progressBarImage.exists()) {
                exportResource("/progress_bar.png", progressBarImage);
            }

            System.setProperty("appbase_domain", getdownJnlpProperties.getAerobahnUrl());
            System.setProperty("appid", "");
            System.setProperty("jsse.enableSNIExtension", "false");

            List<String> jvmArgs = new ArrayList<String>();

            // The parsed memory values are added as they are, without "-Xms" or "-Xmx" prefixes,
            // so they must already be complete JVM options.
            jvmArgs.add(getdownJnlpProperties.getMinMemory());
            jvmArgs.add(getdownJnlpProperties.getMaxMemory());
            jvmArgs.add("-Dcurrent_time=" + System.getProperty("current_time"));
            jvmArgs.add("-Djava.io.tmpdir=" + cacheLocation + File.separator + "tmp/");

            // Unlike the login path, these extra parameters go into the application arguments, not
            // the JVM arguments, and an entry already in appArgs is not added twice. The list must
            // be non-null.
            final List<String> additionalParameters = getdownJnlpProperties.getAdditionalParameters();
            if (!additionalParameters.isEmpty()){
                if (log.isDebugEnabled()) log.debug("Found the following additional parameters: "+additionalParameters);
                for (String parameter : additionalParameters){
                    if (!appArgs.contains(parameter)){
                        appArgs.add(parameter);
                    }
                }
            }

            if (log.isTraceEnabled()) log.trace("Launching Getdown with the following Arguments: \njvmArgs='"+jvmArgs+"'\n + appArgs='"+appArgs+"'");
            String[] jvmArgArray = jvmArgs.toArray(new String[jvmArgs.size()]);
            startGetdown(jvmArgArray, appArgs);
        } catch (Exception e){
            log.error("An Exception occurred while attempting to parse user JNLP file: ", e);
        }
    }

    /**
     * Asks the server for its hostname, expecting JSON such as {"hostname":"srv1"}. A null
     * response, a non-200 status, an empty body, a missing key or any parse error all fall back to
     * the host part of the login URL, so the result is never null or empty as long as that helper
     * returns a value.
     */
    protected String getHostnameFromServerOrDefault(LoginData loginData, LoginStatusUpdater statusUpdater) {
        String hostname = null;

        final String hostnameEndpoint = loginData.getAerobahnUrl() + "/LoginServlet/hostname";
        log.debug("Contacting hostname Endpoint: "+hostnameEndpoint);
        HttpResponse hostnameResponse = aerobahnSettingsManager.requestHostnameAndReturnResponse(hostnameEndpoint, statusUpdater, true, false);
        if (hostnameResponse != null && hostnameResponse.getStatusLine().getStatusCode() == 200){
            try {
                final String hostnameJson = EntityUtils.toString(hostnameResponse.getEntity());
                if (hostnameJson != null && !hostnameJson.isEmpty()){
                    final JsonObject jsonObject = new JsonParser().parse(hostnameJson).getAsJsonObject();
                    hostname = jsonObject.get("hostname").getAsString();
                }
            } catch (Exception e){
                log.error("An exception occurred while requesting the Aerobahn hostname from endpoint='"+hostnameEndpoint+"'", e);
                hostname = null;
            }
        }

        // If the hostname could not be retrieved from the server,
        // it will default to the hostname extracted from the Aerobahn URL in the login dialog
        if (hostname == null || hostname.isEmpty()){
            hostname = Utility.getAerobahnHost(loginData.getAerobahnUrl());
            log.warn("The hostname could not be requested from the aerobahn server, defaulting to the hostname from the dialog: "+hostname);
        }

        return hostname;
    }

    /**
     * Builds the cache path from the configured location, or from user.home plus AppData/Local
     * when the location is null, empty or rejected by the sanitiser. A fixed folder and the
     * hostname are appended after that. For example, with user.home "/home/u" and no location,
     * hostname srv1 gives "/home/u/AppData/Local/" + fixed folder + "/srv1". The result never ends
     * in a separator.
     */
    protected String getSanitizedCacheLocationWithHostname(String rawCacheLocation, String hostname) {
        String cacheLocation = null;

        // Use the user's configured cache location if it is valid
        if (rawCacheLocation != null && !rawCacheLocation.isEmpty()){
            try {
                cacheLocation = AppdirPathUtility.getSanitizedAppdirPath(rawCacheLocation);
            } catch (InvalidCacheLocationException e) {
                log.warn("The User's cache location was invalid, the default will be used instead. value='"+rawCacheLocation+"'");
                cacheLocation = null;
            }
        }

        // Default to <user.home>/AppData/Local
        if (cacheLocation == null){
            cacheLocation = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator;
            if (log.isDebugEnabled()) log.debug("Using the default cache location: "+cacheLocation);
        }

        // Guarantees exactly one separator before the fixed folder. A sanitised value such as
        // "C:\cache" becomes "C:\cache\", while the default already ends in one.
        if (!cacheLocation.endsWith(File.separator)){
            cacheLocation = cacheLocation + File.separator;
        }
        cacheLocation = cacheLocation + "Aerobahn" + File.separator + hostname;

        return cacheLocation;
    }



    /**
     * Starts Getdown with the given JVM and application arguments.
     */
    private void startGetdown(final String[] jvmArgs, final List<String> args) {
        // This is set as a process-wide System property before the Getdown instance is created.
        System.setProperty("require_exact_java", "true");
        // Counts how many leading entries of args are used by the launcher itself and not passed
        // to the application.
        int aidx = 0;

        // app_dir comes first
        String adarg = SysProps.appDir();
        // When SysProps reports no app dir, the first list element is used as the directory and
        // dropped from the application arguments. With an empty list there is nothing to use, so
        // the JVM exits with -1.
        if (isBlank(adarg)) {
            if (args.isEmpty()) {
                System.err.println("Usage: java -jar getdown.jar app_dir [app_id] [app args]");
                System.exit(-1);
            }
            adarg = args.get(aidx++);
        }

        // everything else is bundled into an array of strings which we'll pass on to app main()
        final String[] appArgs = (aidx >= args.size()) ? null :
                args.subList(aidx, args.size()).toArray(new String[0]);

        // the application directory must exist
        final File appDir = new File(adarg);
        // A missing path, or a path that is a plain file, ends the JVM instead of returning to the
        // caller.
        if (!appDir.exists() || !appDir.isDirectory()) {
            log.warn("Invalid app_dir '" + adarg + "'.");
            System.exit(-1);
        }

        // redirect stdout and stderr to a file
        if (!SysProps.noLogRedir()) {
            File logFile = new File(appDir, "launcher.log");
            try {
                PrintStream logOut = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile)), true);
                System.setOut(logOut);
                System.setErr(logOut);
            } catch (IOException ioe) {
                log.warn("Unable to redirect output to '" + logFile + "': " + ioe);
            }
        }

        // report some vitals
        log.info("------------------ VM Info ------------------");
        log.info("-- OS Name: " + System.getProperty("os.name"));
        log.info("-- OS Arch: " + System.getProperty("os.arch"));
        log.info("-- OS Vers: " + System.getProperty("os.version"));
        log.info("-- Java Vers: " + System.getProperty("java.version"));
        log.info("-- Java Home: " + System.getProperty("java.home"));
        log.info("-- User Name: " + System.getProperty("user.name"));
        log.info("-- User Home: " + System.getProperty("user.home"));
        log.info("-- Cur dir: " + System.getProperty("user.dir"));
        log.info("-- JVM Args: " + Arrays.stream(jvmArgs).collect(Collectors.joining(",")));
        log.info("---------------------------------------------");

        try {
            // Getdown is built and started on the Swing event thread, so this method returns at
            // once. The catch below only sees exceptions from scheduling the task, not from inside
            // it.
            SwingUtilities.invokeLater(() -> {
                // This output lands in launcher.log when redirection is active. The app arguments
                // are printed through describeArgs so that the keystore password is masked.
                System.out.println("jvmArgs: " + Arrays.toString(jvmArgs));
                System.out.println("appArgs: " + describeArgs(appArgs));
                    // The anonymous subclass supplies its own window handling: one reusable frame,
                    // centred on screen, with closing routed to handleWindowClose.
                    Getdown app = new Getdown(appDir, "", null, jvmArgs, appArgs) {
                        JFrame _frame;


                        // Creates the frame once and reuses it on later calls, only retitling it
                        // and clearing its content. The title is empty when the interface name is
                        // blank. Because the close operation is DO_NOTHING_ON_CLOSE, only the
                        // listener's handleWindowClose reacts to the close button.
                        protected Container createContainer() {
                            String title = AerobahnLauncher.this.isBlank(_ifc.name) ? "" : _ifc.name;
                            if (_frame == null) {
                                _frame = new JFrame(title);
                                _frame.addWindowListener(new WindowAdapter() {
                                    public void windowClosing(WindowEvent evt) {
                                        handleWindowClose();
                                    }
                                });
                                _frame.setUndecorated(false);
                                _frame.setResizable(false);
                            } else {
                                _frame.setTitle(title);
                                _frame.getContentPane().removeAll();
                            }

                            // translate icon paths into icon images
                            if (_ifc.iconImages != null) {
                                // Icons that fail to load are skipped with a warning, and the
                                // frame icons are set only if at least one loaded.
                                ArrayList<Image> icons = new ArrayList<Image>();
                                for (String path : _ifc.iconImages) {
                                    Image img = loadImage(path);
                                    if (img == null) {
                                        AerobahnLauncher.log.warn("Error loading icon image: " + path);
                                    } else {
                                        icons.add(img);
                                    }
                                }
                                if (icons.isEmpty()) {
                                    AerobahnLauncher.log.warn("Failed to load any icons: " + Arrays.toString(_ifc.iconImages));
                                } else {
                                    _frame.setIconImages(icons);
                                }
                            }

                            _frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                            return _frame.getContentPane();
                        }

                        @Override
                        protected void showContainer() {
                            // pack runs before centring, so centerWindow sees the final size.
                            if (_frame != null) {
                                _frame.pack();
                                centerWindow(_frame);
                                _frame.setVisible(true);
                            }
                        }

                        @Override
                        protected void disposeContainer() {
                            // Clearing the field makes the next createContainer build a fresh
                            // frame rather than reuse a disposed one.
                            if (_frame != null) {
                                _frame.dispose();
                                _frame = null;
                            }
                        }

                        @Override
                        protected void showDocument(String url) {

                            // Try to figure out the OS Name so we can open the browser.
                            String osname = System.getProperty("os.name");
                            osname = (osname == null) ? "" : osname;
                            String[] cmdarray;

                            // Picks the browser command from the OS name. A null name becomes
                            // empty and falls through to the last case.
                            if (osname.contains("Windows")) {
                                // Windows "cmd.exe" method. The first quoted string is a dummy
                                // title for the command window.
                                String osName = System.getProperty("os.name");
                                // Names containing "9" or "Me", such as "Windows 98", use
                                // command.com; other Windows names use cmd.exe.
                                if (osName.contains("9") || osName.contains("Me")) {
                                    cmdarray = new String[]{"command.com", "/c", "start", "\"" + url + "\""};
                                } else {
                                    cmdarray = new String[]{"cmd.exe", "/c", "start", "\"\"", "\"" + url + "\""};
                                }
                            } else if (osname.contains("Mac OS") || osname.contains("MacOS")) {
                                cmdarray = new String[]{"open", url};
                            } else {
                                // Any other OS opens the URL with firefox; a failure to start it
                                // is only logged.
                                cmdarray = new String[]{"firefox", url};
                            }

                            try {
                                Runtime.getRuntime().exec(cmdarray);
                            } catch (Exception e) {
                                AerobahnLauncher.log.warn("Failed to open browser: " + Arrays.toString(cmdarray), e);
                            }
                        }

                        @Override
                        protected void exit(int exitCode) {
                            // Exits the whole JVM, ending this launcher together with the updater.
                            System.exit(exitCode);
                        }
                    };

                    // The login client is hidden only after start returns. The field must be
                    // non-null at this point.
                    app.start();

                    aerobahnLoginClient.setVisible(false);


            });
        } catch (Exception e) {
            log.warn("main() failed.", e);
        }
    }

    /**
     * Formats the arguments for output with the keystore password masked.
     */
    private static String describeArgs(String[] args) {
        // A null array is shown as "null", matching Arrays.toString.
        if (args == null) {
            return Arrays.toString(args);
        }
        // Works on a copy, so the array given to Getdown keeps the real password.
        String[] shown = args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != null && shown[i].startsWith("-Djavax.net.ssl.keyStorePassword=")) {
                shown[i] = "-Djavax.net.ssl.keyStorePassword=****";
            }
        }
        return Arrays.toString(shown);
    }

    /**
     * Copies a classpath resource to the file in 4 KB chunks. A missing resource or a write error
     * is logged and never thrown. In that case the target may be left partly written, or missing
     * if the resource was not found.
     */
    private void exportResource(String resourceName, File file) {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        try {
            stream = this.getClass().getResourceAsStream(resourceName);
            if (stream == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }

            int readBytes;
            byte[] buffer = new byte[4096];
            resStreamOut = new FileOutputStream(file);
            // read returns -1 at the end of the stream, which ends the loop.
            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
            log.error("Problem writing file: ", ex);
        } finally {
            try {
                if (stream != null) stream.close();
                if (resStreamOut != null) resStreamOut.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Centres the window on the default screen, falling back to the toolkit screen size if the
     * graphics environment fails. For example, a 1920x1080 screen at 0,0 and a 400x300 window give
     * x=760 and y=390.
     */
    private static void centerWindow(Window window) {
        Rectangle bounds;
        try {
            bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        } catch (Throwable t) {
            Toolkit tk = window.getToolkit();
            Dimension ss = tk.getScreenSize();
            bounds = new Rectangle(ss);
        }
        int width = window.getWidth(), height = window.getHeight();
        window.setBounds(bounds.x + (bounds.width-width)/2,
                bounds.y + (bounds.height-height)/2,
                width, height);
    }

    /**
     * Returns true if the string is null or contains only whitespace.
     */
    private boolean isBlank (String value) {
        return (value == null || value.trim().isEmpty());
    }

    /**
     * Splits on single spaces and trims each piece, dropping empty pieces. For example, " -Xss2m
     * -Dfoo=1 " becomes "-Xss2m" and "-Dfoo=1". A null or blank input gives an empty list.
     */
    private List<String> getAdditionalParametersList(final String addParametersString) {
        List<String> additionalParams = new ArrayList<String>();

        if (addParametersString != null && !addParametersString.trim().isEmpty()) {
            for (String param : addParametersString.split(" ")) {
                if (param != null && !param.trim().isEmpty()) {
                    additionalParams.add(param.trim());
                }
            }
        }

        return additionalParams;
    }

    /**
     * Replaces the collaborator used by the next login attempt.
     */
    public void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * Must be called before a launch, since the Getdown start task hides this window without
     * checking for null.
     */
    public void setAerobahnLoginClient(AerobahnLoginClient aerobahnLoginClient) {
        this.aerobahnLoginClient = aerobahnLoginClient;
    }
}
