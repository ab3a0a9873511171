// Stand-in for the outside library's cleanup result (com.saabsensis.aerobahn.clientCleanup), which
// no registry serves.
package com.saabsensis.aerobahn.clientCleanup;

public enum ClientCleanupResult {
    SUCCESS,
    ONLY_CLEARED_JAVA_CACHE,
    ONLY_CLEARED_AEROBAHN_CACHE,
    FAILURE
}
