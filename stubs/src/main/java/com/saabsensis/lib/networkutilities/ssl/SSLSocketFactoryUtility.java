// Stand-in for the outside library's SSL helpers (com.saabsensis.lib.networkutilities), which no
// registry serves; only the members the launcher calls.
package com.saabsensis.lib.networkutilities.ssl;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactoryUtility {

    /**
     * Loads a PKCS12 or JKS key store file; the type is read from the file.
     */
    public static KeyStore getKeyStore(String path, String password) throws Exception {
        return KeyStore.getInstance(new File(path.trim()), password.toCharArray());
    }

    public static X509KeyManager getKeyManager(String algorithm, KeyStore keyStore, char[] password) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        factory.init(keyStore, password);
        for (KeyManager keyManager : factory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                return (X509KeyManager) keyManager;
            }
        }
        return null;
    }

    /**
     * A blank protocol means TLS and a blank provider the JDK's default. Returns null when the
     * context cannot be made.
     */
    public static SSLContext createSSLContext(String protocol, String provider, X509KeyManager keyManager, X509TrustManager trustManager) {
        try {
            String theProtocol = protocol == null || protocol.isEmpty() ? "TLS" : protocol;
            SSLContext sslContext = provider == null || provider.isEmpty() ? SSLContext.getInstance(theProtocol)
                    : SSLContext.getInstance(theProtocol, provider);
            sslContext.init(new KeyManager[] {keyManager}, new TrustManager[] {trustManager}, null);
            return sslContext;
        } catch (Exception e) {
            return null;
        }
    }
}
