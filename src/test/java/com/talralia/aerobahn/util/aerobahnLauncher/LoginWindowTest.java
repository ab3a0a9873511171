/*
 * Checks the login window built in this JVM from seeded preferences: the host list and fields, the
 * cover that keeps it disabled until setupCompleted, the tab order, the single sign-on card and
 * saving of settings changed in it. openLoginWindow keeps the window in a field so that
 * closeWindow disposes it on the EDT after every test. The last test runs the launcher in a child
 * process and checks that Cancel makes it exit.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.field;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talralia.aerobahn.util.aerobahnLauncher.alp.SingleSignOnBrowserPanel;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginWindowTest {

    /**
     * Set only by openLoginWindow; it stays null in tests that never open a window, so closeWindow
     * skips those.
     */
    private AerobahnLoginClient client;

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (client != null) {
            onEdt(() -> {
                client.dispose();
                return null;
            });
        }
    }

    /**
     * setupCompleted is not called here, so the window opens disabled behind its cover; each test
     * calls it when it needs a working window.
     */
    private AerobahnLoginClient openLoginWindow(SettingsManager settingsManager) throws Exception {
        AerobahnLauncher launcher = new AerobahnLauncher(settingsManager);
        client = onEdt(() -> {
            AerobahnLoginClient window = new AerobahnLoginClient(launcher, settingsManager);
            launcher.setAerobahnLoginClient(window);
            window.pack();
            window.setVisible(true);
            return window;
        });
        return client;
    }

    @Test
    void opensOnTheCurrentHostBehindTheLoadingCoverUntilSetupCompletes() throws Exception {
        // Zulu is stored first, and the second seedHost makes Alpha current, yet Alpha must be
        // listed first.
        TestSupport.seedHost("Zulu", "zulu.example", "zed");
        SettingsManager settingsManager = TestSupport.seedHost("Alpha", "alpha.example", "alice");
        // a host without a nickname is not listed
        settingsManager.addHost(new AerobahnHostSettings());

        AerobahnLoginClient window = openLoginWindow(settingsManager);

        JComboBox<String> nicknames = field(window, "nicknameComboBox");
        assertEquals("Alpha", nicknames.getItemAt(0));
        assertEquals("Zulu", nicknames.getItemAt(1));
        // Two items: the host without a nickname adds none.
        assertEquals(2, nicknames.getItemCount());
        assertEquals("Alpha", nicknames.getSelectedItem());
        assertEquals("alpha.example", ((JTextField) field(window, "hostnameTextField")).getText());
        assertEquals("alice", ((JTextField) field(window, "usernameTextField")).getText());
        assertNotNull(window.getIconImage());
        assertTrue(UIManager.getLookAndFeel().getName().contains("Creme Coffee"), UIManager.getLookAndFeel().getName());
        assertNotNull(field(window, "coverPanel"));
        // Before setupCompleted the cover panel is present and the whole window is disabled.
        assertFalse(window.isEnabled());

        onEdt(() -> {
            window.setupCompleted();
            return null;
        });
        // setupCompleted removes the cover, leaving the field null, and enables the window.
        assertNull(field(window, "coverPanel"));
        assertTrue(window.isEnabled());
        // the Help button opens this page, resolved against the folder the launcher starts in
        assertTrue(new File("helpFiles/index.htm").isFile());
    }

    @Test
    void tabFromTheLastEntryWrapsToTheFirst() {
        JButton first = new JButton();
        JButton last = new JButton();
        // The two null arguments are not used by getComponentAfter here; the list order alone sets
        // the tab order.
        AerobahnLoginClientFocusTraversalPolicy policy = new AerobahnLoginClientFocusTraversalPolicy(List.of(first, last), null, null);

        assertEquals(last, policy.getComponentAfter(null, first));
        // Tab from the last entry, here the second button, wraps back to the first.
        assertEquals(first, policy.getComponentAfter(null, last));
    }

    @Test
    void opensOnTheSingleSignOnCardWhenItIsEnabled() throws Exception {
        SettingsManager settingsManager = TestSupport.seedHost("Alpha", "alpha.example", "alice");
        settingsManager.setSingleSignOnEnabled(true);
        settingsManager.setLoginPortalHostname("localhost:1/portal");

        AerobahnLoginClient window = openLoginWindow(settingsManager);

        JPanel contentPane = field(window, "contentPane");
        // A fresh LauncherCardPanelLayout reads which card the content pane shows; with single
        // sign-on on it must be the browser panel.
        assertTrue(new AerobahnLoginClient.LauncherCardPanelLayout().findCurrentComponent(contentPane) instanceof SingleSignOnBrowserPanel);
    }

    @Test
    void hostSettingsChangedInTheWindowAreSavedForTheHost() throws Exception {
        AerobahnLoginClient window = openLoginWindow(TestSupport.seedHost("Alpha", "alpha.example", "alice"));
        onEdt(() -> {
            // The window is enabled first, then the checkbox and date format are changed as a user
            // would.
            window.setupCompleted();
            ((JCheckBox) field(window, "isAerobahnAlwaysOnTopCheckBox")).doClick();
            ((JComboBox<?>) field(window, "dateFormatOptions")).setSelectedIndex(3);
            return null;
        });
        // A new SettingsManager reads from preferences, so this proves the change was saved and
        // not just held in the window.
        AerobahnHostSettings saved = new SettingsManager().getCurrentHost();
        assertTrue(saved.isAeroahnAlwaysOnTop());
        assertEquals(3, saved.getDateFormatIndex());

        // a maximum below the minimum is refused with the range error
        JSpinner minMemSpinner = field(window, "minMemSpinner");
        JSpinner maxMemSpinner = field(window, "maxMemSpinner");
        onEdt(() -> {
            minMemSpinner.setValue(512);
            return null;
        });
        var rangeError = answer("OK");
        // Queued without waiting, so this thread stays free to wait on the range error dialog that
        // the change brings up.
        SwingUtilities.invokeLater(() -> maxMemSpinner.setValue(256));
        assertTrue(await(rangeError).contains("The Minimum Memory must be less than the Maximum Memory"));
        // After the refused change the spinner must be back at 8192, and the stored max must still
        // be the string "8192".
        assertEquals(8192, onEdt(maxMemSpinner::getValue));
        assertEquals("8192", new SettingsManager().getCurrentHost().getMaxMem());
    }

    @Test
    void cancelEndsTheLauncher(@TempDir Path home) throws Exception {
        Process launcher = TestSupport.child(home, home, "cancel");
        // Waits up to 60 seconds for the child to exit, and it must exit with status 0.
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
    }
}
