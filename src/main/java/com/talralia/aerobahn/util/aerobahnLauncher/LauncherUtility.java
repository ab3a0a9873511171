/*
 * Sets up the launcher's HTTPS plumbing. initializeKeystore replaces the JVM-wide default
 * SSLContext and the HttpsURLConnection socket factory with ones built around the client
 * certificate. createHttpClient runs that step first, then picks a proxied, proxy-less or plain
 * HttpClient from a LoginData. The remaining methods read the current host from a SettingsManager
 * and return null or false instead of throwing when the manager, the host or a field is missing.
 * They share nullSafeGetHostSettings and nullSafeTrimmedText.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509KeyManager;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509TrustManager;
import com.saabsensis.lib.networkutilities.ssl.SSLSocketFactoryUtility;
import com.saabsensis.lib.utilities.StringUtility;

import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class LauncherUtility
{
    private static Log log = LogFactory.getLog(LauncherUtility.class);

    /**
     * Loads client certificate/key into the default SSLContext and
     * SSLSocketFactory; does nothing if path or password is null or empty
     *
     * @param keystorePath
     *            - path to the keystore file
     * @param keystorePassword
     *            - password
     */
    public static void initializeKeystore(final String keystorePath,
                                          final String keystorePassword,
                                          final LoginStatusUpdater statusUpdater)
    {
        if (StringUtility.nullOrEmpty(keystorePath)
            || StringUtility.nullOrEmpty(keystorePassword))
        {
            return;
        }

        log.info("Initializing keystore, raw keystorePath='" + keystorePath
                 + "'");

        if (statusUpdater != null)
            statusUpdater.setStatus("Initializing keystore");

        // Both composites start empty. The key manager gains an entry only if the keystore loads,
        // and the trust manager is passed on with no entries added here.
        final CompositeX509KeyManager compositeX509KeyManager = new CompositeX509KeyManager(new ArrayList<>());
        final CompositeX509TrustManager compositeX509TrustManager = new CompositeX509TrustManager(new ArrayList<>());

        // Throwable is caught, so any failure while loading the keystore or its key manager is
        // only logged. Execution continues and installs a context whose key manager holds no keys.
        try
        {
            final KeyStore keyStore = SSLSocketFactoryUtility.getKeyStore(keystorePath,
                                                                          keystorePassword);

            if (keyStore != null)
            {
                final X509KeyManager keyManager = SSLSocketFactoryUtility.getKeyManager("SunX509",
                                                                                        keyStore,
                                                                                        keystorePassword.toCharArray());
                if (keyManager != null)
                {
                    compositeX509KeyManager.addKeyManager(keyManager);
                }
            }
        }
        catch (final Throwable t)
        {
            log.error("Unable to set up keystore " + keystorePath, t);
        }

        if (statusUpdater != null)
            statusUpdater.setStatus("Creating Trust Manager");

        final SSLContext sslContext = SSLSocketFactoryUtility.createSSLContext("",
                                                                               "",
                                                                               compositeX509KeyManager,
                                                                               compositeX509TrustManager);
        if (sslContext != null)
        {
            // Changes the default for the whole process, so every later caller of
            // SSLContext.getDefault gets this context, not just this launcher's clients. A null
            // context leaves the existing defaults untouched.
            SSLContext.setDefault(sslContext);

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            if (sslSocketFactory != null)
            {
                // Also replaces the factory used by HttpsURLConnection instances created after
                // this call.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                log.debug("Just set up the SSL socket factory");
            }
        }
    }

    public static CloseableHttpClient createHttpClient(final LoginData loginData,
                                                       final boolean ignoreProxy)
    {
        final CookieStore cookieStore = new BasicCookieStore();
        CloseableHttpClient httpClient;

        // Initialize default keystore/ssl
        if (loginData.isUseClientCertificate())
        {
            initializeKeystore(loginData.getClientCertificatePath(),
                               loginData.getClientCertificatePassword(),
                               null);
        }

        // The proxy is used only when ignoreProxy is false and both the host and port strings are
        // non-empty. With ignoreProxy, a null host and port go to the proxy-capable builder; any
        // other case, such as a host with no port, gets a plain client.
        if (!ignoreProxy
            && !StringUtility.nullOrEmpty(loginData.getProxyHostname())
            && !StringUtility.nullOrEmpty(loginData.getProxyPort()))
        {
            httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(loginData.getProxyHostname(),
                                                                                loginData.getProxyPort(),
                                                                                cookieStore,
                                                                                loginData.useClientCertificate());
        }
        else if (ignoreProxy)
        {
            httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(null,
                                                                                null,
                                                                                cookieStore,
                                                                                loginData.useClientCertificate());
        }
        else
        {
            httpClient = HttpClientUtil.getHttpClientWithCookieStore(loginData.useClientCertificate(),
                                                                     cookieStore);
        }
        return httpClient;
    }

    /**
     * True only when the current host has both a non-empty certificate password and a non-empty
     * location; a null manager or no current host gives false.
     */
    public static boolean nullSafeIsUsingClientCertificate(final SettingsManager settingsManager)
    {
        final AerobahnHostSettings currentHost = nullSafeGetHostSettings(settingsManager);

        if (currentHost == null)
        {
            return false;
        }

        return !StringUtility.nullOrEmpty(currentHost.getClientCertificatePassword())
               && !StringUtility.nullOrEmpty(currentHost.getClientCertificateLocation());
    }

    public static String nullSafeGetHostnameFromSettings(final SettingsManager settingsManager)
    {
        final AerobahnHostSettings currentHost = nullSafeGetHostSettings(settingsManager);

        // A blank or whitespace-only hostname comes back as null rather than as an empty string.
        return currentHost == null ? null
                                   : nullSafeTrimmedText(currentHost.getHostname());
    }

    public static String nullSafeGetProtocolFromSettings(final SettingsManager settingsManager)
    {
        final AerobahnHostSettings currentHost = nullSafeGetHostSettings(settingsManager);

        if (currentHost == null)
        {
            return null;
        }

        return currentHost.isHttps() ? "https://" : "http://";
    }

    public static String nullSafeGetProxyPortFromSettings(final SettingsManager settingsManager)
    {
        final AerobahnHostSettings currentHost = nullSafeGetHostSettings(settingsManager);

        if (currentHost == null)
        {
            return null;
        }

        final Integer proxyPort = currentHost.getProxyPort();
        // Returns a port only when a non-empty proxy host is also set, matching
        // nullSafeGetProxyHostFromSettings, so callers get both values or neither.
        if (proxyPort == null || StringUtility.nullOrEmpty(currentHost.getProxyHost()))
        {
            return null;
        }

        return proxyPort.toString();
    }

    public static String nullSafeGetProxyHostFromSettings(final SettingsManager settingsManager)
    {
        final AerobahnHostSettings currentHost = nullSafeGetHostSettings(settingsManager);

        if (currentHost == null)
        {
            return null;
        }

        final String proxyHost = currentHost.getProxyHost();
        if (StringUtility.nullOrEmpty(proxyHost) || currentHost.getProxyPort() == null)
        {
            return null;
        }

        return proxyHost;
    }

    public static AerobahnHostSettings nullSafeGetHostSettings(final SettingsManager settingsManager)
    {
        if (settingsManager == null)
        {
            return null;
        }
        return settingsManager.getCurrentHost();
    }

    /**
     * Converts the array to a String and applies the same rules, so {' ', 'a', ' '} gives "a" and
     * an all-space array gives null.
     */
    public static String nullSafeTrimmedText(final char[] asChar)
    {
        return asChar == null ? null : nullSafeTrimmedText(new String(asChar));
    }

    public static String nullSafeTrimmedText(final String str)
    {
        if (str == null || str.isEmpty())
        {
            return null;
        }

        // String.trim strips leading and trailing characters up to U+0020, so "  host  " becomes
        // "host" and "   " becomes null.
        final String trimmed = str.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
