/*
 * Hosts the single sign-on login portal in an embedded JavaFX WebView inside a Swing panel, with a
 * toolbar (home, refresh, help, settings), a page-load progress bar and a version label. The
 * constructor builds only the Swing parts. The WebView and its engine are created later on the
 * JavaFX thread by initJfxComponents, reached through loadJfxComponents or loadUrlFromSettings, so
 * engine is null until then. Engine listeners push Swing updates through invokeLater, while
 * JavaScript confirm and alert dialogs run on the EDT as the JavaFX thread waits for them. When a
 * page from the configured portal host finishes loading, the panel exposes a bridge object,
 * replaces the page's launchGetdown function and may prefill the username.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.alp;

import com.saabsensis.lib.utilities.StringUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLauncher;
import com.talralia.aerobahn.util.aerobahnLauncher.AerobahnLoginClient;
import com.talralia.aerobahn.util.aerobahnLauncher.CoverPanel;
import com.talralia.aerobahn.util.aerobahnLauncher.LauncherVersionManager;
import com.talralia.aerobahn.util.aerobahnLauncher.SettingsManager;
import com.talralia.aerobahn.util.aerobahnLauncher.UpdateSiteDialog;
import com.talralia.aerobahn.util.aerobahnLauncher.Utility;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.util.JavaFXExecutionUtility;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.io.File;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class SingleSignOnBrowserPanel extends JPanel {
    private static final Log log = LogFactory.getLog(SingleSignOnBrowserPanel.class);

    static {
        // Set once when the class loads, before any connection is made; the JDK's
        // HttpURLConnection otherwise drops headers it treats as restricted, and this property
        // lets them be sent.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private AerobahnLauncher aerobahnLauncher;
    private AerobahnLoginClient loginClient;
    private SettingsManager settingsManager;
    /**
     * Swing host for the JavaFX scene; its scene is replaced each time initJfxComponents runs.
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Assigned on the JavaFX thread in initJfxComponents; refreshPage and loadUrl dereference it,
     * so they need the web view to be built first.
     */
    private WebEngine engine;
    /**
     * At most one cover exists at a time, because showCoverPanel disposes any previous one before
     * creating another.
     */
    private CoverPanel coverPanel;
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel versionLabel = new JLabel();
    /**
     * Exposed to portal pages as the JavaScript global "bridge"; the injected launchGetdown calls
     * its processJnlp and handleGetdownError.
     */
    private BrowserInputBridge browserInputBridge;
    private JButton homeButton;
    private JButton helpButton;
    private JButton settingsButton;
    private JButton refreshButton;
    private JPanel centerPanel;
    private final JTextField txtURL = new JTextField();
    private final JProgressBar progressBar = new JProgressBar();

    /**
     * Replaces the page's launchGetdown: it sends an asynchronous GET to /getdown/<siteKey> on the
     * page's own origin, passes the response to bridge.processJnlp on status 200, and otherwise
     * passes the status and response text to bridge.handleGetdownError.
     */
    private static final String overrideLaunchGetdown =
    "function launchGetdown(siteKey) {\n" +
    "  var req = new XMLHttpRequest();\n" +
    "  req.open(\"GET\", \"/getdown/\" + siteKey, true);\n" +
    "  req.onload = function (event) {\n" +
    "      if (req.readyState == 4) {\n" +
    "          if ( req.status == 200 ) {\n" +
    "              bridge.processJnlp(req.response)\n" +
    "          } else {\n" +
    "              bridge.handleGetdownError(req.status, req.responseText);\n" +
    "          }\n" +
    "      }\n" +
    "      \n" +
    "  };\n" +
    "  req.on\n" +
    "  req.send();\n" +
    "};";

    /**
     * Format template whose %s receives the already-escaped username; it only writes to the
     * username field when the page contains an element with id aerobahnLoginForm.
     */
    private static final String setDefaultAerobahnUser =
    "if (document.getElementById(\"aerobahnLoginForm\")) {\n" +
    "    document.getElementById(\"username\").value = \"%s\";\n" +
    "}";


    /**
     * Builds only the Swing layout; no web content exists until loadJfxComponents or
     * loadUrlFromSettings runs.
     */
    public SingleSignOnBrowserPanel(AerobahnLoginClient loginClient, AerobahnLauncher aerobahnLauncher, SettingsManager settingsManager) {
        this.loginClient = loginClient;
        this.aerobahnLauncher = aerobahnLauncher;
        this.settingsManager = settingsManager;

        initComponents();
    }

    private void initComponents() {
        // Going home
        ImageIcon imageIconHome = new ImageIcon(new ImageIcon(getClass()
                .getResource("/home.png")).getImage()
                .getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
        homeButton = new JButton(imageIconHome);
        homeButton.setBorder(BorderFactory.createEmptyBorder());
        homeButton.setBorderPainted(false);
        homeButton.setToolTipText("Return to Single Sign-On Home");
        // returnToHome reloads the portal address from settings, so a settings change applies the
        // next time this is pressed.
        homeButton.addActionListener(e -> returnToHome());

        // Refresh the web page
        ImageIcon imageIconRef = new ImageIcon(new ImageIcon(getClass()
                .getResource("/refresh-cw.png")).getImage()
                .getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
        refreshButton = new JButton(imageIconRef);
        refreshButton.setBorder(BorderFactory.createEmptyBorder());
        refreshButton.setBorderPainted(false);
        refreshButton.setToolTipText("Refresh Page");
        refreshButton.addActionListener(e -> refreshPage());

        // Created once and shared by every web view this panel builds, so pages loaded after a
        // rebuild reach the same bridge instance.
        browserInputBridge = new BrowserInputBridge(loginClient, aerobahnLauncher);

        // Help Button
        ImageIcon helpIcon = new ImageIcon(new ImageIcon(getClass().getResource("/launcherHelpIcon.png")).getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
        helpButton = new JButton(helpIcon);
        helpButton.setBorder(BorderFactory.createEmptyBorder());// remove border
        helpButton.setBorderPainted(false);
        helpButton.setToolTipText("Help");
        helpButton.addActionListener(e -> {
            try {
                log.info("About to launch help files");
                // The relative path resolves against the process working directory; any failure,
                // including a missing file or an unsupported Desktop, is only logged.
                File file = new File("helpFiles/index.htm");
                Desktop.getDesktop().browse(file.toURI());
            } catch(Exception ex) {
                log.error("Unable to launch the help due to an exception: ", ex);
            }
        });

        //Settings Button
        ImageIcon imageIcon = new ImageIcon(new ImageIcon(getClass()
                .getResource("/cog-icon.png")).getImage()
                .getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
        settingsButton = new JButton(imageIcon);
        settingsButton.setBorder(BorderFactory.createEmptyBorder());
        settingsButton.setBorderPainted(false);
        settingsButton.setToolTipText("Launcher Settings");
        settingsButton.addActionListener(e -> {
            UpdateSiteDialog updateSiteDialog = new UpdateSiteDialog(settingsManager, loginClient);
            // Modal, so setVisible below blocks this listener until the dialog closes.
            updateSiteDialog.setModal(true);
            Utility.centerWindowOverComponent(this, updateSiteDialog);
            updateSiteDialog.setVisible(true);
        });

        progressBar.setPreferredSize(new Dimension(150, 20));
        // JProgressBar's default range is 0 to 100, and the load worker's workDone is written into
        // it; values below the minimum are clamped to 0 by the default model.
        progressBar.setStringPainted(true);

        // Whole top bar
        JPanel topBar = new JPanel(new BorderLayout(5, 0));
        topBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

        // Left bar with navigation buttons
        JPanel westPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        westPanel.add(homeButton);
        westPanel.add(refreshButton);
        topBar.add(westPanel, BorderLayout.WEST);

        //Right bar with help and settings buttons
        JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        eastPanel.add(helpButton);
        eastPanel.add(settingsButton);
        topBar.add(eastPanel, BorderLayout.EAST);

        JPanel versionInfoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        String versionString = LauncherVersionManager.getLauncherVersion();
        String jreArchitecture = Utility.getJreArchitectureVersion();

        // With no version the label stays empty; the JRE architecture is appended only when a
        // version exists, for example "Aerobahn Launcher Version: V (A)".
        if (versionString != null) {
            String labelString = "Aerobahn Launcher Version: " + versionString;
            if (jreArchitecture != null) {
                labelString += " (" + jreArchitecture + ")";
            }
            versionLabel.setText(labelString);
        }
        versionInfoPanel.add(versionLabel);

        // Status bar with the page load progress
        final JPanel statusBar = new JPanel(new BorderLayout(5, 0));
        statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        statusBar.add(progressBar, BorderLayout.EAST);

        // Combine the buttons, JFX component and progress bar together
        centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(jfxPanel, BorderLayout.CENTER);
        // A darker top and bottom line separates the web area from the toolbar and status bar.
        centerPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Utility.BACKGROUND_COLOR.darker()));

        panel.add(topBar, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(statusBar, BorderLayout.SOUTH);

        // Version info goes below the main panel
        this.setLayout(new BorderLayout());
        this.add(panel, BorderLayout.CENTER);
        this.add(versionInfoPanel, BorderLayout.SOUTH);
        this.setPreferredSize(new Dimension(1280, 800)); // Default the panel to 1280x800
    }

    /**
     * Clears any cover first, then builds the web view on the JavaFX thread; no URL is loaded
     * here, and initJfxComponents later calls initializingFinished on the EDT.
     */
    public void loadJfxComponents() {
        hideCoverPanel();
        Platform.runLater(this::initJfxComponents);
    }

    /**
     * Disables this panel and shows the wait cursor until hideCoverPanel is called; text and
     * subtext are passed straight to the new cover.
     */
    public void showCoverPanel(String text, String subtext) {
        if( coverPanel != null ) {
            coverPanel.dispose();
            coverPanel = null;
        }
        coverPanel = new CoverPanel(centerPanel, text, false, true);
        coverPanel.setSubtext(subtext);
        coverPanel.setVisible(true);
        this.setEnabled(false);
        showWaitCursor();
    }

    /**
     * Always re-enables the panel and restores the default cursor, even when no cover was showing.
     */
    public void hideCoverPanel() {
        if( coverPanel != null ) {
            coverPanel.setVisible(false);
            coverPanel.dispose();
            coverPanel = null;
        }
        this.setEnabled(true);
        showDefaultCursor();
    }

    public void showInitializing() {
        log.info("Initializing Single Sign-On");
        showCoverPanel("Loading Single Sign-On...", null);
        showWaitCursor();
        this.setEnabled(false); // Make sure the user can't interact with anything behind the cover panel

    }

    /**
     * Requires a cover to be showing, because it dereferences coverPanel without a null check.
     */
    public void updateCoverPanelSubtext(String subtext) {
        coverPanel.setSubtext(subtext);
        coverPanel.repaint();
    }

    /**
     * Undoes showInitializing; initJfxComponents calls it on the EDT once the scene is attached.
     */
    public void initializingFinished() {
        log.info("Finished Initializing Single Sign-On");
        // Remove the initializing cover panel
        hideCoverPanel();
        showDefaultCursor();
        this.setEnabled(true);
    }

    /**
     * Must run on the JavaFX thread. Each call creates a new WebView and engine, registers all
     * listeners and handlers on that engine, and then attaches it to jfxPanel, replacing the
     * earlier scene.
     */
    private void initJfxComponents() {

        WebView view = new WebView();
        view.setContextMenuEnabled(false);
        // From here on, the field points to this view's engine, and the listeners below read the
        // field rather than a local copy.
        this.engine = view.getEngine();

        // The launcher marker is appended to the engine's default agent: a non-empty default D
        // becomes D, a line break, then the marker; an empty or null default leaves the marker
        // alone.
        String userAgent = engine.getUserAgent();
        if( userAgent != null && !userAgent.isEmpty() ) {
            userAgent += "\n";
        } else {
            userAgent = "";
        }
        userAgent = userAgent + "X-Saab-Application: aerobahn-launcher";
        engine.setUserAgent(userAgent);

        // Listeners fire on the JavaFX thread, so each Swing update is posted to the EDT with
        // invokeLater instead of touching components directly.
        engine.locationProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String oldValue,
                    final String newValue) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        txtURL.setText(newValue);
                    }
                });
            }
        });

        engine.getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, final Number newValue) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setValue(newValue.intValue());
                    }
                });
            }
        });

        // A dialog is shown only when the worker has reached FAILED, naming the current location
        // and either the exception message or a generic text.
        engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {

            @Override
            public void changed(ObservableValue<? extends Throwable> o, Throwable old,
                    final Throwable value) {

                if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(
                                panel,
                                (value != null) ?
                                    engine.getLocation() + "\n" + value.getMessage() :
                                    engine.getLocation() + "\nUnexpected error.",
                                    "Loading error...",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            }
        });

        // Once a login portal page has loaded, expose the bridge and override the launchGetdown function
        // Set the default username if enabled
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                JavaFXExecutionUtility.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {

                        if (log.isDebugEnabled()) {
                            log.debug("Worker state updated to: " + newValue + ", old value: " + oldValue);
                        }

                        // Only a finished load is acted on; other states are only logged at debug
                        // level.
                        if ( newValue == Worker.State.SUCCEEDED ) {

                            String location = engine.getLocation();
                            String settingsHostname = settingsManager.getLoginPortalHostname();
                            if (!StringUtility.nullOrEmpty(location) && !StringUtility.nullOrEmpty(settingsHostname)) {

                                String locationHost = hostOf(location);
                                String portalHost = hostOf(toURL(settingsHostname) != null ? settingsHostname : "http://" + settingsHostname);
                                // Hosts are compared case-insensitively and without ports, because
                                // URL.getHost excludes the port; a location that fails to parse
                                // gives null, and equalsIgnoreCase then returns false, so nothing
                                // is injected.
                                if (!StringUtility.nullOrEmpty(portalHost) && portalHost.equalsIgnoreCase(locationHost)) {
                                    // The bridge must be set before the override script runs,
                                    // because the replacement launchGetdown refers to the global
                                    // bridge when it is called.
                                    JSObject win = (JSObject) engine.executeScript("window");
                                    win.setMember("bridge", browserInputBridge);

                                    // Runs after every successful load of a portal page, since
                                    // each new page starts with a fresh JavaScript window.
                                    engine.executeScript(overrideLaunchGetdown);

                                    // Prefilling happens only when identity-provider login is off
                                    // and a username is configured.
                                    String aerobahnUsername = settingsManager.getSingleSignOnAerobahnUsername();

                                    // Process the default username if set and the IdP isn't used
                                    if (!settingsManager.useIdentityProviderForLogin() && !StringUtility.nullOrEmpty(aerobahnUsername)) {
                                        if (log.isTraceEnabled()) {
                                            log.trace("Executing function to set Aerobahn username='" + aerobahnUsername + "'");
                                        }
                                        // Fill in the username on the default login form, escaped for a JavaScript string literal
                                        String escapedUsername = aerobahnUsername.replace("\\", "\\\\").replace("\"", "\\\"")
                                                .replace("\n", "\\n").replace("\r", "\\r");
                                        // The escaping keeps the value inside the template's
                                        // double quotes: a username of a"b becomes a\"b, and a
                                        // backslash is doubled.
                                        engine.executeScript(String.format(setDefaultAerobahnUser, escapedUsername));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });

        // Confirm dialogs return true for OK, false otherwise
        engine.setConfirmHandler(new Callback<String, Boolean>() {
            @Override
            public Boolean call(String message) {
                // Runs on the JavaFX thread, which waits while the dialog runs on the EDT; every
                // confirm prompt uses the title "Already Logged In".
                FutureTask<Integer> dialogTask = new FutureTask<Integer>(
                        new Callable<Integer>() {
                            public Integer call() {
                                return JOptionPane.showConfirmDialog(null, message, "Already Logged In", JOptionPane.OK_CANCEL_OPTION);
                            }
                        });

                try {
                    EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(dialogTask);
                    // showConfirmDialog returns 0 for OK, so Cancel (2) and closing the window
                    // (-1) both give false to the page.
                    return (0 == dialogTask.get());
                } catch (Exception e) {
                    // Wraps any interruption or dialog failure, because the Callback interface
                    // cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });

        // Show any javascript "alerts" to the user
        engine.setOnAlert(new EventHandler<WebEvent<String>>() {
            @Override
            public void handle(WebEvent<String> event) {
                try {
                    // Blocks the JavaFX thread until the user dismisses the alert; each page alert
                    // is shown as an error message.
                    EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(() -> { JOptionPane.showMessageDialog(null, event.getData(), "Alert Message", JOptionPane.ERROR_MESSAGE); });
                } catch( Exception e ) {
                    log.error("Exception thrown displaying alert: ", e);
                }
            }
        });

        // The scene is attached only after all handlers are registered, so no load happens on this
        // engine without them.
        jfxPanel.setScene(new Scene(view));

        // Called from the JavaFX thread, this waits until the EDT has removed the cover; failures
        // are logged and the web view stays in place.
        try {
            // Hide the initializing panel
            EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(() -> initializingFinished());
        } catch( Exception e ) {
            log.error("An exception was thrown attempting to hide the 'initializing' cover panel ", e);
        }
    }

    private void printPageSourceToLog(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            transformer.transform(
                        new DOMSource(doc),
                        new StreamResult(new OutputStreamWriter(System.out, "UTF-8")));
        } catch( Exception e ) {
            log.error("An exception was thrown while attempting to access source files: ", e);
        }

    }

    /**
     * Reads the address on the calling thread, then rebuilds the web view and loads the address in
     * a single JavaFX task, so the new engine exists before load is called.
     */
    public void loadUrlFromSettings() {
        String alpHostname = getUrlToLoad();
        // A missing address is only logged, and execution still continues to loadUrl with it.
        if( com.saabsensis.lib.utilities.Utility.isNullOrEmpty(alpHostname) ) {
            log.error("The ALP Hostname was null when it was not expected to be");
        }

        // Initialize the components
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initJfxComponents();
                loadUrl(alpHostname);
            }
        });
    }

    /**
     * Returns null when no portal hostname is set. With identity-provider login on and a provider
     * P set, a hostname H becomes "H/saml/login?idp=P"; otherwise H is returned unchanged.
     */
    private String getUrlToLoad() {
        String alpHostname = settingsManager.getLoginPortalHostname();
        if( alpHostname != null && !alpHostname.isEmpty() ) {
            if (settingsManager.useIdentityProviderForLogin()) {
                String identityProvider = settingsManager.getSingleSignOnIdentityProvider();
                if (!StringUtility.nullOrEmpty(identityProvider)) {
                alpHostname += "/saml/login?idp=" + identityProvider;
                }
            }
            return alpHostname;
        }
        return null;
    }

    /**
     * Posts to the JavaFX thread; the engine must already exist when the task runs.
     */
    public void loadUrl(final String url) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String urlToLoad = toURL(url);

                if (urlToLoad == null) {
                    urlToLoad = toURL("http://" + url);
                }

                engine.load(urlToLoad);
            }
        });
    }

    /**
     * Returns null instead of throwing, so callers can detect an unparseable address and retry
     * with a scheme.
     */
    private static String toURL(String address) {
        try {
            return new URL(address).toExternalForm();
        }
        catch (MalformedURLException exception) {
            return null;
        }
    }

    /**
     * Returns null when the address does not parse, which the host comparison treats as no match.
     */
    private static String hostOf(String address) {
        try {
            return new URL(address).getHost();
        }
        catch (MalformedURLException exception) {
            return null;
        }
    }

    /**
     * Goes through the JavaFX thread, and loadUrlFromSettings posts a second task there, so the
     * rebuild runs after tasks already queued.
     */
    public void returnToHome() {
        Platform.runLater(this::loadUrlFromSettings);
    }

    public void refreshPage() {
        Platform.runLater(() -> {
            // In JavaScript the "javascript:" prefix parses as a statement label, so executeScript
            // just runs the reload call, which forces the current page to reload.
            String javaScript = "javascript:window.location.reload( true )";
            engine.executeScript(javaScript);
        });
    }

    private void showWaitCursor() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void showDefaultCursor() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
