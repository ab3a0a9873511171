/*
 * UI tests for the cache location panel and its Clear Cache action. They run against a temporary
 * home folder, so per-host caches under AppData/Local, custom cache folders and the
 * .java/deployment/cache folder are all created and deleted there. Each test clears stored
 * preferences and seeds hosts through TestSupport. Where a server reply matters, it also starts a
 * local server whose answers decide which cache folder name is used. Dialogs are answered through
 * futures registered before the click that opens them, and Swing work goes through the event
 * dispatch thread. After each test the real home is restored, the server is stopped and the frame
 * is disposed.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.field;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.saabsensis.aerobahn.clientCleanup.ClearCacheAction;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AerobahnServerStandIn;

class CacheTest {

    @TempDir
    Path home;
    /**
     * Saved so restore can put back the JVM-wide user.home property that every test overrides.
     */
    private String realHome;
    private JFrame frame;
    private AerobahnServerStandIn server;

    @BeforeEach
    void useTemporaryHome() throws Exception {
        TestSupport.clearPreferences();
        realHome = System.getProperty("user.home");
        // Points user.home at the temporary folder, so the code under test resolves home-based
        // paths inside it.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restore() throws Exception {
        System.setProperty("user.home", realHome);
        if (server != null) {
            server.stop();
        }
        // Every test assigns frame, through showPanel or the dialog constructor, so it is set
        // before teardown disposes it.
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    private CacheLocationChooserPanel showPanel(SettingsManager settingsManager) throws Exception {
        return onEdt(() -> {
            frame = new JFrame();
            // The host supplier is a method reference, so the panel reads the current host each
            // time it needs one.
            CacheLocationChooserPanel panel = new CacheLocationChooserPanel(frame, settingsManager, settingsManager::getCurrentHost);
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            return panel;
        });
    }

    /**
     * Clicks the panel's Clear Cache, then the cleanup dialog's, and returns the reported result.
     */
    private String clearCache(CacheLocationChooserPanel panel) throws Exception {
        JButton clearCacheButton = field(panel, "clearCacheButton");
        // Both answers are registered before the click, so they are waiting when each modal dialog
        // opens. The first confirms the cleanup, and the second dismisses the result message,
        // whose text is returned.
        CompletableFuture<String> cleanup = answer("Clear Cache");
        CompletableFuture<String> result = answer("OK");
        // Uses invokeLater rather than onEdt because doClick blocks inside the modal dialogs until
        // they are answered.
        SwingUtilities.invokeLater(clearCacheButton::doClick);
        await(cleanup);
        return await(result);
    }

    private Path hostCache(String hostname) throws Exception {
        // Creates a per-host folder with a getdown.txt in it, so the clear action has a populated
        // cache to delete.
        Path folder = Files.createDirectories(home.resolve("AppData/Local/Aerobahn/" + hostname));
        Files.writeString(folder.resolve("getdown.txt"), "appbase = x");
        return folder;
    }

    @Test
    void clearCacheDeletesTheCacheOfTheHostnameTheServerNames() throws Exception {
        server = TestSupport.startServer();
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:" + server.getPort(), "alice");
        settingsManager.getCurrentHost().setUseSysAdminSettings(true);
        Path cache = hostCache("aerobahn-standin");
        Path javaCache = Files.createDirectories(home.resolve(".java/deployment/cache"));

        String result = clearCache(showPanel(settingsManager));

        // The result text is passed as the failure message, so a wrong outcome shows what the
        // dialog reported.
        assertTrue(result.contains("Cache cleared"), result);
        assertFalse(Files.exists(cache));
        assertFalse(Files.exists(javaCache));
    }

    @Test
    void anOldServerIsNotAskedForItsHostnameAndAMissingCacheClearsOnlyJava() throws Exception {
        // With the server reporting version 10.0.5, the panel does not ask for a hostname and uses
        // the configured host string as the folder name, which the two clears below check.
        server = TestSupport.startServer("serverVersion", "10.0.5");
        String hostname = "localhost:" + server.getPort();
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", hostname, "alice");
        Path namedByServer = hostCache("aerobahn-standin");
        CacheLocationChooserPanel panel = showPanel(settingsManager);

        // No folder named after the host string exists yet, so only the Java cache is cleared and
        // the folder named by the server survives.
        assertTrue(clearCache(panel).contains("Cleared only the Java Cache"));
        assertTrue(Files.exists(namedByServer));

        // Once a folder named after the host string exists, the same panel clears it.
        Path namedByHost = hostCache(hostname);
        assertTrue(clearCache(panel).contains("Cache cleared"));
        assertFalse(Files.exists(namedByHost));
    }

    @Test
    void manageConnectionsSavesAndClearsTheCacheOfTheHostItEdits() throws Exception {
        server = TestSupport.startServer();
        TestSupport.seedHost("Other", "localhost:1", "olga");
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:" + server.getPort(), "alice");
        Path currentCache = hostCache("aerobahn-standin");
        // This host's cache lies under the custom cache location set below, in a folder named
        // after its host, not under AppData.
        Path otherCache = Files.createDirectories(home.resolve("Aerobahn/localhost:1"));
        // The factory method is private, so reflection gets the action for the selected host
        // without clicking through the dialog.
        Method createClearCacheAction = CacheLocationChooserPanel.class.getDeclaredMethod("createClearCacheAction");
        createClearCacheAction.setAccessible(true);

        ClearCacheAction clearCacheAction = onEdt(() -> {
            ManageHostsDialog dialog = new ManageHostsDialog(frame = new JFrame(), settingsManager);
            // Selecting the Other nickname makes the embedded panel edit that host instead of the
            // current one.
            TestSupport.<JList<String>>field(dialog, "nicknameList").setSelectedValue("Other", false);
            CacheLocationChooserPanel panel = field(dialog, "cacheLocationChooserPanel");
            panel.setAerobahnCacheLocation(home.toString());
            panel.validateAndSaveAerobahnCacheLocation();
            return (ClearCacheAction) createClearCacheAction.invoke(panel);
        });

        // Fresh SettingsManager instances read the stored preferences, showing that the save
        // reached storage and changed only the edited host.
        assertEquals(home.toString(), new SettingsManager().getHostForNickName("Other").getAerobahnCacheLocation());
        assertNull(new SettingsManager().getHostForNickName("Stand-in").getAerobahnCacheLocation());
        // The action was built while Other was selected, so it deletes that host's folder and
        // leaves the current host's cache alone.
        clearCacheAction.clearCacheActionPerformed();
        assertFalse(Files.exists(otherCache));
        assertTrue(Files.exists(currentCache));
    }

    @Test
    void cacheLocationIsCheckedBeforeItIsSaved() throws Exception {
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        CacheLocationChooserPanel panel = showPanel(settingsManager);

        // Each case pairs a path with text expected in the error dialog: one path contains a |
        // character and the other names a folder that does not exist.
        for (String[] invalid : new String[][] {
                {home + File.separator + "bad|name", "does not contain any of the following characters"},
                {home + File.separator + "missing", "Unable to access file"}}) {
            CompletableFuture<String> message = answer("OK");
            // Queued because validation opens a modal error dialog, which would block a waiting
            // onEdt call.
            SwingUtilities.invokeLater(() -> {
                panel.setAerobahnCacheLocation(invalid[0]);
                panel.validateAndSaveAerobahnCacheLocation();
            });
            assertTrue(await(message).contains(invalid[1]), invalid[0]);
        }
        // Neither invalid path was saved to the stored preferences.
        assertEquals(null, new SettingsManager().getCurrentHost().getAerobahnCacheLocation());

        onEdt(() -> {
            panel.setAerobahnCacheLocation(home.toString());
            panel.validateAndSaveAerobahnCacheLocation();
            return null;
        });
        assertEquals(home.toString(), new SettingsManager().getCurrentHost().getAerobahnCacheLocation());

        JButton helpButton = field(panel, "cacheHelpButton");
        SwingUtilities.invokeLater(helpButton::doClick);
        CacheLocationHelpDialog help = null;
        // Polls every 100 ms for a showing help dialog, because the click runs later on the event
        // thread; the loop has no timeout.
        while (help == null) {
            TestSupport.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof CacheLocationHelpDialog && window.isShowing()) {
                    help = (CacheLocationHelpDialog) window;
                }
            }
        }
        assertEquals("Aerobahn Settings Help", help.getTitle());
        // Dispose is queued on the event thread, and the test does not wait for it.
        SwingUtilities.invokeLater(help::dispose);
    }
}
