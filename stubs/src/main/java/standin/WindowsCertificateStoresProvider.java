// Stand-in for the Windows certificate stores that Main names as the JDK's default key and trust
// material (key store types Windows-MY and Windows-ROOT), which only Windows' own JDK provider
// offers. Windows-MY is empty: this machine holds no personal certificates. Windows-ROOT holds the
// trusted roots of the running JDK's lib/security/cacerts. stubs/windows-stores.security adds it
// after the JDK's providers.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Registers key store types Windows-MY and Windows-ROOT, backed by in-memory stores that every
 * load starts empty; Windows-MY stays empty and Windows-ROOT copies in the running JDK's trusted
 * roots.
 */
public class WindowsCertificateStoresProvider extends Provider {

    public WindowsCertificateStoresProvider() {
        super("WindowsStoresStandIn", "1.0", "Stand-in for the Windows-MY and Windows-ROOT key stores");
        put("KeyStore.Windows-MY", PersonalStore.class.getName());
        put("KeyStore.Windows-ROOT", RootStore.class.getName());
    }

    /** Windows-MY: no personal certificates. */
    public static class PersonalStore extends InMemoryStore {
    }

    /** Windows-ROOT: the JDK's trusted roots. */
    public static class RootStore extends InMemoryStore {

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            super.engineLoad(stream, password);
            try {
                // Trusted roots come from the JDK's cacerts file, not from the Windows root store
                // that Windows' own provider reads.
                KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
                for (String alias : Collections.list(cacerts.aliases())) {
                    store.setCertificateEntry(alias, cacerts.getCertificate(alias));
                }
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * A store that is not a file: loading starts it empty, and every call goes to an ordinary
     * in-memory key store.
     */
    public static class InMemoryStore extends KeyStoreSpi {

        protected KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                store = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
            store.load(null, null);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("The Windows certificate stores are not written to a stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Entries set or deleted here change only memory and are lost at the next load, unlike
            // Windows' own stores, which write changes to the system store.
            store.setKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        private interface StoreCall<T> {
            T call() throws GeneralSecurityException;
        }

        /** The store is loaded before any of these calls, so they throw no KeyStoreException. */
        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.call();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
