// Stand-in for the outside library's exception (com.saabsensis.lib.getdownUtilities), which no
// registry serves.
package com.saabsensis.lib.getdownUtilities;

public class InvalidCacheLocationException extends Exception {

    public InvalidCacheLocationException(String message) {
        super(message);
    }
}
