// Stand-in for the outside library's cache cleanup (com.saabsensis.aerobahn.clientCleanup), which
// no registry serves; only the members the launcher calls.
package com.saabsensis.aerobahn.clientCleanup;

import com.saabsensis.lib.getdownUtilities.DefaultSystemProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Deletes one host's Aerobahn cache folder, &lt;cacheLocation&gt;/&lt;appFolder&gt;/&lt;hostname&gt;,
 * and the Java deployment cache.
 */
public class ClearCacheAction {

    private final DefaultSystemProperties systemProperties;
    private final String cacheLocation;
    private final String appFolder;
    private final String hostname;

    public ClearCacheAction(DefaultSystemProperties systemProperties, String cacheLocation, String appFolder, String hostname) {
        this.systemProperties = systemProperties;
        this.cacheLocation = cacheLocation;
        this.appFolder = appFolder;
        this.hostname = hostname;
    }

    /**
     * The host's cache counts as cleared only if it existed and is gone; the Java cache counts as
     * cleared when it is absent afterwards.
     */
    public ClientCleanupResult clearCacheActionPerformed() {
        boolean aerobahnCacheCleared = false;
        if (cacheLocation != null && hostname != null) {
            File hostCache = new File(new File(cacheLocation, appFolder), hostname);
            aerobahnCacheCleared = hostCache.isDirectory() && delete(hostCache);
        }
        boolean javaCacheCleared = delete(getJavaCache());

        if (aerobahnCacheCleared && javaCacheCleared) {
            return ClientCleanupResult.SUCCESS;
        } else if (javaCacheCleared) {
            return ClientCleanupResult.ONLY_CLEARED_JAVA_CACHE;
        } else if (aerobahnCacheCleared) {
            return ClientCleanupResult.ONLY_CLEARED_AEROBAHN_CACHE;
        }
        return ClientCleanupResult.FAILURE;
    }

    private File getJavaCache() {
        String home = systemProperties.getProperty("user.home");
        if (systemProperties.getProperty("os.name").startsWith("Windows")) {
            return new File(home, "AppData\\LocalLow\\Sun\\Java\\Deployment\\cache");
        }
        return new File(home, ".java/deployment/cache");
    }

    private static boolean delete(File folder) {
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            return false;
        }
        return !folder.exists();
    }
}
