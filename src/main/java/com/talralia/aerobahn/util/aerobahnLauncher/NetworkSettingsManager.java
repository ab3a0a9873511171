/*
 * Builds one SSL context from composite key and trust managers and installs it both as the JVM
 * default and as HttpsURLConnection's default socket factory, so later HTTPS connections in the
 * process use it. The key manager receives the default client certificate's keystore only when the
 * path and the decoded password are both present and the keystore and its key manager load. The
 * trust manager's list starts empty and nothing is added to it here. Progress messages go to the
 * dialog's cover panel between the steps.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.ssl.CompositeX509KeyManager;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509TrustManager;
import com.saabsensis.lib.networkutilities.ssl.SSLSocketFactoryUtility;

import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets up the JVM's default SSL context from the launcher's default client certificate.
 */
public class NetworkSettingsManager {

    private static final Log log = LogFactory.getLog(NetworkSettingsManager.class);

    /**
     * Without a default certificate the context has no key material and trusts the JDK's own
     * certificate authorities. The steps are shown on the dialog's cover.
     */
    public void initializeSslContext(SettingsManager settingsManager, AerobahnLoginClient dialog) {
        dialog.updateCoverPanel("Initializing keystore");
        // Both composites start with empty lists; only the key manager composite may be added to
        // below.
        CompositeX509KeyManager compositeX509KeyManager = new CompositeX509KeyManager(new ArrayList<>());
        CompositeX509TrustManager compositeX509TrustManager = new CompositeX509TrustManager(new ArrayList<>());

        String keystorePath = settingsManager.getDefaultClientCertificateFile();
        String keystorePassword = Utility.getDecodedClientCertificatePassword(
                settingsManager.getDefaultClientCertificatePassword(), keystorePath);
        try {
            // If either value is missing, the key manager list stays empty and the method goes on
            // to build the context rather than failing.
            if (keystorePath != null && keystorePassword != null) {
                KeyStore keyStore = SSLSocketFactoryUtility.getKeyStore(keystorePath, keystorePassword);
                if (keyStore != null) {
                    // Uses the SunX509 key manager algorithm with the same password that opened
                    // the keystore.
                    X509KeyManager keyManager = SSLSocketFactoryUtility.getKeyManager("SunX509", keyStore, keystorePassword.toCharArray());
                    if (keyManager != null) {
                        compositeX509KeyManager.addKeyManager(keyManager);
                    }
                }
            }
        } catch (Throwable t) {
            log.error("Unable to set up keystore " + keystorePath, t);
        }

        dialog.updateCoverPanel("Creating Trust Manager");
        SSLContext sslContext = SSLSocketFactoryUtility.createSSLContext("", "", compositeX509KeyManager, compositeX509TrustManager);
        // If creation returns null, the JVM's existing defaults are left in place.
        if (sslContext != null) {
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            if (log.isDebugEnabled()) log.debug("Just set up the SSL socket factory");
        }
    }
}
