/*
 * Checks logging in against an AerobahnServerStandIn server started once for the class, with
 * preferences cleared before each test. Two tests run the launcher as child processes and read the
 * options and arguments it wrote to client-args.txt in each home's cache folder. The other two
 * drive login in this JVM: one through the window's password field and button, the other by
 * calling loginAndLaunchAerobahn directly. Security and error dialogs are answered by
 * TestSupport.answer, which polls from another thread.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.await;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.field;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AerobahnServerStandIn;

class LoginTest {

    /**
     * Shared by every test in the class; the memory test starts and stops its own server instead,
     * because it needs changed user data.
     */
    private static AerobahnServerStandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void clearPreferences() throws Exception {
        TestSupport.clearPreferences();
    }

    /**
     * The options and arguments that the client stand-in got in that home's cache folder, once it
     * has written them.
     */
    private static List<String> clientArgs(Path home) throws Exception {
        // waitFor gives up after 90 seconds without failing, so a client that never starts shows
        // up here as the file read throwing.
        return Files.readAllLines(TestSupport.waitFor(TestSupport.cacheFolder(home, "aerobahn-standin").toPath().resolve("client-args.txt")));
    }

    @Test
    void logsInAndGetdownStartsTheClientWithHostOrServerSettings(@TempDir Path hostSettingsHome, @TempDir Path sysAdminHome) throws Exception {
        String hostname = "localhost:" + server.getPort();
        // Both children start before any check, so they log in at the same time; they differ only
        // in the last argument, "false" or "true".
        Process withHostSettings = TestSupport.child(hostSettingsHome, hostSettingsHome, "login", "alice-pw", hostname, "false");
        Process withSysAdminSettings = TestSupport.child(sysAdminHome, sysAdminHome, "login", "alice-pw", hostname, "true");
        try {
            for (Path home : List.of(hostSettingsHome, sysAdminHome)) {
                Path cache = TestSupport.cacheFolder(home, "aerobahn-standin").toPath();
                List<String> clientArgs = clientArgs(home);
                // The cache must also hold getdown.txt and the two images before the client
                // arguments count as written.
                assertTrue(Files.exists(cache.resolve("getdown.txt")) && Files.exists(cache.resolve("aerobahn_getdown_background.png"))
                        && Files.exists(cache.resolve("progress_bar.png")));
                // indexOf finds "argument: 101" and the next three entries must be the user id,
                // name and quoted full name; if it is missing, indexOf gives -1 and subList
                // throws.
                assertEquals(List.of("argument: 101", "argument: alice", "argument: \"Alice Example\""), clientArgs.subList(clientArgs.indexOf("argument: 101"), clientArgs.indexOf("argument: 101") + 3));
                // The session id is the fourth argument after "argument: 101" and must be 32
                // uppercase hex digits.
                String sessionId = clientArgs.get(clientArgs.indexOf("argument: 101") + 3);
                assertTrue(sessionId.matches("argument: [0-9A-F]{32}"), sessionId);
                assertTrue(clientArgs.contains("argument: http://" + hostname));
            }
            List<String> hostArgs = clientArgs(hostSettingsHome);
            // The "false" child must get 128m/1024m memory plus the date format and always-on-top
            // properties.
            assertTrue(hostArgs.containsAll(List.of("option: -Xms128m", "option: -Xmx1024m", "option: -Ddate_format=1", "option: -DaerobahnAlwaysOnTop=false")), hostArgs.toString());
            List<String> serverArgs = clientArgs(sysAdminHome);
            // The "true" child must get 256m/2048m memory and the site.role property.
            assertTrue(serverArgs.containsAll(List.of("option: -Xms256m", "option: -Xmx2048m", "option: -Dsite.role=tower")), serverArgs.toString());
        } finally {
            // Forcibly, because the child may still be running when the checks end or fail.
            withHostSettings.destroyForcibly();
            withSysAdminSettings.destroyForcibly();
        }
    }

    @Test
    void serverMemoryWithOneValueLeftOutGetsTheDefaultForIt(@TempDir Path minOnlyHome, @TempDir Path maxOnlyHome) throws Exception {
        // alice's user details end in a minimum only, bob's have an empty minimum
        AerobahnServerStandIn memoryServer = TestSupport.startServer(data -> {
            JsonArray users = data.getAsJsonArray("users");
            // Gson's lenient parser accepts the single-quoted JSON; alice gets only a minimum and
            // bob only a maximum.
            users.get(0).getAsJsonObject().add("memory", JsonParser.parseString("{'min': '512', 'max': ''}"));
            users.get(1).getAsJsonObject().add("memory", JsonParser.parseString("{'min': '', 'max': '1536'}"));
        });
        String hostname = "localhost:" + memoryServer.getPort();
        // The extra last argument gives the username for each child, alice or bob.
        Process minOnly = TestSupport.child(minOnlyHome, minOnlyHome, "login", "alice-pw", hostname, "false", "alice");
        Process maxOnly = TestSupport.child(maxOnlyHome, maxOnlyHome, "login", "bob-pw", hostname, "false", "bob");
        try {
            List<String> minOnlyArgs = clientArgs(minOnlyHome);
            // An empty max is expected to become 1024, so 512 from the data becomes -Xms512m next
            // to -Xmx1024m.
            assertTrue(minOnlyArgs.containsAll(List.of("option: -Xms512m", "option: -Xmx1024m")), minOnlyArgs.toString());
            List<String> maxOnlyArgs = clientArgs(maxOnlyHome);
            // An empty min with a max of 1536 is expected to become 768.
            assertTrue(maxOnlyArgs.containsAll(List.of("option: -Xms768m", "option: -Xmx1536m")), maxOnlyArgs.toString());
        } finally {
            minOnly.destroyForcibly();
            maxOnly.destroyForcibly();
            memoryServer.stop();
        }
    }

    @Test
    void wrongPasswordShowsTheServerMessageAndSelectsThePassword() throws Exception {
        SettingsManager settingsManager = TestSupport.seedHost("Stand-in", "localhost:" + server.getPort(), "alice");
        AerobahnLauncher launcher = new AerobahnLauncher(settingsManager);
        // The window is built and shown on the EDT; setupCompleted enables it so the button click
        // takes effect.
        AerobahnLoginClient client = onEdt(() -> {
            AerobahnLoginClient window = new AerobahnLoginClient(launcher, settingsManager);
            launcher.setAerobahnLoginClient(window);
            window.pack();
            window.setVisible(true);
            window.setupCompleted();
            return window;
        });
        try {
            // The answer starts polling before the click, so the security banner is accepted once
            // it appears.
            CompletableFuture<String> banner = answer("Accept");
            JPasswordField passwordField = field(client, "passwordField");
            JButton loginButton = field(client, "loginButton");
            onEdt(() -> {
                passwordField.setText("wrong");
                loginButton.doClick();
                return null;
            });
            await(banner);
            // A second dialog carries the server's error text, which is checked and then closed
            // with OK.
            assertTrue(await(answer("OK")).contains("Invalid username or password"));
            // The button comes back on only after the failed login ends, and the password is
            // selected only after that.
            while (!onEdt(loginButton::isEnabled)) {
                TestSupport.sleep(100);
            }
            assertEquals("wrong", onEdt(passwordField::getSelectedText));
        } finally {
            onEdt(() -> {
                client.dispose();
                return null;
            });
        }
    }

    @Test
    void decliningTheBannerStopsTheLogin() throws Exception {
        LoginData loginData = new LoginData();
        loginData.setAerobahnUrl("http://localhost:" + server.getPort());
        loginData.setUserName("alice");
        loginData.setPassword("alice-pw");
        CompletableFuture<String> banner = answer("Decline");

        // With Decline answered, the call returns its message on this thread instead of launching,
        // and no session id is stored.
        String response = new AerobahnLauncher(new SettingsManager()).loginAndLaunchAerobahn(null, loginData, new LoginStatusUpdater());

        assertTrue(await(banner).contains("only authorized users may log in"));
        assertEquals("The Security Alert must be accepted before logging in", response);
        assertNull(loginData.getSessionId());
    }
}
