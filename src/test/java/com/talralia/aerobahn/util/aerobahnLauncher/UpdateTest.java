/*
 * Checks how the launcher finds, offers and downloads its own updates. One AerobahnServerStandIn
 * is started for the class, and its address is the update site, which advertises version 1.1.0
 * while the installed launcher reports 1.0.0. Preferences are cleared before each test, so no
 * declined version carries over unless a test stores one. The offers go through Main.main and the
 * settings dialog's button and are answered by futures set up beforehand. The download runs in a
 * child launcher process, which is found afterwards by its command line.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.find;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.threerings.getdown.launcher.Getdown;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AerobahnServerStandIn;

class UpdateTest {

    /**
     * Shared by every test and stopped once after the last one.
     */
    private static AerobahnServerStandIn server;
    private static String site;

    @BeforeAll
    static void startServer() throws Exception {
        server = TestSupport.startServer();
        site = "http://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    @Test
    void versionsCompareByNumberAndASnapshotIsLess() {
        // Parts are compared as numbers, so 1.10 beats 1.9, which plain text order would not.
        assertTrue(LauncherVersionManager.isAvailableVersionGreaterThan("1.10", "1.9"));
        // A release beats the snapshot of the same number, and a snapshot never beats its release.
        assertTrue(LauncherVersionManager.isAvailableVersionGreaterThan("1.1", "1.1-SNAPSHOT"));
        assertFalse(LauncherVersionManager.isAvailableVersionGreaterThan("1.1-SNAPSHOT", "1.1"));
        // 1.2 and 1.2.0 count as equal, so neither is greater.
        assertFalse(LauncherVersionManager.isAvailableVersionGreaterThan("1.2", "1.2.0"));
        // A version that does not start with a number is never taken as greater.
        assertFalse(LauncherVersionManager.isAvailableVersionGreaterThan("v2", "1.0"));
        // With no installed version, any available version counts as greater.
        assertTrue(LauncherVersionManager.isAvailableVersionGreaterThan("1.0", null));
    }

    @Test
    void onlyANewerVersionThatWasNotDeclinedIsOffered() throws Exception {
        SettingsManager settingsManager = new SettingsManager();
        assertEquals("1.0.0", LauncherVersionManager.getLauncherVersion());
        assertTrue(LauncherVersionManager.checkForUpdate(settingsManager, site));
        // The check keeps the version it found in a static field, which the offer message reads
        // later.
        assertEquals("1.1.0", LauncherVersionManager.availableVersion);

        // Storing the found version as the last one checked stands for the user declining it, so
        // the same version is not offered again.
        Preferences.userRoot().put(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, "1.1.0");
        assertFalse(LauncherVersionManager.checkForUpdate(settingsManager, site));
        // The stored version is removed so the false results below come from the version
        // comparison alone.
        Preferences.userRoot().remove(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING);

        for (String version : new String[] {"1.0.0", "0.9"}) {
            // A second server advertises an equal or older version; neither may be offered.
            AerobahnServerStandIn other = TestSupport.startServer("launcherVersion", version);
            assertFalse(LauncherVersionManager.checkForUpdate(settingsManager, "http://localhost:" + other.getPort()), version);
            other.stop();
        }
        // A site that gives no version yields false, not an exception.
        assertFalse(LauncherVersionManager.checkForUpdate(settingsManager, "http://localhost:1"));
    }

    @Test
    void startOffersTheUpdateAndStopAskingIsRemembered() throws Exception {
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
        settingsManager.setCheckForUpdates(true);
        settingsManager.setUpdateSite(site);
        // The settings are saved so Main.main, which starts on its own, checks this site for
        // updates.
        settingsManager.savePreferences();
        // Set up before Main.main, because the offer appears while startup is still running.
        CompletableFuture<String> offer = answer("Stop asking for this version");

        Main.main(new String[0]);

        String text = await(offer);
        assertTrue(text.contains("Current version: 1.0.0") && text.contains("Available version: 1.1.0"), text);
        // Choosing to stop asking stores the offered version as declined.
        assertEquals("1.1.0", Preferences.userRoot().get(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, null));
        // Every frame startup opened is disposed on the event thread.
        for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
            SwingUtilities.invokeLater(frame::dispose);
        }
    }

    @Test
    void checkForUpdatesNowMakesTheSameOffer() throws Exception {
        SettingsManager settingsManager = new SettingsManager();
        settingsManager.setUpdateSite(site);
        AerobahnLoginClient client = onEdt(() -> new AerobahnLoginClient(new AerobahnLauncher(settingsManager), settingsManager));
        UpdateSiteDialog dialog = onEdt(() -> new UpdateSiteDialog(settingsManager, client));
        CompletableFuture<String> offer = answer("No");

        // Posted with invokeLater so this thread can await the offer while the click waits on its
        // box.
        SwingUtilities.invokeLater(() -> find(dialog, JButton.class, "Check For Updates Now").doClick());

        assertTrue(await(offer).contains("Available version: 1.1.0"));
        SwingUtilities.invokeLater(dialog::dispose);
        SwingUtilities.invokeLater(client::dispose);
    }

    @Test
    void yesDownloadsTheUpdaterIntoTheWorkingFolderAndExits(@TempDir Path home) throws Exception {
        Path certificate = TestSupport.clientCertificate(home.resolve("client.p12"), "client-pw");
        // The child launcher runs its update mode with home as its working folder. It is given the
        // site, a client certificate and that certificate's password.
        Process launcher = TestSupport.child(home, home, "update", site, certificate.toString(), "client-pw");

        assertTrue(launcher.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
        // The expected bytes are the jar that holds Getdown, which the server hands out as the
        // updater.
        Path served = Paths.get(Getdown.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(home.resolve("getdown.jar")));
        // the updater it started was given the update site; it fetches the launcher and starts it again
        ProcessHandle updater = process("-Dappbase=" + site + "/aerobahnLauncher");
        try {
            // it reads the key store password from a file, not from its command line
            assertFalse(updater.info().commandLine().orElse("").contains("client-pw"));
            // Waiting for Main to run again in home shows the updater restarted the launcher. That
            // process is then stopped.
            process(home.toString(), Main.class.getName()).destroy();
            assertTrue(Files.readString(home.resolve("getdown.txt")).contains("appbase = " + site + "/aerobahnLauncher"));
        } finally {
            // Destroyed in finally so the updater never outlives a failed assertion.
            updater.destroy();
        }
    }

    @Test
    void anErrorReplyIsNotTakenForTheUpdater() {
        // The missing path gets an error reply, which must give false and not be saved as the
        // updater. The progress callback does nothing here.
        assertFalse(LauncherUpdateDownloader.updateLauncher(site + "/missing", ratio -> { }, new SettingsManager(), false));
    }

    /**
     * Waits for a process whose command line holds all of the given texts.
     */
    private static ProcessHandle process(String... texts) {
        // Gives up after 90 seconds and looks again every 200 between tries.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            Optional<ProcessHandle> found = ProcessHandle.allProcesses()
                    .filter(process -> Arrays.stream(texts).allMatch(process.info().commandLine().orElse("")::contains)).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            TestSupport.sleep(200);
        }
        throw new AssertionError("No process was started with " + Arrays.toString(texts));
    }
}
