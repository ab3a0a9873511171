/*
 * Checks the launcher's settings dialog against real Swing windows and the user's stored
 * preferences. Each test starts from cleared preferences and a seeded host. The dialog is built
 * and clicked through TestSupport's onEdt, and its private text boxes are reached by field name.
 * Message boxes it raises are answered by a future set up before the click, and their text is
 * awaited. The stored settings and the login window's visible card are then checked.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.field;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.find;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talralia.aerobahn.util.aerobahnLauncher.alp.AlpConfigurationPanel;
import com.talralia.aerobahn.util.aerobahnLauncher.alp.SingleSignOnBrowserPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateSiteDialogTest {

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    @Test
    void okSavesChangedSettingsAndSingleSignOnSwitchesTheCard() throws Exception {
        // The seeded host's port 1 is only a value to save; the dialog never has to reach it.
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        // A declined version is stored up front so the test can see when a save clears it and when
        // a refused save leaves it.
        Preferences.userRoot().put(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, "9.9");
        // setupCompleted runs before the dialog exists, so the card switches checked below come
        // from the dialog's OK and not from the window's own setup.
        AerobahnLoginClient client = onEdt(() -> {
            AerobahnLoginClient window = new AerobahnLoginClient(new AerobahnLauncher(settingsManager), settingsManager);
            window.setupCompleted();
            return window;
        });
        UpdateSiteDialog dialog = onEdt(() -> new UpdateSiteDialog(settingsManager, client));
        AlpConfigurationPanel alp = field(dialog, "alpConfigurationPanel");
        onEdt(() -> {
            ((JTextField) field(dialog, "updateSiteTextBox")).setText("http://localhost:1");
            ((JTextField) field(dialog, "proxyHostTextBox")).setText("proxy.local");
            ((JTextField) field(dialog, "proxyPortTextBox")).setText("31x8");
            // Ticking the box turns single sign-on on with no portal hostname yet, which sets up
            // the first refusal.
            find(alp, JCheckBox.class, "Use Aerobahn Login Portal").doClick();
            return null;
        });

        // single sign-on without a hostname is refused and the dialog stays
        assertTrue(refusal(dialog).contains("Please enter a valid hostname to use for Single Sign-On"));
        // A refused OK leaves the dialog open, so the same dialog can be edited and tried again.
        assertTrue(onEdt(dialog::isDisplayable));

        // a proxy port that is not a number is refused before anything is stored
        onEdt(() -> {
            ((JTextField) field(alp, "portalHostnameTextField")).setText("http://localhost:1/portal");
            return null;
        });
        assertTrue(refusal(dialog).contains("Please enter a valid port for the proxy"));
        // The proxy port is checked before anything is stored, so the declined version survives
        // this refusal.
        assertEquals("9.9", Preferences.userRoot().get(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, null));

        onEdt(() -> {
            ((JTextField) field(dialog, "proxyPortTextBox")).setText("3128");
            find(dialog, JButton.class, "OK").doClick();
            return null;
        });
        // A fresh SettingsManager is read here, so these values come from storage and not from the
        // object the dialog edited.
        SettingsManager saved = new SettingsManager();
        assertEquals("http://localhost:1", saved.getUpdateSite());
        assertEquals("proxy.local", saved.getDefaultProxyHost());
        assertEquals(Integer.valueOf(3128), saved.getDefaultProxyPort());
        assertTrue(saved.isAerobahnLoginPortalEnabled());
        assertEquals("localhost:1/portal", saved.getLoginPortalHostname());
        // A save that changes the settings removes the declined version, so the next check may
        // offer it again.
        assertNull(Preferences.userRoot().get(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, null));
        JPanel cards = field(client, "contentPane");
        // A new LauncherCardPanelLayout is used only to ask which card of the window's content
        // pane is showing.
        assertTrue(onEdt(() -> new AerobahnLoginClient.LauncherCardPanelLayout().findCurrentComponent(cards)) instanceof SingleSignOnBrowserPanel);

        // switching it off brings back the default login card
        UpdateSiteDialog again = onEdt(() -> new UpdateSiteDialog(settingsManager, client));
        onEdt(() -> {
            find((AlpConfigurationPanel) field(again, "alpConfigurationPanel"), JCheckBox.class, "Use Aerobahn Login Portal").doClick();
            find(again, JButton.class, "OK").doClick();
            return null;
        });
        assertEquals(field(client, "aerobahnContentPanel"), onEdt(() -> new AerobahnLoginClient.LauncherCardPanelLayout().findCurrentComponent(cards)));
        // The window is disposed so it does not stay open into later tests.
        onEdt(() -> {
            client.dispose();
            return null;
        });
    }

    /**
     * Clicks OK and answers the message that refuses the settings.
     */
    private static String refusal(UpdateSiteDialog dialog) throws Exception {
        // The answer is set up before the click. The click is posted with invokeLater and not run
        // through onEdt, so this thread can await the message while the click still waits on the
        // box.
        CompletableFuture<String> message = answer("OK");
        SwingUtilities.invokeLater(() -> find(dialog, JButton.class, "OK").doClick());
        return await(message);
    }

    @Test
    void untouchedOkKeepsAStoredDenialWithNoProxyAndNoCertificate() throws Exception {
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        Preferences.userRoot().put(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, "1.1.0");
        onEdt(() -> {
            // No login client is passed, so there is no card to switch. The seeded host has no
            // proxy and no certificate, and OK without edits must still succeed.
            find(new UpdateSiteDialog(settingsManager, null), JButton.class, "OK").doClick();
            return null;
        });
        // Nothing was changed, so the declined version stays stored.
        assertEquals("1.1.0", Preferences.userRoot().get(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, null));
    }

    @Test
    void singleWindowsOpenOnTheirOwn() throws Exception {
        TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        // Each row pairs a class that has a main method with the title of the window it should
        // show. AlpConfigurationPanel's window is expected to have an empty title.
        String[][] mains = {
            {ManageHostsDialog.class.getName(), "Manage Hosts"},
            {UpdateSiteDialog.class.getName(), "Aerobahn Launcher - Settings"},
            {AlpConfigurationPanel.class.getName(), ""},
            {LauncherClientCleanupDialog.class.getName(), "Client Cleanup"}};
        for (String[] main : mains) {
            SwingUtilities.invokeLater(() -> {
                try {
                    // A failure here happens on the event thread and never reaches the test
                    // directly. It shows up as no window opening, which the assertion below
                    // reports under the class name.
                    Class.forName(main[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Window opened = null;
            // Polls up to 100 times and stops at the first matching window.
            for (int i = 0; i < 100 && opened == null; i++) {
                TestSupport.sleep(100);
                for (Window window : Window.getWindows()) {
                    // Only frames and dialogs have titles. Other windows give null, which never
                    // equals a title, not even the empty one.
                    String title = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
                    // Window.getWindows also lists windows that earlier rows already disposed, so
                    // only windows still showing count.
                    if (window.isShowing() && main[1].equals(title)) {
                        opened = window;
                    }
                }
            }
            assertTrue(opened != null, main[0]);
            // The copy is effectively final, as the lambda needs, because opened is reassigned in
            // the loop.
            Window toClose = opened;
            SwingUtilities.invokeLater(toClose::dispose);
        }
    }
}
