// Stand-in for the outside library's composite key manager (com.saabsensis.lib.networkutilities),
// which no registry serves; only the members the launcher calls.
package com.saabsensis.lib.networkutilities.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the keys of all its key managers, asking each in turn.
 */
public class CompositeX509KeyManager implements X509KeyManager {

    private final List<X509KeyManager> keyManagers;

    public CompositeX509KeyManager(List<X509KeyManager> keyManagers) {
        this.keyManagers = new ArrayList<>(keyManagers);
    }

    public void addKeyManager(X509KeyManager keyManager) {
        keyManagers.add(keyManager);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        for (X509KeyManager keyManager : keyManagers) {
            String alias = keyManager.chooseClientAlias(keyType, issuers, socket);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        for (X509KeyManager keyManager : keyManagers) {
            String alias = keyManager.chooseServerAlias(keyType, issuers, socket);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager keyManager : keyManagers) {
            String[] found = keyManager.getClientAliases(keyType, issuers);
            if (found != null) {
                aliases.addAll(List.of(found));
            }
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        List<String> aliases = new ArrayList<>();
        for (X509KeyManager keyManager : keyManagers) {
            String[] found = keyManager.getServerAliases(keyType, issuers);
            if (found != null) {
                aliases.addAll(List.of(found));
            }
        }
        return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        for (X509KeyManager keyManager : keyManagers) {
            X509Certificate[] chain = keyManager.getCertificateChain(alias);
            if (chain != null) {
                return chain;
            }
        }
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        for (X509KeyManager keyManager : keyManagers) {
            PrivateKey key = keyManager.getPrivateKey(alias);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
