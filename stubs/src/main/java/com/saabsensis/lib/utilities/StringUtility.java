// Stand-in for the outside library's string helpers (com.saabsensis.lib.utilities), which no
// registry serves; only the members the launcher calls.
package com.saabsensis.lib.utilities;

public class StringUtility {

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
