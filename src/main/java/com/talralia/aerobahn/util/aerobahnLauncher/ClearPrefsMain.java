/*
 * Standalone entry point that removes the launcher settings key from the current user's root
 * preferences node.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.util.prefs.Preferences;

/**
 * Clears the Launcher's Preferences.
 *
 */
public class ClearPrefsMain {

    public static void main(String [] args) {
        Preferences.userRoot().remove("aerobahn.launcher.settings");
    }

}
