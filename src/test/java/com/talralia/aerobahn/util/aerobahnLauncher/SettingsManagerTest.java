/*
 * Checks what SettingsManager reads from and writes to the user root preferences node. The first
 * test stores keys under the older loginDialog names, lets a new SettingsManager turn them into
 * hosts, and checks that saving removes the old keys. The second checks that ClearPrefsMain
 * removes the launcher's stored settings.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsManagerTest {

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    @Test
    void migratesOldLoginDialogPreferencesOnFirstStart() {
        // The old keys sit directly on the user root node, where the migration is expected to find
        // them.
        Preferences old = Preferences.userRoot();
        old.put("aerobahn.loginDialog.username", "alice");
        // Two servers joined with "::" are expected to become two saved hosts.
        old.put("aerobahn.loginDialog.availableServers", "one.example::two.example");
        old.put("aerobahn.loginDialog.webProtocol", "https://");
        old.put("aerobahn.loginDialog.proxyHostname", "proxy.local");
        old.put("aerobahn.loginDialog.proxyPort", "3128");
        // The server named here becomes the current host, with its hostname as the nickname.
        old.put("aerobahn.loginDialog.server", "two.example");

        SettingsManager settingsManager = new SettingsManager();

        AerobahnHostSettings host = settingsManager.getCurrentHost();
        assertEquals("two.example", host.getNickname());
        assertEquals("alice", host.getUsername());
        assertEquals(true, host.isHttps());
        assertEquals("proxy.local", host.getProxyHost());
        assertEquals(Integer.valueOf(3128), host.getProxyPort());
        assertEquals(2, settingsManager.getSavedHosts().size());

        // Saving writes the new form and drops the old keys, so a later start reads the migrated
        // host and does not migrate again.
        settingsManager.savePreferences();
        assertNull(old.get("aerobahn.loginDialog.proxyPort", null));
        assertEquals("two.example", new SettingsManager().getCurrentHost().getNickname());
    }

    @Test
    void clearPrefsMainRemovesTheStoredSettings() {
        TestSupport.seedHost("Stand-in", "localhost:1", "alice");

        ClearPrefsMain.main(new String[0]);

        // After ClearPrefsMain, the key SettingsManager.AEROBAHN_LAUNCHER_SETTINGS must be gone
        // from the user root.
        assertNull(Preferences.userRoot().get(SettingsManager.AEROBAHN_LAUNCHER_SETTINGS, null));
    }
}
