/*
 * Entry point for test scenarios that run in a separate JVM, chosen by the first argument, with
 * the remaining arguments as their inputs. Each scenario writes stored preferences, then either
 * starts the launcher through Main.main or builds its pieces directly. It drives the login window
 * with the same TestSupport helpers the in-process tests use. The portal scenario prints its
 * result and exits; the others return from main once their last action has been queued or
 * performed, leaving the JVM to whatever they started.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.answer;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.find;
import static com.talralia.aerobahn.util.aerobahnLauncher.TestSupport.onEdt;

import com.talralia.aerobahn.util.aerobahnLauncher.alp.BrowserInputBridge;
import com.talralia.aerobahn.util.aerobahnLauncher.alp.SingleSignOnBrowserPanel;

import java.awt.Frame;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

/**
 * The parts of the tests that end in Getdown, which exits its JVM, or that start the updater in
 * the working folder. Each scenario is the first argument.
 */
public class ChildProcess {

    public static void main(String[] args) throws Exception {
        // args[0] names the scenario, and an unknown name throws.
        switch (args[0]) {
            case "login":
                // Start the launcher on a stored host, type the password and log in, accepting the banner
                TestSupport.seedHost("Stand-in", args[2], args.length > 4 ? args[4] : "alice");
                SettingsManager sysAdmin = new SettingsManager();
                // Applied through a second SettingsManager and saved before Main starts, so the
                // launcher reads it from the stored preferences.
                sysAdmin.getCurrentHost().setUseSysAdminSettings(Boolean.parseBoolean(args[3]));
                sysAdmin.savePreferences();
                Main.main(new String[0]);
                AerobahnLoginClient client = waitForLoginWindow();
                // Registered before the click, so the banner dialog opened during login is
                // accepted.
                answer("Accept");
                onEdt(() -> {
                    // Both steps run in one event-thread task, so the password is set before the
                    // button is clicked.
                    find(client, JPasswordField.class, null).setText(args[1]);
                    find(client, JButton.class, "Log in").doClick();
                    return null;
                });
                break;
            case "cancel":
                Main.main(new String[0]);
                AerobahnLoginClient window = waitForLoginWindow();
                onEdt(() -> {
                    find(window, JButton.class, "Cancel").doClick();
                    return null;
                });
                break;
            case "portal":
                // Start the launcher on the single sign-on card with automatic updates off
                SettingsManager portalSettings = new SettingsManager();
                portalSettings.setCheckForUpdates(false);
                portalSettings.setSingleSignOnEnabled(true);
                portalSettings.setLoginPortalHostname(args[1]);
                portalSettings.setSingleSignOnAerobahnUsername("bob");
                portalSettings.savePreferences();
                Main.main(new String[0]);
                SingleSignOnBrowserPanel panel = TestSupport.field(waitForLoginWindow(), "singleSignOnBrowserPanel");
                // Runs a script in the embedded browser page to read the username field and prints
                // the value to standard output.
                System.out.println("portal username: " + TestSupport.script(panel, "document.getElementById('username').value"));
                // Exits explicitly, since the open windows would otherwise keep the JVM running.
                System.exit(0);
                break;
            case "jnlp":
                // Sign in to the portal as the browser would, then hand its JNLP to the bridge
                Executor portal = Executor.newInstance();
                portal.execute(Request.Post(args[1] + "/portal/login").bodyForm(Form.form().add("username", "bob").add("password", "bob-pw").build()));
                String jnlp = portal.execute(Request.Get(args[1] + "/getdown/alpha")).returnContent().asString();
                SettingsManager settingsManager = new SettingsManager();
                AerobahnLauncher launcher = new AerobahnLauncher(settingsManager);
                // The login client is built on the event dispatch thread and attached to the
                // launcher before the bridge processes the JNLP.
                launcher.setAerobahnLoginClient(onEdt(() -> new AerobahnLoginClient(launcher, settingsManager)));
                new BrowserInputBridge(null, launcher).processJnlp(jnlp);
                break;
            case "update":
                // Start the launcher with automatic updates from the given site and accept the update
                SettingsManager updates = TestSupport.seedHost("Stand-in", "localhost:1", "alice");
                updates.setCheckForUpdates(true);
                // args[1] is the update site, args[2] the keystore file and args[3] its plain
                // password.
                updates.setUpdateSite(args[1]);
                // a default client certificate and its password
                updates.setDefaultClientCertificateFile(args[2]);
                // The password is stored Base64-encoded from its bytes in the platform default
                // charset.
                updates.setDefaultClientCertificatePassword(Base64.getEncoder().encodeToString(args[3].getBytes()));
                updates.savePreferences();
                // Registered before Main starts, so the update prompt is answered Yes whenever it
                // appears.
                answer("Yes");
                Main.main(new String[0]);
                break;
            default:
                throw new IllegalArgumentException(args[0]);
        }
    }

    /**
     * Polls every 200 ms, with no timeout, for a login frame that is both showing and enabled, so
     * a showing but disabled frame is passed over.
     */
    private static AerobahnLoginClient waitForLoginWindow() {
        while (true) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof AerobahnLoginClient && frame.isShowing() && frame.isEnabled()) {
                    return (AerobahnLoginClient) frame;
                }
            }
            TestSupport.sleep(200);
        }
    }
}
