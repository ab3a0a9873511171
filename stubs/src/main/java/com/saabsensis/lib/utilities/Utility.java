// Stand-in for the outside library's general helpers (com.saabsensis.lib.utilities), which no
// registry serves; only the members the launcher calls.
package com.saabsensis.lib.utilities;

import java.util.Objects;

public class Utility {

    public static boolean isNullOrEmpty(String value) {
        return StringUtility.nullOrEmpty(value);
    }

    public static boolean nullSafeEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
