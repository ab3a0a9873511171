/*
 * Checks ManageHostsDialog, opened from the login window's New Connection... button or built
 * directly over two seeded hosts. type imitates a user leaving a field, so the tests' text changes
 * are applied as typed input. Results are read back from the dialog's own lists and fields and, by
 * building a new SettingsManager, from the stored preferences.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.field;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.find;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ManageHostsDialogTest {

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    /**
     * setText alone sends no focus event, so every focus listener is handed a FOCUS_LOST event as
     * if the user had tabbed away; edits that apply on focus loss then take effect.
     */
    private static void type(JTextComponent field, String text) {
        field.setText(text);
        for (var listener : field.getFocusListeners()) {
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }

    @Test
    void hostsAddedOnAFirstStartReachTheLoginWindowOnClose() throws Exception {
        // Preferences were cleared, so the window starts with no hosts at all, as on a first
        // start.
        SettingsManager settingsManager = new SettingsManager();
        AerobahnLoginClient client = onEdt(() -> {
            AerobahnLoginClient window = new AerobahnLoginClient(new AerobahnLauncher(settingsManager), settingsManager);
            window.pack();
            window.setVisible(true);
            window.setupCompleted();
            return window;
        });
        // Queued without waiting, so the test thread can go on and look for the dialog the click
        // opens.
        SwingUtilities.invokeLater(() -> find(client, JButton.class, "New Connection...").doClick());

        ManageHostsDialog dialog = null;
        // Polls every 100 ms over all windows until a ManageHostsDialog is showing.
        while (dialog == null) {
            for (Window window : Window.getWindows()) {
                if (window instanceof ManageHostsDialog && window.isShowing()) {
                    dialog = (ManageHostsDialog) window;
                }
            }
            TestSupport.sleep(100);
        }
        // A copy that is effectively final, so the lambdas below can use it.
        ManageHostsDialog hosts = dialog;
        JList<String> nicknames = field(hosts, "nicknameList");
        onEdt(() -> {
            // The first host gets a hostname and username, Add creates a second, and that second
            // one gets a hostname typed too.
            type(field(hosts, "hostnameTextField"), "first.example");
            type(field(hosts, "usernameTextField"), "fred");
            find(hosts, JButton.class, "Add").doClick();
            type(field(hosts, "hostnameTextField"), "second.example");
            return null;
        });
        // Added hosts get default nicknames: "New Connection", then "New Connection 1".
        assertEquals(List.of("New Connection", "New Connection 1"), onEdt(() -> List.of(
                nicknames.getModel().getElementAt(0), nicknames.getModel().getElementAt(1))));
        onEdt(() -> {
            // Another Add, then "New Connection 1" is selected and removed.
            find(hosts, JButton.class, "Add").doClick();
            nicknames.setSelectedValue("New Connection 1", false);
            find(hosts, JButton.class, "Remove").doClick();
            return null;
        });
        // Clicks OK on the first showing dialog that has one and waits for it to close; the pause
        // after gives the login window time to refresh.
        await(TestSupport.answer("OK"));
        TestSupport.sleep(300);

        // the host without a hostname is dropped, and the remaining one is selected and editable
        JComboBox<String> loginNicknames = field(client, "nicknameComboBox");
        // Only "New Connection" reaches the login window, with its hostname shown and the field
        // enabled.
        assertEquals(List.of("New Connection"), onEdt(() -> List.of(loginNicknames.getItemAt(0))));
        assertEquals(1, onEdt(loginNicknames::getItemCount));
        JTextField hostname = field(client, "hostnameTextField");
        assertEquals("first.example", onEdt(hostname::getText));
        assertTrue(onEdt(hostname::isEnabled));
        AerobahnHostSettings saved = new SettingsManager().getHostForNickName("New Connection");
        assertEquals("fred", saved.getUsername());
        // The removed host must be absent from the stored preferences too.
        assertNull(new SettingsManager().getHostForNickName("New Connection 1"));
        onEdt(() -> {
            client.dispose();
            return null;
        });
    }

    /**
     * Manage Connections over two hosts: "Other" first in the list, "Stand-in" the current one.
     */
    private static ManageHostsDialog openOnTwoHosts() throws Exception {
        TestSupport.seedHost("Other", "other.example", "olga");
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        // Built on the EDT with no owner window; it is not shown, so the tests read its fields
        // directly.
        return onEdt(() -> new ManageHostsDialog(null, settingsManager));
    }

    @Test
    void opensOnTheCurrentHostWhenItIsNotTheFirst() throws Exception {
        ManageHostsDialog dialog = openOnTwoHosts();
        JList<String> nicknames = field(dialog, "nicknameList");
        JTextField hostname = field(dialog, "hostnameTextField");

        // The dialog must select the current host, second in the list, and show its hostname.
        assertEquals(List.of("Stand-in", "localhost:1"), onEdt(() -> List.of(nicknames.getSelectedValue(), hostname.getText())));
        SwingUtilities.invokeLater(dialog::dispose);
    }

    @Test
    void addAndRenameSelectTheHostInTheFieldsAndARenamedCurrentHostStaysCurrent() throws Exception {
        ManageHostsDialog dialog = openOnTwoHosts();
        JList<String> nicknames = field(dialog, "nicknameList");
        JTextField nickname = field(dialog, "nicknameTextField");

        // Remove after Add removes the added host, not the current one
        onEdt(() -> {
            // Add puts a new host in the fields, so Remove removes that one, leaving the two
            // seeded hosts.
            find(dialog, JButton.class, "Add").doClick();
            find(dialog, JButton.class, "Remove").doClick();
            return null;
        });
        assertEquals(List.of("Other", "Stand-in"), onEdt(() -> List.of(nicknames.getModel().getElementAt(0), nicknames.getModel().getElementAt(1))));

        onEdt(() -> {
            // The nickname edit is applied through focus loss and then confirmed with OK.
            type(nickname, "Stand-in A");
            find(dialog, JButton.class, "OK").doClick();
            return null;
        });
        assertEquals("Stand-in A", onEdt(nicknames::getSelectedValue));
        // The dialog's own manager and a fresh one read from preferences must both hold the new
        // name as current.
        SettingsManager settingsManager = field(dialog, "settingsManager");
        assertEquals("Stand-in A", settingsManager.getCurrentHost().getNickname());
        assertEquals("Stand-in A", new SettingsManager().getCurrentHost().getNickname());
        SwingUtilities.invokeLater(dialog::dispose);
    }

    @Test
    void highResolutionIsSetOnTheHostBeingEdited() throws Exception {
        ManageHostsDialog dialog = openOnTwoHosts();
        JList<String> nicknames = field(dialog, "nicknameList");
        JCheckBox highResolution = field(dialog, "highDPIDisplayCheckBox");
        onEdt(() -> {
            // Other is selected so the checkbox applies to it and not to the current host.
            nicknames.setSelectedValue("Other", false);
            return null;
        });
        CompletableFuture<String> restart = TestSupport.answer("OK");
        // The click brings up a dialog that needs an OK; queueing it lets this thread answer it.
        SwingUtilities.invokeLater(highResolution::doClick);
        await(restart);

        SettingsManager saved = new SettingsManager();
        // Only the edited host gets high resolution, and the current host keeps it off.
        assertTrue(saved.getHostForNickName("Other").isHighResolutionDisplay());
        assertFalse(saved.getHostForNickName("Stand-in").isHighResolutionDisplay());
        SwingUtilities.invokeLater(dialog::dispose);
    }

    @Test
    void certificatePasswordSurvivesASecondVisitToTheHost() throws Exception {
        ManageHostsDialog dialog = openOnTwoHosts();
        JList<String> nicknames = field(dialog, "nicknameList");
        JTextField password = field(dialog, "clientCertificatePasswordField");

        onEdt(() -> {
            nicknames.setSelectedValue("Stand-in", false);
            // "secret" is typed for the current host, then the selection moves away and back.
            type(password, "secret");
            nicknames.setSelectedValue("Other", false);
            nicknames.setSelectedValue("Stand-in", false);
            // The shown text is typed again, so whatever the second visit put in the field is what
            // gets applied.
            type(password, String.valueOf(password.getText()));
            return null;
        });

        assertEquals("secret", onEdt(password::getText));
        // The stored value is the Base64 of the password's bytes in the default charset.
        assertEquals(Base64.getEncoder().encodeToString("secret".getBytes()),
                new SettingsManager().getHostForNickName("Stand-in").getClientCertificatePassword());
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
    }
}
