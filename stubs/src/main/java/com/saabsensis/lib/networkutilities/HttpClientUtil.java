// Stand-in for the outside library's HTTP client factory (com.saabsensis.lib.networkutilities),
// which no registry serves; only the members the launcher calls. It builds Apache HttpClient 4.5
// clients.
package com.saabsensis.lib.networkutilities;

import com.saabsensis.lib.networkutilities.ssl.CompositeX509KeyManager;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509TrustManager;
import com.saabsensis.lib.networkutilities.ssl.SSLSocketFactoryUtility;

import java.net.ProxySelector;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

public class HttpClientUtil {

    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private static boolean proxyIntentionallyCleared = false;

    /**
     * Through the given proxy; a blank host or port means a direct connection, whatever the JVM's
     * proxy properties say.
     */
    public static CloseableHttpClient getSslHttpClientWithProxyAndCookieStore(String proxyHost, String proxyPort, CookieStore cookieStore, boolean useClientCertificate) {
        HttpClientBuilder builder = builder(cookieStore, useClientCertificate);
        if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
            builder.setProxy(new HttpHost(proxyHost, Integer.parseInt(proxyPort.trim())));
        }
        return builder.build();
    }

    /**
     * Through the proxy named by the JVM's proxy properties, if any.
     */
    public static CloseableHttpClient getHttpClientWithCookieStore(boolean useClientCertificate, CookieStore cookieStore) {
        return builder(cookieStore, useClientCertificate).setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault())).build();
    }

    public static CloseableHttpClient getHttpClient(boolean useClientCertificate) {
        return getHttpClientWithCookieStore(useClientCertificate, null);
    }

    /**
     * Removes the JVM's proxy properties, so later connections go direct.
     */
    public static void clearProxySettings() {
        for (String property : PROXY_PROPERTIES) {
            System.clearProperty(property);
        }
        proxyIntentionallyCleared = true;
    }

    public static void resetProxyIntentionallyCleared() {
        proxyIntentionallyCleared = false;
    }

    /**
     * With a client certificate the installed default SSL context, which holds the key; without
     * one a context that trusts the JDK's own certificate authorities.
     */
    private static HttpClientBuilder builder(CookieStore cookieStore, boolean useClientCertificate) {
        SSLContext sslContext;
        try {
            sslContext = useClientCertificate ? SSLContext.getDefault()
                    : SSLSocketFactoryUtility.createSSLContext("", "", new CompositeX509KeyManager(new ArrayList<>()),
                            new CompositeX509TrustManager(new ArrayList<>()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return HttpClientBuilder.create()
                .setDefaultCookieStore(cookieStore != null ? cookieStore : new BasicCookieStore())
                .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext));
    }
}
