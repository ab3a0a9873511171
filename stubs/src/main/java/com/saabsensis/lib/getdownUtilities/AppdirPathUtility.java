// Stand-in for the outside library's cache location rules (com.saabsensis.lib.getdownUtilities),
// which no registry serves; only the members the launcher calls.
package com.saabsensis.lib.getdownUtilities;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppdirPathUtility {

    /**
     * Characters that no folder name of a cache location may hold.
     */
    private static final String FORBIDDEN_CHARACTERS = "<>:\"|?*\\/";

    /**
     * Expands the Windows variables that a cache location may start with. Where the environment
     * lacks one, its usual Windows location under this machine's home or root is used.
     */
    public static String getSanitizedAppdirPath(String rawPath) throws InvalidCacheLocationException {
        String home = System.getProperty("user.home");
        String root = File.listRoots()[0].getPath();
        String expanded = rawPath.trim()
                .replace("%LOCALAPPDATA%", env("LOCALAPPDATA", home + File.separator + "AppData" + File.separator + "Local"))
                .replace("%HOMEPATH%", env("HOMEPATH", home))
                .replace("%ProgramFiles%", env("ProgramFiles", root + "Program Files"))
                .replace("%ProgramData%", env("ProgramData", root + "ProgramData"));
        try {
            Path path = Paths.get(expanded);
            for (Path name : path) {
                for (char c : name.toString().toCharArray()) {
                    if (FORBIDDEN_CHARACTERS.indexOf(c) >= 0) {
                        throw new InvalidCacheLocationException("The cache location '" + rawPath + "' holds the character '" + c + "'");
                    }
                }
            }
            return path.normalize().toString();
        } catch (InvalidPathException e) {
            throw new InvalidCacheLocationException("The cache location '" + rawPath + "' is not a path: " + e.getMessage());
        }
    }

    /**
     * True for an absolute path; whether it exists or may be written is not checked.
     */
    public static boolean isCacheLocationValidWithoutPermissionCheck(String path) {
        try {
            return path != null && !path.isEmpty() && Paths.get(path).isAbsolute();
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * The application's folder under the user's local application data.
     */
    public static String getDefaultAppdirPath(String appFolder) {
        return System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + appFolder;
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
