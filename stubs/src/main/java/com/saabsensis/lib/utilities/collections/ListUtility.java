// Stand-in for the outside library's list helpers (com.saabsensis.lib.utilities.collections),
// which no registry serves; only the members the launcher calls.
package com.saabsensis.lib.utilities.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtility {

    /**
     * A new modifiable list holding the elements in order.
     */
    public static <T> List<T> createList(T[] elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }
}
