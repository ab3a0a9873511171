/*
 * Shows a settings dialog for the launcher's update site, automatic updates, proxy, client
 * certificate and single sign-on options, and writes any changes to the SettingsManager. The
 * constructor stores the manager, builds the widgets in initComponents and then fills the boxes
 * from the stored values. On OK, the stored and entered values are compared; only when something
 * differs are the new values written, saved with savePreferences, and passed on to the login
 * client. "Check For Updates Now" runs a blocking version check against the stored update site and
 * hands off to the login client when a newer version exists.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.talralia.aerobahn.util.aerobahnLauncher.alp.AlpConfigurationPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateSiteDialog extends JDialog {
    private static final Log log = LogFactory.getLog(UpdateSiteDialog.class);
    /**
     * Shown when the stored update site is null or empty, and stored instead of a blank update
     * site box on OK.
     */
    public static final String DEFAULT_UPDATE_SITE = "https://launcher.updates.example";
    private JTextField updateSiteTextBox;
    private JCheckBox checkForUpdatesCheckBox;
    private JButton checkForUpdatesNowButton;
    private JTextField proxyHostTextBox;
    private JTextField proxyPortTextBox;
    private JTextField clientCertificateFileTextBox;
    private JButton clientCertificateFileChooserButton;
    private JPasswordField clientCertificatePasswordBox;
    private AlpConfigurationPanel alpConfigurationPanel;
    /**
     * The OK and update-check listeners read this field when clicked, so they use whatever manager
     * is set at that moment.
     */
    private SettingsManager settingsManager;
    /**
     * Serves as the dialog's owner and is told to refresh or update after settings change.
     */
    private AerobahnLoginClient loginClient;

    /**
     * The settings manager must be assigned before initComponents, which reads it for the checkbox
     * state and the sign-on panel. The boxes can only be filled after initComponents has created
     * them.
     */
    public UpdateSiteDialog(SettingsManager settingsManager, AerobahnLoginClient loginClient) {
        super(loginClient, "Aerobahn Launcher - Settings");
        this.loginClient = loginClient;
        setSettingsManager(settingsManager);
        initComponents();

        if (settingsManager != null) {
            String updateSite = settingsManager.getUpdateSite();
            if (updateSite == null || updateSite.isEmpty()) {
                updateSiteTextBox.setText(DEFAULT_UPDATE_SITE);
            } else {
                updateSiteTextBox.setText(updateSite);
            }

            String proxyHost = settingsManager.getDefaultProxyHost();
            if (proxyHost == null || proxyHost.isEmpty()) {
                proxyHostTextBox.setText("");
            } else {
                proxyHostTextBox.setText(proxyHost);
            }

            Integer proxyPort = settingsManager.getDefaultProxyPort();
            // A stored port of 0 or less shows as an empty box, the same as no port.
            if (proxyPort == null || proxyPort <= 0) {
                proxyPortTextBox.setText("");
            } else {
                proxyPortTextBox.setText(proxyPort.toString());
            }

            String clientCertificateFile = settingsManager.getDefaultClientCertificateFile();
            // A certificate path is shown only if that file still exists, so a stale path leaves
            // the box empty.
            if (isCertificateFileValid(clientCertificateFile)) {
                clientCertificateFileTextBox.setText(clientCertificateFile);
            } else {
                clientCertificateFileTextBox.setText("");
            }

            // Takes the stored password together with the already-filtered file box text, so the
            // file passed here is empty whenever the stored file no longer exists.
            String clientCertificatePassword = Utility.getDecodedClientCertificatePassword(
                settingsManager.getDefaultClientCertificatePassword(), clientCertificateFileTextBox.getText());
            if (clientCertificatePassword == null || clientCertificatePassword.isEmpty()) {
                clientCertificatePasswordBox.setText("");
            } else {
                clientCertificatePasswordBox.setText(clientCertificatePassword);
            }
        }
    }

    private void initComponents() {
        getContentPane().setLayout(new BorderLayout());
        // The 450 by 700 size is replaced by pack() at the end of this method; only the 100,100
        // position remains.
        setBounds(100, 100, 450, 700);
        setResizable(true);
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // Update Site Items
        JLabel updateSiteLabel = new JLabel("Update Site:");
        updateSiteTextBox = new JTextField();
        updateSiteTextBox.setColumns(10);

        // Updates Settings
        checkForUpdatesCheckBox = new JCheckBox("Automatic Updates", settingsManager.getCheckForUpdates());
        checkForUpdatesCheckBox.setToolTipText("Automatically check for updates upon startup");

        checkForUpdatesNowButton = new JButton("Check For Updates Now");
        checkForUpdatesNowButton.addActionListener(e -> {
            checkForUpdates();
        });

        // Proxy Items
        JLabel proxyHostLabel = new JLabel("Proxy Host:");
        proxyHostTextBox = new JTextField();
        proxyHostTextBox.setColumns(10);
        JLabel proxyPortLabel = new JLabel("Proxy Port:");
        proxyPortTextBox = new JTextField();
        proxyPortTextBox.setColumns(10);

        // Certificate Items
        JLabel certificateLocation = new JLabel("Location:");
        clientCertificateFileTextBox = new JTextField();
        clientCertificateFileTextBox.setColumns(10);
        clientCertificateFileChooserButton = new JButton("Select File");

        clientCertificateFileChooserButton.addActionListener(e -> {
            // getClientCertificatePath returns null for an empty box or a missing file, and
            // JFileChooser then opens at the user's default directory.
            JFileChooser clientCertFileChooser = new JFileChooser(getClientCertificatePath());
            int returnValue = clientCertFileChooser.showOpenDialog(this);

            if (returnValue == JFileChooser.APPROVE_OPTION) {
                // Only an approved choice changes the box; cancelling the chooser leaves the
                // previous path in place.
                setClientCertificatePath(clientCertFileChooser.getSelectedFile());
            }
        });

        JLabel certificatePassword = new JLabel("Password:");
        clientCertificatePasswordBox = new JPasswordField();
        clientCertificatePasswordBox.setColumns(10);

        // Single Sign-On Settings
        alpConfigurationPanel = new AlpConfigurationPanel(this, settingsManager);
        alpConfigurationPanel.setBorder(new TitledBorder(null, "Single Sign-On Settings"));

        // Main Layout
        GroupLayout groupLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(groupLayout);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);

        // Update Site Settings
        JPanel settingsPanel = new JPanel();
        GroupLayout settingsLayout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsLayout);
        settingsLayout.setAutoCreateGaps(true);
        settingsLayout.setAutoCreateContainerGaps(true);
        settingsPanel.setBorder(new TitledBorder(null, "Update Site Settings", TitledBorder.LEADING, TitledBorder.TOP,
                null, null));

        // The text box has a fixed 200-pixel minimum, preferred and maximum width, so it does not
        // stretch when the dialog is resized; the trailing 105-pixel gap pads the row.
        settingsLayout.setHorizontalGroup(settingsLayout.createSequentialGroup()
            .addGroup(settingsLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(updateSiteLabel))
            .addGap(15, 15, 15)
            .addGroup(settingsLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(updateSiteTextBox, 200, 200, 200))
            .addGap(105, 105, 105));

        settingsLayout.setVerticalGroup(settingsLayout.createParallelGroup()
            .addComponent(updateSiteLabel)
            .addComponent(updateSiteTextBox, 23, 23, 23));

        // Update Settings
        JPanel updateSettingsPanel = new JPanel();
        GroupLayout updateSettingsLayout = new GroupLayout(updateSettingsPanel);
        updateSettingsPanel.setLayout(updateSettingsLayout);
        updateSettingsLayout.setAutoCreateGaps(true);
        updateSettingsLayout.setAutoCreateContainerGaps(true);
        updateSettingsPanel.setBorder(new TitledBorder(null, "Update Settings", TitledBorder.LEADING, TitledBorder.TOP,
                null, null));

        // Both update controls are fixed at 150 pixels wide and placed side by side.
        updateSettingsLayout.setHorizontalGroup(updateSettingsLayout.createSequentialGroup()
            .addComponent(checkForUpdatesCheckBox, 150, 150, 150)
            .addGap(5, 5, 5)
            .addComponent(checkForUpdatesNowButton, 150, 150, 150)
            .addGap(80, 80, 80));

        updateSettingsLayout.setVerticalGroup(updateSettingsLayout.createSequentialGroup()
            .addGroup(updateSettingsLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(checkForUpdatesCheckBox)
                .addComponent(checkForUpdatesNowButton)));

        // Proxy Settings
        JPanel proxyPanel = new JPanel();
        GroupLayout proxyLayout = new GroupLayout(proxyPanel);
        proxyLayout.setAutoCreateGaps(true);
        proxyLayout.setAutoCreateContainerGaps(true);
        proxyPanel.setLayout(proxyLayout);
        proxyPanel.setBorder(new TitledBorder(null, "Proxy Settings", TitledBorder.LEADING, TitledBorder.TOP, null,
                null));

        // Labels and boxes sit in two trailing-aligned columns, so the labels line up against the
        // fixed 200-pixel boxes.
        proxyLayout.setHorizontalGroup(proxyLayout.createSequentialGroup()
            .addGroup(proxyLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(proxyHostLabel)
                .addComponent(proxyPortLabel))
            .addGap(15, 15, 15)
            .addGroup(proxyLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(proxyHostTextBox, 200, 200, 200)
                .addComponent(proxyPortTextBox, 200, 200, 200))
            .addGap(105, 105, 105));

        proxyLayout.setVerticalGroup(proxyLayout.createSequentialGroup()
            .addGroup(proxyLayout.createParallelGroup(Alignment.LEADING, false)
                .addComponent(proxyHostLabel)
                .addComponent(proxyHostTextBox))
            .addGap(10, 10, 10)
            .addGroup(proxyLayout.createParallelGroup(Alignment.LEADING, false)
                .addComponent(proxyPortLabel)
                .addComponent(proxyPortTextBox)));

        // Certificate Settings
        JPanel certificatePanel = new JPanel();
        GroupLayout certificateLayout = new GroupLayout(certificatePanel);
        certificatePanel.setLayout(certificateLayout);
        certificateLayout.setAutoCreateGaps(true);
        certificateLayout.setAutoCreateContainerGaps(true);
        certificatePanel.setBorder(new TitledBorder(null, "Client Certificate", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));

        // The file chooser button follows the column of boxes and shares a row with the location
        // box in the vertical group.
        certificateLayout.setHorizontalGroup(certificateLayout.createSequentialGroup()
            .addGroup(certificateLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(certificateLocation)
                .addComponent(certificatePassword))
            .addGap(15, 15, 15)
            .addGroup(certificateLayout.createParallelGroup(Alignment.TRAILING, false)
                .addComponent(clientCertificateFileTextBox, 200, 200, 200)
                .addComponent(clientCertificatePasswordBox, 200, 200, 200))
            .addComponent(clientCertificateFileChooserButton, 100, 100, 100)
            .addGap(5, 5, 5));

        certificateLayout.setVerticalGroup(certificateLayout.createSequentialGroup()
            .addGroup(certificateLayout.createParallelGroup(Alignment.LEADING, false)
                .addComponent(certificateLocation)
                .addComponent(clientCertificateFileTextBox)
                .addComponent(clientCertificateFileChooserButton))
            .addGroup(certificateLayout.createParallelGroup(Alignment.LEADING, false)
                .addComponent(certificatePassword)
                .addComponent(clientCertificatePasswordBox)));

        // Main Layout
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup()
            .addComponent(settingsPanel)
            .addComponent(updateSettingsPanel)
            .addComponent(proxyPanel)
            .addComponent(certificatePanel)
            .addComponent(alpConfigurationPanel));

        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addComponent(settingsPanel)
            .addGap(15, 15, 15)
            .addComponent(updateSettingsPanel)
            .addGap(15, 15, 15)
            .addComponent(proxyPanel)
            .addGap(15, 15, 15)
            .addComponent(certificatePanel)
            .addGap(15, 15, 15)
            .addComponent(alpConfigurationPanel));

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);

        JButton okButton = new JButton("OK");
        // The dialog stays open only when the single sign-on hostname check or the proxy port
        // check fails. Every other path closes it.
        okButton.addActionListener(e -> {
            if (settingsManager != null) {
                // Current settings values
                String currentUpdateSite = settingsManager.getUpdateSite();
                boolean currentCheckForUpdates = settingsManager.getCheckForUpdates();
                // A missing proxy host or port, certificate file or password, portal hostname,
                // portal username or identity provider becomes "" so it compares equal to an empty
                // box.
                String currentProxyHost = StringUtils.defaultString(settingsManager.getDefaultProxyHost());
                // A stored port becomes its decimal text, so it compares directly with the trimmed
                // box text.
                String currentProxyPort = settingsManager.getDefaultProxyPort() != null ? settingsManager
                    .getDefaultProxyPort()
                    .toString() : "";
                String currentCertFile = StringUtils.defaultString(settingsManager.getDefaultClientCertificateFile());
                String currentCertPassword = StringUtils.defaultString(settingsManager.getDefaultClientCertificatePassword());
                boolean currentIsSingleSignOnEnabled = settingsManager.isAerobahnLoginPortalEnabled();
                String currentLoginPortalHostname = StringUtils.defaultString(settingsManager.getLoginPortalHostname());
                boolean currentIsUseIdentityProvider = settingsManager.useIdentityProviderForLogin();
                String currentPortalAerobahnUsername = StringUtils.defaultString(settingsManager.getSingleSignOnAerobahnUsername());
                String currentIdentityProvider = StringUtils.defaultString(settingsManager.getSingleSignOnIdentityProvider());

                // New settings values
                String newUpdateSite = updateSiteTextBox.getText().trim();
                boolean newCheckForUpdates = checkForUpdatesCheckBox.isSelected();
                String newProxyHost = proxyHostTextBox.getText().trim();
                String newProxyPort = proxyPortTextBox.getText().trim();
                String newCertFile = clientCertificateFileTextBox.getText().trim();
                // The box text is Base64-encoded before the comparison, so it equals the stored
                // password only if that is held in the same encoded form.
                String newCertPassword = getEncodedClientCertificatePassword();
                if (newCertPassword == null) {
                    newCertPassword = "";
                }
                boolean newIsSingleSignOnEnabled = alpConfigurationPanel.isSingleSignOnEnabled();
                String newLoginPortalHostname = alpConfigurationPanel.getPortalHostname();
                boolean newIsUseIdentityProvider = alpConfigurationPanel.useIdentityProviderForLogin();
                String newPortalAerobahnUsername = alpConfigurationPanel.getAerobahnUsername();
                String newPortalIdentityProvider = alpConfigurationPanel.getIdentityProvider();

                // This check runs on the text as it is stored, trimmed and without the scheme.
                if (newIsSingleSignOnEnabled && (newLoginPortalHostname == null || newLoginPortalHostname
                    .trim().replaceFirst("^(https?|HTTPS?)://", "").isEmpty())) {
                    JOptionPane.showMessageDialog(UpdateSiteDialog.this,
                        "Please enter a valid hostname to use for Single Sign-On",
                        "Invalid Hostname",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // A proxy port that is not a whole number is refused before anything is stored.
                if (!newProxyHost.isEmpty() && !newProxyPort.isEmpty() && !Utility.isNumber(newProxyPort)) {
                    JOptionPane.showMessageDialog(UpdateSiteDialog.this,
                        "Please enter a valid port for the proxy",
                        "Invalid Port",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Strip any http(s):// prefix from the entered hostname
                if (newLoginPortalHostname != null && !newLoginPortalHostname.isEmpty()) {
                    newLoginPortalHostname = newLoginPortalHostname.trim();
                    if (newLoginPortalHostname.matches("^(https?|HTTPS?)://.*$")) {
                        newLoginPortalHostname = newLoginPortalHostname.replaceFirst("(https?|HTTPS?)://", "");
                    }
                }

                // The update site is compared against the raw stored value, not a defaulted one. A
                // stored null therefore never equals the box, which the constructor filled with
                // DEFAULT_UPDATE_SITE, and OK then stores that default. When every value matches,
                // nothing is written and the dialog just closes.
                boolean sameSettings = newUpdateSite.equals(currentUpdateSite)
                        && newCheckForUpdates == currentCheckForUpdates && newProxyHost.equals(currentProxyHost)
                        && newProxyPort.equals(currentProxyPort) && newCertFile.equals(currentCertFile)
                        && newCertPassword.equals(currentCertPassword)
                        && newIsSingleSignOnEnabled == currentIsSingleSignOnEnabled
                        && com.saabsensis.lib.utilities.Utility.nullSafeEquals(
                            newLoginPortalHostname,
                            currentLoginPortalHostname)
                        && newIsUseIdentityProvider == currentIsUseIdentityProvider && newPortalAerobahnUsername
                            .equals(currentPortalAerobahnUsername)
                        && newPortalIdentityProvider.equals(currentIdentityProvider);

                if (!sameSettings) {
                    // User might have changed their settings to something valid, don't block them from
                    // checking for updates based on stored timestamp.
                    Preferences.userRoot().remove(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING);

                    // Don't allow user to blank out the update site
                    if (newUpdateSite.isEmpty()) {
                        settingsManager.setUpdateSite(DEFAULT_UPDATE_SITE);
                    } else {
                        settingsManager.setUpdateSite(newUpdateSite);
                    }

                    // The automatic-update flag is written only when it changed.
                    if (newCheckForUpdates != currentCheckForUpdates) {
                        settingsManager.setCheckForUpdates(newCheckForUpdates);
                    }

                    // Host and port are stored only as a pair, and the port text was already
                    // checked by Utility.isNumber. If either is blank, both are cleared together.
                    if (newProxyHost.isEmpty() || newProxyPort.isEmpty()) {
                        settingsManager.clearDefaultProxySettings();
                    } else {
                        settingsManager.setDefaultProxySettings(newProxyHost, Integer.parseInt(newProxyPort));
                    }

                    if (newCertFile.isEmpty()) {
                        settingsManager.clearDefaultCertificateSettings();
                    } else {
                        settingsManager.setDefaultClientCertificateFile(newCertFile);
                    }

                    // Runs after the certificate file branch, so the password is always set, to
                    // null for an empty box, even when the certificate settings were just cleared.
                    if (newCertPassword.isEmpty()) {
                        settingsManager.setDefaultClientCertificatePassword(null);
                    } else {
                        settingsManager.setDefaultClientCertificatePassword(newCertPassword);
                    }

                    // Set only when sign-on is turned on or off, and not when only the hostname,
                    // provider or username changed.
                    boolean ssoModeUpdated = false;
                    if (newIsSingleSignOnEnabled != currentIsSingleSignOnEnabled) {
                        settingsManager.setSingleSignOnEnabled(newIsSingleSignOnEnabled);
                        ssoModeUpdated = true;
                    }
                    // A blank hostname box keeps the stored hostname instead of clearing it; the
                    // provider flag, provider and username are always written.
                    if (newLoginPortalHostname != null && !newLoginPortalHostname.isEmpty()) {
                        settingsManager.setLoginPortalHostname(newLoginPortalHostname);
                    }
                    settingsManager.setUseIdentityProviderForLogin(newIsUseIdentityProvider);
                    settingsManager.setSingleSignOnIdentityProvider(newPortalIdentityProvider);
                    settingsManager.setSingleSignOnAerobahnUsername(newPortalAerobahnUsername);

                    // All setters run before the single save, and the login client is notified
                    // only after it.
                    settingsManager.savePreferences();

                    // If sign-on was switched, in either direction, the shown card is updated.
                    // Otherwise the portal URL is reloaded only while sign-on stays enabled.
                    if (ssoModeUpdated) {
                        loginClient.updateDisplayedCard();
                    } else if (newIsSingleSignOnEnabled) {
                        loginClient.loadUrlForSettingsUpdate();
                    }
                }
            }
            setVisible(false);
            dispose();
        });
        okButton.setActionCommand("OK");
        buttonPane.add(okButton);
        // Pressing Enter anywhere in the dialog triggers OK, including its validation.
        getRootPane().setDefaultButton(okButton);

        JButton cancelButton = new JButton("Cancel");
        // Closes without reading any box, so nothing entered is stored.
        cancelButton.addActionListener(e -> {
            setVisible(false);
            dispose();
        });
        cancelButton.setActionCommand("Cancel");
        buttonPane.add(cancelButton);
        // Sizes the dialog to the preferred sizes of the fixed-width layouts.
        pack();
    }

    /**
     * Runs on the event thread when the button is clicked and blocks it until the version check
     * returns. The wait cursor is shown for that time.
     */
    private void checkForUpdates() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        log.info("checking for update...");
        // Checks against the stored update site, not the box text, so an edit that has not been
        // saved with OK is not used here.
        boolean updateAvailable = LauncherVersionManager.checkForUpdate(settingsManager,
            settingsManager.getUpdateSite());
        String currentVersion = LauncherVersionManager.getLauncherVersion();
        log.info("currently on version " + currentVersion + ", checking for update, update available? "
                + updateAvailable);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // When no update is found, only the log line records the result, and the last-check
        // timestamp is left as it is.
        if (updateAvailable) {
            // The timestamp is removed before performUpdate is handed control.
            Preferences.userRoot().remove(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING);
            loginClient.performUpdate();
        }
    }

    /**
     * A null file empties the box; otherwise the absolute path is shown, so a relative choice is
     * stored in full.
     */
    private void setClientCertificatePath(File selectedFile) {
        if (selectedFile == null) {
            clientCertificateFileTextBox.setText("");
        } else {
            clientCertificateFileTextBox.setText(selectedFile.getAbsolutePath());
        }
    }

    /**
     * Returns null when the box is empty or holds only spaces. Otherwise the trimmed text is
     * turned into bytes with the platform default charset and Base64-encoded, so "abc" becomes
     * "YWJj".
     */
    private String getEncodedClientCertificatePassword() {
        String certificatePassword = getClientCertificatePassword();
        if (certificatePassword == null) {
            return null;
        }

        return new String(Base64.getEncoder().encode(certificatePassword.getBytes()));
    }

    /**
     * A null or whitespace-only box, or a path to a missing file, gives null. The text is trimmed
     * before the existence check.
     */
    private String getClientCertificatePath() {
        String clientCertPath = clientCertificateFileTextBox.getText() == null ? null : clientCertificateFileTextBox
            .getText()
            .trim();

        if (!isCertificateFileValid(clientCertPath)) {
            return null;
        }

        return clientCertPath;
    }

    /**
     * Leading and trailing spaces are removed, so a password of only spaces counts as none and
     * returns null.
     */
    private String getClientCertificatePassword() {
        try {
            if (clientCertificatePasswordBox.getPassword() == null) {
                return null;
            }

            String password = String.valueOf(clientCertificatePasswordBox.getPassword()).trim();

            if (password.isEmpty()) {
                return null;
            }

            return password;
        } catch (NullPointerException ignore) {
            return null;
        }
    }

    /**
     * Returns true for any path that exists, which includes a directory. An unreadable file also
     * passes, since only existence is checked.
     */
    private boolean isCertificateFileValid(String filePath) {
        if (filePath == null) {
            return false;
        } else if (filePath.isEmpty()) {
            return false;
        }

        File certificateFile = new File(filePath);
        return certificateFile.exists();
    }

    /**
     * Opens the dialog on its own with a new SettingsManager and no login client; closing the
     * window disposes it.
     */
    public static void main(String[] args) {
        try {
            UpdateSiteDialog dialog = new UpdateSiteDialog(new SettingsManager(), null);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing the manager after construction does not refill the boxes or the sign-on panel.
     * Only the listeners pick up the new manager.
     */
    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }
}
