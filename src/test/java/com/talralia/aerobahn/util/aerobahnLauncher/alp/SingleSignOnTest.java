/*
 * Checks the single sign-on card, whose embedded browser loads the portal served by a shared
 * AerobahnServerStandIn. openPortal saves settings that enable single sign-on for user bob and
 * opens a login window, and the test reads its browser panel. The test then drives the page with
 * script, which returns page values as text. Message boxes raised from the page are answered by
 * futures set up before each action, and the window is disposed after each test. Other tests run a
 * child launcher in a temporary home and check the files and logs it leaves. The rest feed JNLP
 * text straight to BrowserInputBridge and JnlpParsingUtility.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.alp;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLauncher;
import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLoginClient;
import com.talralia.aerobahn.util.aerobahnLauncher.SettingsManager;
import com.talralia.aerobahn.util.aerobahnLauncher.TestSupport;
import com.talralia.aerobahn.util.aerobahnLauncher.UpdateSiteDialog;
import com.talralia.aerobahn.util.aerobahnLauncher.util.JnlpParsingUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AerobahnServerStandIn;

class SingleSignOnTest {

    private static AerobahnServerStandIn server;
    /**
     * Only set by openPortal. Tests that run a child launcher leave it null, which is why
     * closeWindow checks for null.
     */
    private AerobahnLoginClient client;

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

    @AfterEach
    void closeWindow() throws Exception {
        if (client != null) {
            TestSupport.onEdt(() -> {
                client.dispose();
                return null;
            });
        }
    }

    private SingleSignOnBrowserPanel openPortal(boolean useIdentityProvider) throws Exception {
        SettingsManager settingsManager = new SettingsManager();
        settingsManager.setCheckForUpdates(false);
        settingsManager.setSingleSignOnEnabled(true);
        // The portal lives under /portal on the shared server, and its address is stored without a
        // scheme.
        settingsManager.setLoginPortalHostname("localhost:" + server.getPort() + "/portal");
        settingsManager.setSingleSignOnAerobahnUsername("bob");
        settingsManager.setUseIdentityProviderForLogin(useIdentityProvider);
        settingsManager.setSingleSignOnIdentityProvider("corp");
        settingsManager.savePreferences();
        AerobahnLauncher launcher = new AerobahnLauncher(settingsManager);
        client = TestSupport.onEdt(() -> {
            AerobahnLoginClient window = new AerobahnLoginClient(launcher, settingsManager);
            // The launcher is linked to the window before setupCompleted runs.
            launcher.setAerobahnLoginClient(window);
            window.pack();
            window.setVisible(true);
            window.setupCompleted();
            return window;
        });
        // The panel is read from a private field of the window by its name.
        return TestSupport.field(client, "singleSignOnBrowserPanel");
    }

    private static void waitForPage(SingleSignOnBrowserPanel panel, String text) throws Exception {
        // Polls up to 100 times, 100 ms apart, until the page holds the text. The final assertion
        // then fails with the missing text as its message.
        for (int i = 0; i < 100 && !script(panel, "document.body.innerHTML").contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(script(panel, "document.body.innerHTML").contains(text), text);
    }

    @Test
    void portalFillsTheUsernameShowsAlertsErrorsAndCleanup() throws Exception {
        SingleSignOnBrowserPanel panel = openPortal(false);
        waitForPage(panel, "aerobahnLoginForm");
        // the bridge and the username are installed only on pages of the portal's host
        assertEquals("bob", script(panel, "document.getElementById('username').value"));

        CompletableFuture<String> alert = TestSupport.answer("OK");
        // The script ends with a string so it yields a plain value even though submitting leaves
        // the page.
        script(panel, "document.getElementById('password').value = 'wrong'; document.getElementById('aerobahnLoginForm').submit(); 'sent'");
        // An alert raised by the page becomes a message box, answered here with OK.
        assertTrue(TestSupport.await(alert).contains("Invalid username or password"));

        // A wrong password brings the login form back, so it can be sent again.
        waitForPage(panel, "aerobahnLoginForm");
        script(panel, "document.getElementById('password').value = 'bob-pw'; document.getElementById('aerobahnLoginForm').submit(); 'sent'");
        waitForPage(panel, "Welcome, Bob Sample");

        CompletableFuture<String> launchError = TestSupport.answer("OK");
        // launchGetdown is called from the page. An unknown site key, here zulu, is reported in a
        // message box and does not start anything.
        script(panel, "launchGetdown('zulu'); 'sent'");
        assertTrue(TestSupport.await(launchError).contains("There is no site with the key 'zulu'"));

        CompletableFuture<String> cleanup = TestSupport.answer("Cancel");
        // The page's cleanup link for site alpha opens the client cleanup message. Cancel is
        // chosen so nothing is deleted.
        script(panel, "document.getElementById('cleanup-default-alpha').click(); 'sent'");
        assertTrue(TestSupport.await(cleanup).contains("Aerobahn Client Cleanup"));
    }

    /**
     * Without the update check nothing replaces the JDK's default SSL context, which the browser
     * needs, so this starts a new launcher whose context is built from Main's certificate stores.
     */
    @Test
    void withAutomaticUpdatesOffTheCardLoadsThePortal(@TempDir Path home) throws Exception {
        // The child launcher runs its portal mode against the shared server and writes child.log
        // in home.
        Process launcher = TestSupport.child(home, home, "portal", "localhost:" + server.getPort() + "/portal");
        try {
            assertTrue(launcher.waitFor(90, TimeUnit.SECONDS));
            assertTrue(Files.readString(home.resolve("child.log")).contains("portal username: bob"));
        } finally {
            // Killed in finally, because the child may still be running after it has logged the
            // username.
            launcher.destroyForcibly();
        }
    }

    @Test
    void withAnIdentityProviderTheCardOpensItsSamlLogin() throws Exception {
        SingleSignOnBrowserPanel panel = openPortal(true);
        waitForPage(panel, "Welcome, Bob Sample");
        // With an identity provider chosen, the card goes to the portal's SAML login for corp, not
        // the username form.
        assertTrue(script(panel, "location.href").endsWith("/saml/login?idp=corp"));
    }

    /**
     * The cache folder is named after the JNLP's host and port, and a ':' in it breaks the class
     * path, so this stand-in serves on the default HTTP port.
     */
    @Test
    void theLaunchButtonsJnlpStartsTheClientThroughGetdown(@TempDir Path home) throws Exception {
        AerobahnServerStandIn onDefaultPort = new AerobahnServerStandIn(Paths.get("stubs/server-data.json"));
        // Binding port 80 needs that port to be free and allowed for this user.
        onDefaultPort.start(80);
        Process launcher = TestSupport.child(home, home, "jnlp", "http://localhost");
        try {
            // Waits for the client, started through Getdown, to write its arguments into the cache
            // folder for host localhost.
            Path clientArgs = TestSupport.waitFor(TestSupport.cacheFolder(home, "localhost").toPath().resolve("client-args.txt"));
            List<String> lines = Files.readAllLines(clientArgs);
            // Worked example: after 102 come bob, then the real name quoted as "Bob Sample", then
            // a 32-character upper-case hex value, checked only by its pattern.
            int first = lines.indexOf("argument: 102");
            assertEquals(List.of("argument: 102", "argument: bob", "argument: \"Bob Sample\""), lines.subList(first, first + 3));
            assertTrue(lines.get(first + 3).matches("argument: [0-9A-F]{32}"));
            // The site's address and -DaerobahnSite=alpha arrive as arguments, while the JNLP's
            // heap sizes arrive as options.
            assertTrue(lines.containsAll(List.of("argument: http://localhost", "option: -Xms512m",
                    "option: -Xmx1536m", "argument: -DaerobahnSite=alpha")), lines.toString());
        } finally {
            launcher.destroyForcibly();
            onDefaultPort.stop();
        }
    }

    /**
     * The certificate's password is stored as the settings dialog stores it. A JNLP without
     * arguments ends the launch right after the certificate step, before Getdown.
     */
    @Test
    void aPortalLaunchLoadsTheDefaultClientCertificate(@TempDir Path folder) throws Exception {
        Path certificate = TestSupport.clientCertificate(folder.resolve("client.p12"), "client-pw");
        SettingsManager settingsManager = new SettingsManager();
        // No login client is needed just to save settings. OK stores the certificate path and
        // password in the user's preferences.
        UpdateSiteDialog dialog = TestSupport.onEdt(() -> new UpdateSiteDialog(settingsManager, null));
        TestSupport.onEdt(() -> {
            ((JTextField) TestSupport.field(dialog, "clientCertificateFileTextBox")).setText(certificate.toString());
            ((JTextField) TestSupport.field(dialog, "clientCertificatePasswordBox")).setText("client-pw");
            TestSupport.find(dialog, JButton.class, "OK").doClick();
            return null;
        });
        List<String> errors = new ArrayList<>();
        // Collects the formatted text of ERROR events only, so any error from loading the
        // certificate would show in the list.
        Appender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    errors.add(event.getMessage().getFormattedMessage());
                }
            }
        };
        appender.start();
        // Cast to the core Logger, which can take an appender. It is removed in finally so later
        // tests do not collect into this list.
        Logger logger = (Logger) LogManager.getLogger(AerobahnLauncher.class.getName());
        logger.addAppender(appender);
        try {
            // <jnlp/> has no arguments, so processing stops after the certificate step with a
            // parse error.
            new BrowserInputBridge(null, new AerobahnLauncher(settingsManager)).processJnlp("<jnlp/>");
        } finally {
            logger.removeAppender(appender);
        }

        // The only error is the parse message, so loading the stored certificate logged no error.
        assertEquals(List.of("An Exception occurred while attempting to parse user JNLP file: "), errors);
    }

    @Test
    void jnlpHeapSizesDefaultAndPropertiesBecomeParameters() throws Exception {
        // This JNLP names a Java version but no heap sizes, one cache property, one other property
        // and five arguments.
        GetdownJnlpProperties properties = JnlpParsingUtility.parseJnlpValuesToGetdownProperties(
                "<jnlp><resources><j2se version=\"1.8+\"/><property name=\"aerobahnCacheLocation\" value=\"C:\\cache\"/>"
                + "<property name=\"a.b\" value=\"x y\"/></resources><application-desc><argument>1</argument>"
                + "<argument>u</argument><argument>U Name</argument><argument>S</argument><argument>http://h:1</argument>"
                + "</application-desc></jnlp>");
        // With no heap sizes given, the defaults are 768 MB and 1024 MB.
        assertEquals("-Xms768m", properties.getMinMemory());
        assertEquals("-Xmx1024m", properties.getMaxMemory());
        // aerobahnCacheLocation is taken into its own field and does not become a parameter.
        assertEquals("C:\\cache", properties.getAerobahnCacheLocation());
        // Every other property becomes a -D parameter with its value kept as is, space included.
        assertEquals(List.of("-Da.b=x y"), properties.getAdditionalParameters());
        // The third argument is the user's real name and the fifth is the server address.
        assertEquals("U Name", properties.getUserRealName());
        assertEquals("http://h:1", properties.getAerobahnUrl());
    }
}
