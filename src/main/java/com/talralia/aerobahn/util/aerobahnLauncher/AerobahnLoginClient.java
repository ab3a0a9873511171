/*
 * Builds and drives the launcher's login window. A card layout switches between a Swing login form
 * and a single sign-on browser panel, chosen by the settings manager's portal setting. The form's
 * fields mirror the current host held by the settings manager: most edits write straight back to
 * that host and save preferences, and setCurrentHostSettings reloads every field when the host
 * changes, with a static flag that the memory spinners check so reloading does not trigger their
 * range checks. A login runs on a background worker that passes a LoginData snapshot of the form
 * to the launcher, while a cover panel disables the window and shows status text. Startup has two
 * phases: the constructor shows a loading cover, and setupCompleted later hides it or loads the
 * browser components on the JavaFX thread.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.talralia.aerobahn.util.aerobahnLauncher.alp.SingleSignOnBrowserPanel;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pushingpixels.radiance.theming.api.skin.RadianceCremeCoffeeLookAndFeel;

public class AerobahnLoginClient extends JFrame {

    /**
     * Static so the nested ExceptionHandler class can log through the same logger.
     */
    private static final Log log = LogFactory.getLog(AerobahnLoginClient.class);

    private static final long serialVersionUID = 4167556359596508931L;

    /**
     * Prefix added to a hostname that does not already start with "http"; getWebProtocol returns
     * one of these two constants.
     */
    public static final String HTTP = "http://";

    public static final String HTTPS = "https://";


    /**
     * Card names used when adding the cards in the constructor and when showing them; both sides
     * must use the same strings.
     */
    private static final String DEFAULT_LOGIN_CARD = "defaultLogin";
    private static final String SSO_LOGIN_CARD = "ssoLogin";

    /**
     * Static, so all instances share it. It is true while setCurrentHostSettings loads a host, and
     * the memory spinner listeners return early while it is set.
     */
    private static boolean updatingHostSettings = false;

    /**
     * Static. It stays false until setupCompleted() runs, and loadUrlForSettingsUpdate does
     * nothing before then.
     */
    private static boolean setupCompleted = false;

    // variables shared between constructor and helper methods
    private AerobahnLauncher aerobahnLauncher;

    /**
     * Holds the saved hosts and the current host. Almost every listener below changes
     * getCurrentHost() and then calls savePreferences, so these listeners expect a current host to
     * exist.
     */
    private SettingsManager settingsManager;

    private JTextField usernameTextField;
    private JPasswordField passwordField;
    /**
     * Model for the nickname box. isHostMissing is checked before each add so that a nickname
     * appears only once.
     */
    private NicknameComboBoxModel defaultComboBoxModel;
    private JComboBox<String> nicknameComboBox;
    /**
     * Kept in a field so openManageSitesDialog can detach it while it rebuilds the list, and then
     * attach it again.
     */
    private ActionListener nicknameComboBoxActionListener;
    private JRadioButton httpsRadioButton;
    private JRadioButton httpRadioButton;
    private JTextField clientCertificateFileTextField;
    private JButton clientCertificateFileChooserButton;
    private JPasswordField clientCertificatePasswordField;
    /**
     * Passed to the focus traversal policy together with the tab pane.
     */
    protected CollapsiblePanel advancedOptionsPane;
    public JTabbedPane userSettingsAdvanceTabsContainerPane;
    private JTextField proxyHostnameTextField;
    private JTextField hostnameTextField;
    private JCheckBox usesLegacyLoginCheckBox;
    private JButton loginButton;
    private JButton cancelButton;
    private JButton addNewButton;
    private JButton manageHostsButton;
    private JButton gearButton;
    private JButton helpButton;
    private JPanel contentPane;
    /**
     * Keeps the frame's preferred size equal to the visible card's size, so pack() fits whichever
     * card is shown.
     */
    private LauncherCardPanelLayout cardLayout;
    /**
     * Created by addMultipleComponentsToTopOfContainerUsingOnlyBorderLayout, which
     * initializeComponents calls, so it is only set once initializeComponents has run.
     */
    private JPanel aerobahnContentPanel;
    private SingleSignOnBrowserPanel singleSignOnBrowserPanel;
    /**
     * At most one cover exists at a time: showCoverPanel disposes any previous cover before
     * creating a new one, and hideCoverPanel sets this back to null.
     */
    private CoverPanel coverPanel;
    private CacheLocationChooserPanel cacheLocationChooserPanel;
    private JCheckBox displayTimeInAirportLTZCheckBox;
    private JCheckBox isAerobahnAlwaysOnTopCheckBox;
    private JCheckBox highlightEditableFieldsCheckBox;
    private JComboBox<String> dateFormatOptions;
    private JTextField additionalParamsTextField;
    private JSpinner maxMemSpinner;
    private JSpinner minMemSpinner;
    private JSpinner proxyPortSpinner;
    private JCheckBox highDPIDisplayCheckBox;
    private JCheckBox useSysAdminSettingsCheckBox;
    private FocusableComponentContainer advancedSettingsComponents;
    private FocusableComponentContainer userSettingsComponents;
    /**
     * The order of this list is the focus order given to the traversal policy. The two
     * FocusableComponentContainer entries group the controls of the User Settings and Advanced
     * tabs.
     */
    private List<Component> focusableComponents;

    /**
     * Order matters here: look and feel, then window icon, then the nickname model, then
     * initializeComponents, then the two cards, then the focus policy. Only after that does it
     * pick the visible card and show the setup cover. Any exception thrown while the model or
     * components are built is logged, and construction carries on.
     */
    public AerobahnLoginClient(AerobahnLauncher aerobahnLauncher, SettingsManager settingsManager) {
        super("Aerobahn Launcher");
        this.aerobahnLauncher = aerobahnLauncher;
        this.settingsManager = settingsManager;

        cardLayout = new LauncherCardPanelLayout();
        contentPane = new JPanel(cardLayout);
        setContentPane(contentPane);

        // Closing the window ends the whole JVM, not only this frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        RadianceCremeCoffeeLookAndFeel substanceLookAndFeel = new RadianceCremeCoffeeLookAndFeel();

        try {
            // Set before initializeComponents creates the form, so those components use the
            // Radiance skin. If this fails, the error is only logged and the form is built with
            // the look and feel already in place.
            UIManager.setLookAndFeel(substanceLookAndFeel);
        } catch (Exception ex) {
            log.error("Unable to set up the look and feel", ex);
        }
        // Looked up on the classpath. When it is missing, the window keeps the platform's default
        // icon and an error is logged.
        URL imageURL = getClass().getClassLoader().getResource("taxiViewWindowIcon.png");
        if (imageURL != null) {
            setIconImage(new ImageIcon(imageURL).getImage());
        } else {
            log.error("Unable to find taxiViewWindowIcon.png!");
        }

        try {
            // I have to actually build this model manually, so we can create a
            // quick separation between the set fixed items, then populate the box with hosts
            // and have everything work smoothly
            defaultComboBoxModel = new NicknameComboBoxModel();

            // getSavedHosts returns its own ArrayList, which is sorted in place by nickname. A host
            // without a nickname sorts first and is not listed, as when the hosts are refreshed.
            ArrayList<AerobahnHostSettings> savedHosts = (ArrayList<AerobahnHostSettings>) settingsManager.getSavedHosts();
            savedHosts.sort(Comparator.comparing(AerobahnHostSettings::getNickname, Comparator.nullsFirst(Comparator.naturalOrder())));

            // Hosts with a null nickname are skipped, and a nickname already in the model is not
            // added again. For example, saved nicknames [null, "a", "b"] produce the entries "a"
            // and "b".
            for (AerobahnHostSettings host : savedHosts) {
                if (host.getNickname() != null && defaultComboBoxModel.isHostMissing(host.getNickname())) {
                    defaultComboBoxModel.addElement(host.getNickname());
                }
            }

            // Must run before the next add, because it is the call that creates
            // aerobahnContentPanel.
            initializeComponents();
            // Add card for the default login panel
            contentPane.add(aerobahnContentPanel, DEFAULT_LOGIN_CARD);

            // Add card for SSO panel
            singleSignOnBrowserPanel = new SingleSignOnBrowserPanel(this, aerobahnLauncher, settingsManager);
            // The SSO panel gets this frame, the launcher and the settings manager, and handles
            // the login flow for the portal card.
            contentPane.add(singleSignOnBrowserPanel, SSO_LOGIN_CARD);

        } catch (Exception e) {
            log.error("Problem initializing components.", e);
        }

        // Tab order on the default card: nickname, New Connection, hostname, Manage Connections,
        // username, password, Log in, Cancel. After these come the two settings-tab groups.
        focusableComponents = new ArrayList<>();
        focusableComponents.add(nicknameComboBox);
        focusableComponents.add(addNewButton);
        focusableComponents.add(hostnameTextField);
        focusableComponents.add(manageHostsButton);
        focusableComponents.add(usernameTextField);
        focusableComponents.add(passwordField);
        focusableComponents.add(loginButton);
        focusableComponents.add(cancelButton);

        userSettingsComponents = new FocusableComponentContainer();
        userSettingsComponents.setName("UserSettingsTabComps");
        userSettingsComponents.addChildren(displayTimeInAirportLTZCheckBox);
        userSettingsComponents.addChildren(isAerobahnAlwaysOnTopCheckBox);
        userSettingsComponents.addChildren(highlightEditableFieldsCheckBox);
        userSettingsComponents.addChildren(highDPIDisplayCheckBox);
        userSettingsComponents.addChildren(dateFormatOptions);

        advancedSettingsComponents = new FocusableComponentContainer();
        advancedSettingsComponents.setName("AdvancedSettingsTabComps");
        advancedSettingsComponents.addChildren(useSysAdminSettingsCheckBox);
        advancedSettingsComponents.addChildren(clientCertificateFileTextField);
        advancedSettingsComponents.addChildren(clientCertificateFileChooserButton);
        advancedSettingsComponents.addChildren(clientCertificatePasswordField);
        advancedSettingsComponents.addChildren(proxyHostnameTextField);
        advancedSettingsComponents.addChildren(proxyPortSpinner);

        focusableComponents.add(userSettingsComponents);
        focusableComponents.add(advancedSettingsComponents);

        // The policy also receives the collapsible pane and the tab pane, since their controls can
        // be hidden or sit on a tab that is not selected.
        setFocusTraversalPolicy(new AerobahnLoginClientFocusTraversalPolicy(focusableComponents, advancedOptionsPane, userSettingsAdvanceTabsContainerPane));
        // The card is chosen first and the setup cover is shown second, so the cover appears over
        // the card that is actually displayed.
        updateDisplayedCard();
        showSetupCoverPanels();
    }

    /**
     * Runs on the event dispatch thread, either at once or queued. The portal card can be resized
     * and the default form cannot. pack() then sizes the frame to the visible card through
     * LauncherCardPanelLayout.
     */
    public void updateDisplayedCard() {
        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(new Runnable() {

            @Override
            public void run() {
                if (settingsManager.isAerobahnLoginPortalEnabled()) {
                    showSingleSignOnLoginPanel();
                    setResizable(true);
                } else {
                    showAerobahnDefaultLoginPanel();
                    setResizable(false);
                }

                pack();
            }
        });
    }

    /**
     * Selects the current host's nickname, or the first entry when there is no current host, and
     * then reloads every field with setCurrentHostSettings whatever the selection did. With no
     * current host and an empty list, nothing is selected and setCurrentHostSettings clears and
     * disables the form.
     */
    public void showAerobahnDefaultLoginPanel() {
        if (settingsManager.getCurrentHost() != null) {
            nicknameComboBox.setSelectedItem(settingsManager.getCurrentHost().getNickname());
        } else if (nicknameComboBox.getModel().getSize() > 0) {
            nicknameComboBox.setSelectedIndex(0);
        }
        setCurrentHostSettings();

        cardLayout.show(contentPane, DEFAULT_LOGIN_CARD);
    }

    public void showSingleSignOnLoginPanel() {
        // The form's login button is turned off while the portal card is shown; the browser panel
        // handles login on that card.
        loginButton.setEnabled(false);
        cardLayout.show(contentPane, SSO_LOGIN_CARD);

        loadUrlForSettingsUpdate();
    }

    /**
     * Does nothing until setupCompleted() has set the static flag, so a card switch during startup
     * does not load a URL before the browser components exist.
     */
    public void loadUrlForSettingsUpdate() {
        if (!setupCompleted) {
            return;
        }
        singleSignOnBrowserPanel.loadUrlFromSettings();
    }

    /**
     * Reads the radio buttons, which the button group keeps to exactly one selection. Any state
     * other than HTTPS selected gives HTTP.
     */
    private String getWebProtocol() {
        if (httpsRadioButton.isSelected()) {
            return HTTPS;
        } else {
            return HTTP;
        }
    }

    private String getAerobahnUrl() {
        String urlString = getHostname() != null ? getHostname() : "";
        if (!urlString.startsWith("http")) {
            urlString = getWebProtocol() + urlString;
        }

        return urlString;
    }

    /**
     * The client certificate controls are only usable over HTTPS, and the choice is written to the
     * current host's https flag. It is not saved here; the next savePreferences call persists it.
     */
    private void updateControlsBasedOnWebProtocol() {
        boolean httpsSelected = HTTPS.equals(getWebProtocol());

        clientCertificateFileTextField.setEnabled(httpsSelected);
        clientCertificateFileChooserButton.setEnabled(httpsSelected);
        clientCertificatePasswordField.setEnabled(httpsSelected);

        settingsManager.getCurrentHost().setHttps(httpsSelected);
    }

    /**
     * Returns the trimmed text, so a path of only spaces becomes the empty string.
     */
    private String getClientCertificatePath() {
        return clientCertificateFileTextField.getText() != null
                ? clientCertificateFileTextField.getText().trim()
                : null;
    }

    /**
     * Whitespace-only input and empty input both give null. For example, "  pw " gives "pw".
     */
    private String getClientCertificatePassword() {
        try {
            if (clientCertificatePasswordField.getPassword() == null) {
                return null;
            }

            String password = String.valueOf(clientCertificatePasswordField.getPassword()).trim();
            if (!password.isEmpty()) {
                return password;
            }

            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Trimmed, so "  myhost " is handled as "myhost" by getAerobahnUrl and by the focus listener.
     */
    private String getHostname() {
        return hostnameTextField.getText() != null
                ? hostnameTextField.getText().trim()
                : null;
    }

    /**
     * Trimmed proxy hostname. It may be empty, and generateLoginData turns empty into null.
     */
    private String getProxyHostname() {
        return proxyHostnameTextField.getText().trim();
    }

    /**
     * The spinner's number as text, for example 8080 gives "8080".
     */
    private String getProxyPort() {
        return proxyPortSpinner.getValue().toString();
    }

    /**
     * A null file clears the field. The field's text is then written to the current host, with
     * empty stored as null, and preferences are saved at once.
     */
    private void setClientCertificatePath(File selectedFile) {
        if (selectedFile == null) {
            clientCertificateFileTextField.setText("");
        } else {
            clientCertificateFileTextField.setText(selectedFile.getAbsolutePath());
        }

        // save setting
        String text = clientCertificateFileTextField.getText();
        if (text != null && !text.isEmpty()) {
            settingsManager.getCurrentHost().setClientCertificateLocation(text);
        } else {
            settingsManager.getCurrentHost().setClientCertificateLocation(null);
        }
        settingsManager.savePreferences();
    }

    /**
     * Ends the JVM with status 0 straight away; no login state is saved first.
     */
    private void cancelAction() {
        log.info("User cancelled login, exiting.");
        System.exit(0);
    }

    /**
     * A certificate is used only when both the trimmed path and the trimmed password are
     * non-empty. A path without a password counts as no certificate.
     */
    private boolean useClientCertificate() {
        String clientCertPath = getClientCertificatePath();
        String clientCertPass = getClientCertificatePassword();
        return clientCertPath != null && !clientCertPath.isEmpty() &&
                clientCertPass != null && !clientCertPass.isEmpty();
    }

    /***
     * Initialize the GUI components. Should be called after the underlying panel is initialized
     *
     * @throws IOException thrown if any component initialization fails
     */
    private void initializeComponents() throws IOException {
        // An image that cannot be read raises an exception here, which is logged in the
        // constructor; any components created after this point are then never built.
        Image image = ImageIO.read(getClass().getResource("/aerobahn_login_background.png"));
        JPanel imagePanel = new JPanel(new BorderLayout(0, 0));
        JLabel label = new JLabel(new ImageIcon(image));
        imagePanel.add(label, BorderLayout.CENTER);
        imagePanel.setBackground(Utility.BACKGROUND_COLOR);

        JPanel loginPanel = new JPanel(new GridBagLayout());
        loginPanel.setOpaque(false);

        // Each following cell copies the previous constraints into a new object and changes only
        // what differs, so any value not set again carries over from the cell before. Grid: row 0
        // has the nickname label, the box over columns 1-3 and New Connection over 4-5; row 1 has
        // the hostname in the same pattern; row 2 has username, password, Log in and Cancel in
        // columns 0 to 5.
        GridBagConstraints gbc = new GridBagConstraints();

        // Start the first row with the nickname drop down
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 0, 0, 4);
        JLabel nicknameLabel = new JLabel("Nickname: ");
        loginPanel.add(nicknameLabel, gbc);
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        gbc.gridx++;

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.gridwidth = 3;
        nicknameComboBox = new NicknameComboBox();
        nicknameComboBox.setModel(defaultComboBoxModel);
        nicknameComboBox.setEditable(false);
        loginPanel.add(nicknameComboBox, gbc);

        // Every action event on the box, including those fired by programmatic selection, calls
        // hostChanged with the item selected at that moment.
        nicknameComboBoxActionListener = e -> hostChanged((String) nicknameComboBox.getSelectedItem());
        nicknameComboBox.addActionListener(nicknameComboBoxActionListener);

        // Next, add a button to open the manage server window
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        gbc.gridx += 3;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 0, 0, 4);
        addNewButton = new JButton("New Connection...");
        // true tells the dialog it was opened to add a new connection; the Manage button below
        // passes false.
        addNewButton.addActionListener(e -> openManageSitesDialog(true));
        loginPanel.add(addNewButton, gbc);

        // Reset the gb constraint
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(4, 0, 0, 4);
        // add the textField for hostnames

        JLabel hostnameLabel = new JLabel("Hostname: ");
        loginPanel.add(hostnameLabel, gbc);
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.gridwidth = 3;

        hostnameTextField = new JTextField();
        // Saves the trimmed hostname to the current host when focus leaves the field. The
        // clear-cache button is enabled only while a hostname is present, matching what
        // setCurrentHostSettings does.
        hostnameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                String hostname = getHostname();
                settingsManager.getCurrentHost().setHostname(hostname);
                settingsManager.savePreferences();

                if (hostname != null && !hostname.isEmpty()) {
                    cacheLocationChooserPanel.setClearCacheButtonEnabled(true);
                } else {
                    cacheLocationChooserPanel.setClearCacheButtonEnabled(false);
                }
            }
        });
        loginPanel.add(hostnameTextField, gbc);
        // Add a manage Servers button
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);

        gbc.gridx += 3;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(4, 0, 0, 4);
        manageHostsButton = new JButton("Manage Connections...");
        manageHostsButton.addActionListener(e -> openManageSitesDialog(false));
        loginPanel.add(manageHostsButton, gbc);

        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;

        gbc.gridwidth = 1;
        gbc.insets = new Insets(4, 0, 0, 4);
        JLabel userNameLabel = new JLabel("Username: ");
        loginPanel.add(userNameLabel, gbc);

        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        usernameTextField = new JTextField(10);
        // Stores the untrimmed text; generateLoginData trims it when the login is built.
        usernameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                settingsManager.getCurrentHost().setUsername(usernameTextField.getText());
                settingsManager.savePreferences();
            }
        });
        loginPanel.add(usernameTextField, gbc);

        // add password text field
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        JLabel passwordLabel = new JLabel("Password: ");
        loginPanel.add(passwordLabel, gbc);

        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        passwordField = new JPasswordField(10);
        // All three document events apply the same rule, so the login button is enabled exactly
        // when the password has at least one character.
        passwordField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                char[] pass = passwordField.getPassword();
                loginButton.setEnabled(pass.length > 0);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                char[] pass = passwordField.getPassword();
                loginButton.setEnabled(pass.length > 0);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                char[] pass = passwordField.getPassword();
                loginButton.setEnabled(pass.length > 0);
            }
        });


        passwordField.setText("");
        loginPanel.add(passwordField, gbc);

        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);

        loginButton = new JButton("Log in");
        loginButton.addActionListener(e -> attemptLogin());
        loginButton.setActionCommand("Login");
        // Pressing Enter anywhere in the frame triggers attemptLogin through the default button.
        getRootPane().setDefaultButton(loginButton);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.gridwidth = 1;
        gbc.gridx++;
        loginPanel.add(loginButton, gbc);
        // The cancel button is the last component
        gbc = new GridBagConstraints(gbc.gridx, gbc.gridy, gbc.gridwidth, gbc.gridheight, gbc.weightx, gbc.weighty,
                gbc.anchor, gbc.fill, gbc.insets, gbc.ipadx, gbc.ipady);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAction());
        cancelButton.setActionCommand("Cancel");

        gbc.gridx++;
        loginPanel.add(cancelButton, gbc);

        JPanel advancedOptionsPanel = new JPanel();
        advancedOptionsPanel.setOpaque(false);
        advancedOptionsPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);

        advancedOptionsPanel.setLayout(new BoxLayout(advancedOptionsPanel, BoxLayout.X_AXIS));

        //User Settings
        JPanel userSettingsPanel = new JPanel();
        userSettingsPanel.setOpaque(false);
        userSettingsPanel.setLayout(new BorderLayout());

        // added radio buttons to select between HTTP and HTTPS
        httpRadioButton = new JRadioButton("HTTP");
        // Both radio buttons call updateControlsBasedOnWebProtocol, which updates the certificate
        // controls and the current host's https flag.
        httpRadioButton.addActionListener(e -> updateControlsBasedOnWebProtocol());
        httpsRadioButton = new JRadioButton("HTTPS");
        httpsRadioButton.addActionListener(e -> updateControlsBasedOnWebProtocol());

        // add both to a button group, so that only one can be selected by the user at a time
        ButtonGroup webProtocolButtonGroup = new ButtonGroup();
        webProtocolButtonGroup.add(httpRadioButton);
        webProtocolButtonGroup.add(httpsRadioButton);

        // set the default url protocol
        if (HTTPS.equals(Preferences.userRoot().get("aerobahn.loginDialog.webProtocol", HTTP))) {
            httpsRadioButton.setSelected(true);
        } else {
            httpRadioButton.setSelected(true);
        }

        // Display Settings Panel
        JPanel displaySettingsPanel = new JPanel(new GridBagLayout());
        displaySettingsPanel.setBorder(new TitledBorder("Display Settings"));

        GridBagConstraints ds = new GridBagConstraints();
        ds.anchor = GridBagConstraints.LINE_START;
        ds.gridx = 0;
        ds.gridy = 0;
        ds.weightx = 0.0;
        ds.fill = GridBagConstraints.NONE;
        ds.insets = new Insets(0, 0, 0, 4);

        displayTimeInAirportLTZCheckBox = new JCheckBox("Display Times in the Airport Local Time Zone");
        displayTimeInAirportLTZCheckBox.setToolTipText("For Aerobahn versions prior to 9.1");
        // Writes the selection to the current host only; no global preference is kept for this
        // option.
        displayTimeInAirportLTZCheckBox.addActionListener(e -> {
            if(displayTimeInAirportLTZCheckBox.isSelected()){
                settingsManager.getCurrentHost().setDisplayTimesInTheAirportLTZ(true);
            }else{
                settingsManager.getCurrentHost().setDisplayTimesInTheAirportLTZ(false);
            }
            settingsManager.savePreferences();
        });

        isAerobahnAlwaysOnTopCheckBox = new JCheckBox("Aerobahn Always On Top");
        isAerobahnAlwaysOnTopCheckBox.setToolTipText("Places Aerobahn on top of other apps");
        isAerobahnAlwaysOnTopCheckBox.addActionListener(e -> {
            if(isAerobahnAlwaysOnTopCheckBox.isSelected()){
                settingsManager.getCurrentHost().setAeroahnAlwaysOnTop(true);
            }else{
                settingsManager.getCurrentHost().setAeroahnAlwaysOnTop(false);
            }
            settingsManager.savePreferences();
        });

        highlightEditableFieldsCheckBox = new JCheckBox("Highlight Editable Fields");
        highlightEditableFieldsCheckBox.setToolTipText("Highlights Editable Fields");
        highlightEditableFieldsCheckBox.addActionListener(e -> {
            if(highlightEditableFieldsCheckBox.isSelected()){
                settingsManager.getCurrentHost().setHighlightEditableFields(true);
            }else{
                settingsManager.getCurrentHost().setHighlightEditableFields(false);
            }
            settingsManager.savePreferences();
        });

        highDPIDisplayCheckBox = new JCheckBox("High Resolution Display");
        highDPIDisplayCheckBox.setToolTipText("For displays that are a higher resolution than 1080p");
        // The preference defaults to "", and Boolean.valueOf("") is false, so the box starts
        // cleared unless the stored value is "true" in any letter case.
        String highDPISetting = Preferences.userRoot().get("aerobahn.loginDialog.highDPIDisplayCheckBox", "");
        if (highDPISetting != null) {
            if (Boolean.valueOf(highDPISetting)) {
                highDPIDisplayCheckBox.setSelected(true);
            }
        }
        // Changes the registry first, then the host setting, then the global preference, then asks
        // for a restart, because the new display mode only applies to a newly started JVM.
        highDPIDisplayCheckBox.addActionListener(e -> {
            updateHighDPISettings(highDPIDisplayCheckBox.isSelected());

            if(highDPIDisplayCheckBox.isSelected()){
                settingsManager.getCurrentHost().setHighResolutionDisplay(true);
            }else{
                settingsManager.getCurrentHost().setHighResolutionDisplay(false);
            }
            settingsManager.savePreferences();

            Preferences.userRoot().put("aerobahn.loginDialog.highDPIDisplayCheckBox", String.valueOf(highDPIDisplayCheckBox.isSelected()));
            JOptionPane.showMessageDialog(this, "Please restart the Aerobahn Launcher for resolution settings to take effect.");
        });


        displaySettingsPanel.add(displayTimeInAirportLTZCheckBox, ds);
        ds.gridx = 0;
        ds.gridy++;
        displaySettingsPanel.add(isAerobahnAlwaysOnTopCheckBox, ds);
        ds.gridx = 0;
        ds.gridy++;
        displaySettingsPanel.add(highlightEditableFieldsCheckBox, ds);
        ds.gridx = 0;
        ds.gridy++;
        displaySettingsPanel.add(highDPIDisplayCheckBox, ds);

        // dateFormat options
        ds.gridy++;
        ds.gridx = 0;

        // The choices come from Utility.DATE_OPTIONS. An empty-string item is never stored, but
        // preferences are saved on every event. setSelectedItem in setCurrentHostSettings also
        // fires this listener, which writes back the index that was just loaded.
        dateFormatOptions = new JComboBox<>(Utility.DATE_OPTIONS);
        dateFormatOptions.addActionListener(e -> {
            if (dateFormatOptions != null) {
                if (!Objects.requireNonNull(dateFormatOptions.getSelectedItem()).equals("")) {
                    settingsManager.getCurrentHost().setDateFormat(dateFormatOptions.getSelectedIndex());
                }
            }
            settingsManager.savePreferences();
        });

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints bgc = new GridBagConstraints();
        bgc.gridx = 0;
        bgc.gridy = 0;
        panel.add(new JLabel("  Date Format "), bgc);
        bgc.gridx++;
        bgc.gridy = 0;
        panel.add(dateFormatOptions, bgc);


        displaySettingsPanel.add(panel, ds);
        userSettingsPanel.add(displaySettingsPanel, BorderLayout.WEST);

        // Web Protocol Panel
        JPanel webProtocolPanel = new JPanel();
        webProtocolPanel.setOpaque(false);
        webProtocolPanel.setLayout(new BoxLayout(webProtocolPanel, BoxLayout.X_AXIS));
        webProtocolPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        webProtocolPanel.add(httpRadioButton);
        webProtocolPanel.add(Box.createRigidArea(new Dimension(5, 0))); // 5-pixel spacing between buttons
        webProtocolPanel.add(httpsRadioButton);

        // Protocol panel
        JPanel titleSpacerPanel = new JPanel();
        titleSpacerPanel.setBorder(new TitledBorder("Protocol"));
        titleSpacerPanel.add(webProtocolPanel);

        // Legacy Settings
        JPanel legacySettingsPanel = new JPanel();
        legacySettingsPanel.setBorder(new TitledBorder("Legacy Settings"));
        usesLegacyLoginCheckBox = new JCheckBox("Use Legacy Login");
        usesLegacyLoginCheckBox.setToolTipText("For Aerobahn versions prior to 9.1");

        // Defaults to cleared as with the high-DPI preference. The listener writes only to the
        // current host, not back to this global preference.
        String legacySetting = Preferences.userRoot().get("aerobahn.loginDialog.useLegacyLauncher", "");
        if (legacySetting != null) {
            if (Boolean.valueOf(legacySetting)) {
                usesLegacyLoginCheckBox.setSelected(true);
            }
        }
        usesLegacyLoginCheckBox.addActionListener(e -> {
            settingsManager.getCurrentHost().setLegacyConnection(usesLegacyLoginCheckBox.isSelected());
            settingsManager.savePreferences();
        });

        legacySettingsPanel.add(usesLegacyLoginCheckBox);

        // combine web protocol and legacy settings
        JPanel protocolLegacySettingsPanel = new JPanel();
        protocolLegacySettingsPanel.setLayout(new BoxLayout(protocolLegacySettingsPanel, BoxLayout.X_AXIS));
        protocolLegacySettingsPanel.add(titleSpacerPanel);
        protocolLegacySettingsPanel.add(legacySettingsPanel);


        // Construct Proxy Settings
        JPanel proxySettingsPanel = new JPanel(new GridBagLayout());
        proxySettingsPanel.setBorder(new TitledBorder("Proxy Settings"));
        proxySettingsPanel.setOpaque(false);

        GridBagConstraints p = new GridBagConstraints();
        p.anchor = GridBagConstraints.WEST;
        p.gridx = 0;
        p.gridy = 0;
        p.weightx = 0.0;
        p.fill = GridBagConstraints.NONE;
        p.insets = new Insets(0, 0, 0, 4);
        proxySettingsPanel.add(new JLabel("Proxy Hostname:"), p);

        p = new GridBagConstraints(p.gridx, p.gridy, p.gridwidth, p.gridheight, p.weightx, p.weighty,
                p.anchor, p.fill, p.insets, p.ipadx, p.ipady);

        // Starts from a global preference. On focus loss the text is written to the current host
        // as is, with empty stored as null.
        proxyHostnameTextField = new JTextField(15);
        String clientProxyHostname = Preferences.userRoot().get("aerobahn.loginDialog.proxyHostname", "");
        proxyHostnameTextField.setText(clientProxyHostname);
        proxyHostnameTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);

                String text = proxyHostnameTextField.getText();
                if (text != null && !text.isEmpty()) {
                    settingsManager.getCurrentHost().setProxyHost(text);
                } else {
                    settingsManager.getCurrentHost().setProxyHost(null);
                }
                settingsManager.savePreferences();
            }
        });
        p.gridx++;
        p.weightx = 1.0;
        p.fill = GridBagConstraints.HORIZONTAL;
        proxySettingsPanel.add(proxyHostnameTextField, p);

        p = new GridBagConstraints(p.gridx, p.gridy, p.gridwidth, p.gridheight, p.weightx, p.weighty,
                p.anchor, p.fill, p.insets, p.ipadx, p.ipady);
        p.gridx = 0;
        p.gridy++;

        p.insets = new Insets(0, 0, 0, 4);
        proxySettingsPanel.add(new JLabel("Proxy Port:"), p);

        p = new GridBagConstraints(p.gridx, p.gridy, p.gridwidth, p.gridheight, p.weightx, p.weighty,
                p.anchor, p.fill, p.insets, p.ipadx, p.ipady);
        String clientProxyPort = Preferences.userRoot().get("aerobahn.loginDialog.proxyPort", "");

        // Range DEFAULT_MIN_PROXY_PORT to DEFAULT_MAX_PROXY_PORT, step 1. The "#" pattern shows
        // digits without grouping, so 8080 is displayed as "8080" rather than "8,080".
        SpinnerNumberModel proxyPortModel = new SpinnerNumberModel(Utility.DEFAULT_MIN_PROXY_PORT, Utility.DEFAULT_MIN_PROXY_PORT, Utility.DEFAULT_MAX_PROXY_PORT, 1);
        proxyPortSpinner = new JSpinner(proxyPortModel);
        proxyPortSpinner.setEditor(new JSpinner.NumberEditor(proxyPortSpinner, "#"));
        proxyPortSpinner.setPreferredSize(new Dimension(70, 25));

        // This listener does not check updatingHostSettings, so the port that
        // setCurrentHostSettings loads is also written back to the host and saved.
        proxyPortSpinner.addChangeListener(e -> {
            settingsManager.getCurrentHost().setProxyPort((Integer) proxyPortSpinner.getValue());
            settingsManager.savePreferences();
        });

        p.gridx++;
        p.weightx = 1.0;
        p.fill = GridBagConstraints.NONE;

        proxySettingsPanel.add(proxyPortSpinner, p);

        //Java Runtime Environment Settings Panel
        JPanel javaRuntimeEnvironmentParamsPanel = new JPanel(new GridBagLayout());
        javaRuntimeEnvironmentParamsPanel.setBorder(new TitledBorder("Java RunTime Environment Parameters"));
        javaRuntimeEnvironmentParamsPanel.setOpaque(false);

        // Construct Java Runtime Environment setting parameters
        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;
        gb.gridx = 0;
        gb.gridy = 0;
        gb.weightx = 0.0;
        gb.fill = GridBagConstraints.NONE;
        gb.insets = new Insets(0, 0, 0, 4);
        javaRuntimeEnvironmentParamsPanel.add(new JLabel("Additional Parameters"), gb);

        gb = new GridBagConstraints(gb.gridx, gb.gridy, gb.gridwidth, gb.gridheight, gb.weightx, gb.weighty,
                gb.anchor, gb.fill, gb.insets, gb.ipadx, gb.ipady);

        // On focus loss, empty text is stored as "" rather than null, unlike the proxy and
        // certificate fields.
        additionalParamsTextField = new JTextField(15);
        additionalParamsTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);

                String text = additionalParamsTextField.getText();
                if (text != null && !text.isEmpty()) {
                    settingsManager.getCurrentHost().setAdditionalParams(text);
                } else {
                    settingsManager.getCurrentHost().setAdditionalParams("");
                }
                settingsManager.savePreferences();
            }
        });
        gb.gridx++;
        gb.weightx = 1.0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        javaRuntimeEnvironmentParamsPanel.add(additionalParamsTextField, gb);


        gb = new GridBagConstraints(gb.gridx, gb.gridy, gb.gridwidth, gb.gridheight, gb.weightx, gb.weighty,
                gb.anchor, gb.fill, gb.insets, gb.ipadx, gb.ipady);
        gb.gridx = 0;
        gb.gridy++;
        gb.insets = new Insets(0, 0, 0, 4);
        javaRuntimeEnvironmentParamsPanel.add(new JLabel("Maximum Memory"), gb);

        gb = new GridBagConstraints(gb.gridx, gb.gridy, gb.gridwidth, gb.gridheight, gb.weightx, gb.weighty,
                gb.anchor, gb.fill, gb.insets, gb.ipadx, gb.ipady);
        JPanel maxMemSpinnerPanel = new JPanel(new BorderLayout());

        // Starts at DEFAULT_MAX_MEM, with range DEFAULT_MIN_MEM to DEFAULT_MAX_MEM, step 1.
        SpinnerNumberModel maxMemModel = new SpinnerNumberModel(Utility.DEFAULT_MAX_MEM, Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MAX_MEM, 1);
        maxMemSpinner = new JSpinner(maxMemModel);
        maxMemSpinner.setEditor(new JSpinner.NumberEditor(maxMemSpinner, "#"));
        maxMemSpinner.setPreferredSize(new Dimension(70, 25));

        // When the minimum is larger than the maximum, an error is shown and the maximum is reset
        // to DEFAULT_MAX_MEM. That setValue fires this listener again, which passes the check and
        // stores the reset value. For example, min 2048 with max changed to 1024 ends with max
        // DEFAULT_MAX_MEM saved.
        maxMemSpinner.addChangeListener(e -> {
            if(updatingHostSettings){
                return;
            }

            if (maxMemSpinner != null && !maxMemSpinner.getValue().equals("")) {
                if (minMemSpinner != null) {
                    Integer minMemCurrent = (Integer) minMemSpinner.getValue();
                    Integer maxMemCurrent = (Integer) maxMemSpinner.getValue();

                    if (minMemCurrent != null && maxMemCurrent != null) {
                        if (minMemCurrent > maxMemCurrent) {
                            Utility.displayRangeError(this);
                            maxMemSpinner.setValue(Utility.DEFAULT_MAX_MEM);
                            return;
                        }
                    }
                }
                settingsManager.getCurrentHost().setMaxMem(maxMemSpinner.getValue().toString());
            } else {
                settingsManager.getCurrentHost().setMaxMem(Integer.toString(Utility.DEFAULT_MAX_MEM));
            }
            settingsManager.savePreferences();
        });

        gb.gridx++;
        gb.weightx = 1.0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        maxMemSpinnerPanel.setBackground(Utility.BACKGROUND_COLOR);
        maxMemSpinnerPanel.add(maxMemSpinner, BorderLayout.BEFORE_LINE_BEGINS);
        javaRuntimeEnvironmentParamsPanel.add(maxMemSpinnerPanel, gb);

        gb = new GridBagConstraints(gb.gridx, gb.gridy, gb.gridwidth, gb.gridheight, gb.weightx, gb.weighty,
                gb.anchor, gb.fill, gb.insets, gb.ipadx, gb.ipady);
        gb.gridx = 0;
        gb.gridy++;
        gb.insets = new Insets(0, 0, 0, 4);
        javaRuntimeEnvironmentParamsPanel.add(new JLabel("Minimum Memory"), gb);

        gb = new GridBagConstraints(gb.gridx, gb.gridy, gb.gridwidth, gb.gridheight, gb.weightx, gb.weighty,
                gb.anchor, gb.fill, gb.insets, gb.ipadx, gb.ipady);
        JPanel minMemSpinnerPanel = new JPanel(new BorderLayout());

        SpinnerNumberModel minMemModel = new SpinnerNumberModel(Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MAX_MEM, 1);
        minMemSpinner = new JSpinner(minMemModel);
        minMemSpinner.setEditor(new JSpinner.NumberEditor(minMemSpinner, "#"));
        minMemSpinner.setPreferredSize(new Dimension(70, 25));

        // Mirrors the maximum check, but on a conflict the minimum is reset to DEFAULT_MIN_MEM.
        // The nested event caused by that reset stores the value, and the outer call then returns.
        minMemSpinner.addChangeListener(e -> {
            if(updatingHostSettings){
                return;
            }

            if (minMemSpinner != null && !minMemSpinner.getValue().equals("")) {
                if (maxMemSpinner != null) {
                    Integer minMemCurrent = (Integer) minMemSpinner.getValue();
                    Integer maxMemCurrent = (Integer) maxMemSpinner.getValue();

                    if (minMemCurrent != null && maxMemCurrent != null) {
                        if (minMemCurrent > maxMemCurrent) {
                            Utility.displayRangeError(this);
                            minMemSpinner.setValue(Utility.DEFAULT_MIN_MEM);
                            return;
                        }
                    }
                }
                settingsManager.getCurrentHost().setMinMem(minMemSpinner.getValue().toString());

            } else {
                settingsManager.getCurrentHost().setMinMem(Integer.toString(Utility.DEFAULT_MIN_MEM));
            }
            settingsManager.savePreferences();
        });

        gb.gridx++;
        gb.weightx = 1.0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        minMemSpinnerPanel.setBackground(Utility.BACKGROUND_COLOR);
        minMemSpinnerPanel.add(minMemSpinner, BorderLayout.BEFORE_LINE_BEGINS);

        javaRuntimeEnvironmentParamsPanel.add(minMemSpinnerPanel, gb);

        // Stacks proxy, JVM parameters, and protocol with legacy options top to bottom on the
        // right side of the Advanced tab.
        JPanel proxyAndJREPAndProtocolLegacySettingsPanel = new JPanel();
        proxyAndJREPAndProtocolLegacySettingsPanel.setLayout(new BoxLayout(proxyAndJREPAndProtocolLegacySettingsPanel, BoxLayout.Y_AXIS));
        proxyAndJREPAndProtocolLegacySettingsPanel.add(proxySettingsPanel);
        proxyAndJREPAndProtocolLegacySettingsPanel.add(javaRuntimeEnvironmentParamsPanel);
        proxyAndJREPAndProtocolLegacySettingsPanel.add(protocolLegacySettingsPanel);

        //
        // Construct client certificate settings
        //
        JPanel clientCertificatePanel = new JPanel(new GridBagLayout());
        clientCertificatePanel.setBorder(new TitledBorder("Client Certificate"));
        clientCertificatePanel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 4);
        clientCertificatePanel.add(new JLabel("Location:"), c);

        c = new GridBagConstraints(c.gridx, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty,
                c.anchor, c.fill, c.insets, c.ipadx, c.ipady);

        clientCertificateFileTextField = new JTextField(20);
        // Starts from a global preference and is filled only when the stored path is non-empty.
        // setCurrentHostSettings later replaces it with the current host's location.
        String clientCertificateLocation = Preferences.userRoot().get("aerobahn.loginDialog.clientCertificatePath", null);
        if (clientCertificateLocation != null && !clientCertificateLocation.isEmpty()) {
            clientCertificateFileTextField.setText(clientCertificateLocation);
        }
        clientCertificateFileTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);

                String text = clientCertificateFileTextField.getText();
                if (text != null && !text.isEmpty()) {
                    settingsManager.getCurrentHost().setClientCertificateLocation(text);
                } else {
                    settingsManager.getCurrentHost().setClientCertificateLocation(null);
                }
                settingsManager.savePreferences();
            }
        });
        c.gridx++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        clientCertificatePanel.add(clientCertificateFileTextField, c);

        c = new GridBagConstraints(c.gridx, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty,
                c.anchor, c.fill, c.insets, c.ipadx, c.ipady);

        clientCertificateFileChooserButton = new JButton("Select File");
        // Opens the chooser at the current path. Only an approved choice is saved; cancelling
        // leaves the field and the host unchanged.
        clientCertificateFileChooserButton.addActionListener(e -> {
            JFileChooser clientCertificateFileChooser = new JFileChooser(getClientCertificatePath());
            int returnValue = clientCertificateFileChooser.showOpenDialog(AerobahnLoginClient.this);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                setClientCertificatePath(clientCertificateFileChooser.getSelectedFile());
            }
        });
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx++;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        clientCertificatePanel.add(clientCertificateFileChooserButton, c);

        c = new GridBagConstraints(c.gridx, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty,
                c.anchor, c.fill, c.insets, c.ipadx, c.ipady);
        c.gridx = 0;
        c.gridy++;
        c.insets = new Insets(0, 0, 0, 4);
        clientCertificatePanel.add(new JLabel("Password:"), c);

        clientCertificatePasswordField = new JPasswordField(10);
        // Stores the password as Base64 of its default-charset bytes, and setCurrentHostSettings
        // decodes it the same way. For example, "ab" is stored as "YWI=". An empty field stores
        // null.
        clientCertificatePasswordField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);

                char[] text = clientCertificatePasswordField.getPassword();
                if (text != null && text.length > 0) {
                    settingsManager.getCurrentHost().setClientCertificatePassword(
                            new String(Base64.getEncoder().encode(String.valueOf(text).getBytes()))
                    );
                } else {
                    settingsManager.getCurrentHost().setClientCertificatePassword(null);
                }
                settingsManager.savePreferences();
            }
        });
        c = new GridBagConstraints(c.gridx, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty,
                c.anchor, c.fill, c.insets, c.ipadx, c.ipady);
        c.gridx++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        clientCertificatePanel.add(clientCertificatePasswordField, c);

        JPanel clientCertificateAndAeroCacheLocSettingsPanel = new JPanel();
        clientCertificateAndAeroCacheLocSettingsPanel.setLayout(new BoxLayout(clientCertificateAndAeroCacheLocSettingsPanel, BoxLayout.Y_AXIS));
        clientCertificateAndAeroCacheLocSettingsPanel.add(clientCertificatePanel);

        // Given a method reference, so the panel reads whichever host is current each time it
        // asks, not the host current at construction.
        cacheLocationChooserPanel = new CacheLocationChooserPanel(this, settingsManager, settingsManager::getCurrentHost);
        clientCertificateAndAeroCacheLocSettingsPanel.add(cacheLocationChooserPanel);

        JPanel systemAdminSettingsPanel = new JPanel();
        systemAdminSettingsPanel.setBorder(new TitledBorder("SysAdmin Settings"));

        useSysAdminSettingsCheckBox = new JCheckBox("Use SysAdmin Settings");
        useSysAdminSettingsCheckBox.setToolTipText("Use current System Admin settings");
        // Checking the box disables the per-host display and runtime options. Clearing it enables
        // everything again through enableAllFields, which also enables the host controls.
        useSysAdminSettingsCheckBox.addActionListener(e -> {
            if(useSysAdminSettingsCheckBox.isSelected()){
                settingsManager.getCurrentHost().setUseSysAdminSettings(true);
                disableFieldsForSysAdminConfig();
            }else{
                settingsManager.getCurrentHost().setUseSysAdminSettings(false);
                enableAllFields();
            }
            settingsManager.savePreferences();
        });

        systemAdminSettingsPanel.add(useSysAdminSettingsCheckBox);


        advancedOptionsPanel.add(systemAdminSettingsPanel);
        advancedOptionsPanel.add(clientCertificateAndAeroCacheLocSettingsPanel);
        advancedOptionsPanel.add(proxyAndJREPAndProtocolLegacySettingsPanel);

        advancedOptionsPanel.setOpaque(true);
        advancedOptionsPanel.setBackground(Utility.BACKGROUND_COLOR);

        // Add the versioning information
        JPanel versionInfoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // The version label is shown only when a version is known; the JRE architecture is
        // appended in parentheses when available.
        String versionString = LauncherVersionManager.getLauncherVersion();
        String jreArchitecture = Utility.getJreArchitectureVersion();

        if (versionString != null) {
            String versionLabelText = "Aerobahn Launcher Version: " + versionString;
            if (jreArchitecture != null) {
                versionLabelText += " (" + jreArchitecture + ")";
            }
            JLabel versionLabel = new JLabel(versionLabelText);
            versionInfoPanel.add(versionLabel);
        }

        // wrap the version info in a panel
        JPanel advancedOptionsAndVersionPanel = new JPanel();
        advancedOptionsAndVersionPanel.setLayout(new BoxLayout(advancedOptionsAndVersionPanel, BoxLayout.Y_AXIS));

        userSettingsAdvanceTabsContainerPane = new JTabbedPane();

        userSettingsAdvanceTabsContainerPane.setBackground(Utility.BACKGROUND_COLOR);
        userSettingsAdvanceTabsContainerPane.setOpaque(true);

        userSettingsPanel.setOpaque(true);
        advancedOptionsPanel.setOpaque(true);

        userSettingsAdvanceTabsContainerPane.addTab("User Settings", userSettingsPanel);
        userSettingsAdvanceTabsContainerPane.addTab("Advanced", advancedOptionsPanel);

        userSettingsAdvanceTabsContainerPane.setToolTipTextAt(0, "Change the Aerobahn display settings");
        userSettingsAdvanceTabsContainerPane.setToolTipTextAt(1, "Change the Aerobahn advanced settings");

        advancedOptionsAndVersionPanel.add(userSettingsAdvanceTabsContainerPane);
        advancedOptionsAndVersionPanel.add(versionInfoPanel);

        advancedOptionsPane = new CollapsiblePanel();
        advancedOptionsPane.setLayout(new BoxLayout(advancedOptionsPane, BoxLayout.Y_AXIS));
        advancedOptionsPane.setBackground(Utility.BACKGROUND_COLOR);
        // CollapsiblePanel.add registers each child for show and hide events and retitles the
        // border, which reads "Hide Options" once visible children are present. A Swing component
        // has one parent, so these two children move here from advancedOptionsAndVersionPanel.
        advancedOptionsPane.add(userSettingsAdvanceTabsContainerPane);
        advancedOptionsPane.add(versionInfoPanel);

        imagePanel.setBorder(new EmptyBorder(0, 10, 0, 10));

        loginPanel.setBorder(new EmptyBorder(0, 10, 0, 10));

        // Both toolbar icons are scaled to 20 by 20 pixels and drawn without a border.
        ImageIcon helpIcon = new ImageIcon(new ImageIcon(getClass().getResource("/launcherHelpIcon.png")).getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));

        helpButton = new JButton(helpIcon);
        helpButton.setBorder(BorderFactory.createEmptyBorder());
        helpButton.setBorderPainted(false);
        helpButton.setToolTipText("Help");
        // Opens helpFiles/index.htm, resolved against the working directory, in the desktop's
        // default browser. Failures are only logged.
        helpButton.addActionListener(e -> {
            try {
                log.info("About to launch help files");
                File file = new File("helpFiles/index.htm");
                Desktop.getDesktop().browse(file.toURI());
            } catch (Exception ex) {
                log.error("Unable to launch the help due to an exception: ", ex);
            }
        });

        ImageIcon imageIcon = new ImageIcon(new ImageIcon(getClass().getResource("/cog-icon.png")).getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
        gearButton = new JButton(imageIcon);
        gearButton.setBorder(BorderFactory.createEmptyBorder());
        gearButton.setBorderPainted(false);
        gearButton.setToolTipText("Update Site Settings");
        // The dialog is modal, so setVisible blocks here until the user closes it.
        gearButton.addActionListener(e -> {
            UpdateSiteDialog updateSiteDialog = new UpdateSiteDialog(settingsManager, this);
            updateSiteDialog.setModal(true); // the dialog is modal so that
            // clicking another button does nothing
            // until we click "Cancel" or "Ok"
            Utility.centerWindowOverComponent(this, updateSiteDialog);
            updateSiteDialog.setVisible(true);
        });

        JPanel topRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        topRightPanel.add(helpButton);
        topRightPanel.add(gearButton);
        imagePanel.add(topRightPanel, BorderLayout.EAST);
        // Stacks the banner, the login form and the collapsible options top to bottom; this call
        // also creates aerobahnContentPanel.
        addMultipleComponentsToTopOfContainerUsingOnlyBorderLayout(imagePanel, loginPanel, advancedOptionsPane);
        getContentPane().setBackground(Utility.BACKGROUND_COLOR);

        // Start focus on the password field
        EventQueue.invokeLater(() -> {
            passwordField.requestFocusInWindow();
            passwordField.grabFocus();
            passwordField.requestFocus();
        });
    }

    /**
     * Climbs from the working directory to its filesystem root, so a working directory under C:\
     * gives root "C:\" and paths like C:\Users\<user>\AppData\Local\Aerobahn
     * Launcher\java_vm\bin\java.exe. When the argument is true, a "~ DPIUNAWARE" compatibility
     * value is added for java.exe and javaw.exe under the current user's AppCompatFlags Layers
     * key; when false, both values are deleted. The reg commands are started but not waited for.
     */
    private void updateHighDPISettings(boolean deleteKey) {
        try {
            File file = new File(".").getAbsoluteFile();
            File root = file.getParentFile();

            while (root.getParentFile() != null) {
                root = root.getParentFile();
            }

            String registryKey = "\"HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers\"";
            String javaPath = "\"" + root.getPath() + "Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aerobahn Launcher\\java_vm\\bin\\java.exe\"";
            String javawPath = "\"" + root.getPath() + "Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aerobahn Launcher\\java_vm\\bin\\javaw.exe\"";

            if (!deleteKey) {
                Runtime.getRuntime().exec("reg DELETE " + registryKey + " /v " + javaPath + " /f");
                Runtime.getRuntime().exec("reg DELETE " + registryKey + " /v " + javawPath + " /f");
            } else {
                Runtime.getRuntime().exec("reg ADD " + registryKey + " /v " + javaPath + " /t REG_SZ /d " + "\"~ DPIUNAWARE\"");
                Runtime.getRuntime().exec("reg ADD " + registryKey + " /v " + javawPath + " /t REG_SZ /d " + "\"~ DPIUNAWARE\"");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves first so values typed but not yet committed through focus loss are kept. The button is
     * then disabled so a second click cannot start a parallel login while the worker runs.
     */
    private void attemptLogin() {
        settingsManager.savePreferences();
        loginButton.setEnabled(false);

        // Reset the proxy-intentionally-cleared state before a new login attempt
        HttpClientUtil.resetProxyIntentionallyCleared();

        attemptAerobahnSiteLogin();
    }

    /**
     * To be used only when logging into the Aerobahn Site
     */
    private void attemptAerobahnSiteLogin() {
        // The cover disables the frame and shows a wait cursor until done() hides it.
        showCoverPanel("Logging in...", false, true);

        LoginStatusUpdater loginStatusUpdater = new LoginStatusUpdater();

        // doInBackground runs off the event thread: it publishes a first status, waits five
        // seconds, registers itself with the status updater so the launcher's progress text
        // reaches this worker, and then runs the login. Any response starting with "SUCCESS"
        // counts as success; null or any other text counts as failure.
        LoginStatusListener<Boolean, String> worker = new LoginStatusListener<Boolean, String>(loginStatusUpdater) {

            @Override
            public Boolean doInBackground() {
                try {
                    publish("Preparing Launcher");
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loginStatusUpdater.addListener(this);

                String response = aerobahnLauncher.loginAndLaunchAerobahn(AerobahnLoginClient.this, generateLoginData(),
                        loginStatusUpdater);
                return response != null && response.startsWith("SUCCESS");
            }

            // Runs on the event thread. An ExecutionException is treated as a failed login. An
            // interrupt returns before the cover is hidden. On failure the frame is brought
            // forward and the password is selected so it can be typed again.
            @Override
            public void done() {
                Boolean success = false;
                try {
                    success = get();
                } catch (InterruptedException e) {
                    return;
                } catch (ExecutionException ignored) {
                    // ignored; treated as an unsuccessful login
                }
                hideCoverPanel();
                loginButton.setEnabled(true);
                if (!success) {
                    // we didn't log in successfully, bring the dialog box to the front
                    toFront();
                    repaint();
                    passwordField.selectAll();
                    passwordField.requestFocus();
                }
            }

            // Published status strings arrive here in batches on the event thread, and each one
            // replaces the cover's subtext in turn.
            @Override
            protected void process(List<String> chunks) {
                for (String str : chunks) {
                    updateCoverPanelSubtext(str);
                }
            }
        };
        worker.execute();
    }

    /**
     * Replaces any existing cover rather than stacking a second one, then disables the frame so
     * the form cannot be used beneath it.
     */
    public void showCoverPanel(String text, boolean showProgressBar, boolean showSubtext) {
        showWaitCursor();

        if (coverPanel != null) {
            coverPanel.dispose();
            coverPanel = null;
        }

        coverPanel = new CoverPanel(contentPane, text, showProgressBar, showSubtext);
        coverPanel.setVisible(true);

        setEnabled(false);
    }

    /**
     * Safe to call with no cover showing: the frame is still re-enabled and the cursor restored.
     */
    public void hideCoverPanel() {
        if (coverPanel != null) {
            coverPanel.setVisible(false);
            coverPanel.dispose();
            coverPanel = null;
        }

        setEnabled(true);
        showDefaultCursor();
    }

    private void showWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    private void showDefaultCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Opens the manage hosts dialog and refreshes the nickname list afterwards
     *
     * @param addNew whether the addNewButton or manageHostsButton button launched the dialog
     */
    private void openManageSitesDialog(boolean addNew) {
        // The list is rebuilt once setVisible returns.
        ManageHostsDialog manageHostsDialog = new ManageHostsDialog(this, settingsManager, addNew);
        Utility.centerWindowOverComponent(this, manageHostsDialog);
        manageHostsDialog.setVisible(true);

        // Now we need to update our model to reflect the possibly changed status of the
        // underlying hosts (as we may have removed the current host, or even deleted all hosts)
        // to get around the ActionListener on the box, we are going to remove the listener, add the
        // new items, then re-add the listener
        nicknameComboBox.removeActionListener(nicknameComboBoxActionListener);
        // Hosts lacking either a nickname or a hostname are deleted from the settings instead of
        // listed, so an entry left half-filled in the dialog does not survive. Duplicate nicknames
        // are listed once.
        nicknameComboBox.removeAllItems();
        for (AerobahnHostSettings host : settingsManager.getSavedHosts()) {
            if (host.getNickname() != null && !host.getNickname().isEmpty()) {
                if (host.getHostname() != null && !host.getHostname().isEmpty()) {
                    // we don't want to add the same host twice
                    if (defaultComboBoxModel.isHostMissing(host.getNickname())) {
                        nicknameComboBox.addItem(host.getNickname());
                    }
                } else {
                    settingsManager.removeHost(host.getNickname());
                }
            } else {
                settingsManager.removeHost(host.getNickname());
            }
        }

        // The listener is still detached, so these selections do not call hostChanged.
        // setCurrentHostSettings below loads the fields instead, and also clears and disables them
        // when no host remains. Without a current host the first one becomes current.
        if (settingsManager.getCurrentHost() != null) {
            nicknameComboBox.setSelectedItem(settingsManager.getCurrentHost().getNickname());
        } else if (nicknameComboBox.getModel().getSize() > 0) {
            nicknameComboBox.setSelectedIndex(0);
            hostChanged((String) nicknameComboBox.getSelectedItem());
        }
        // Attached again before the fields are reloaded, so user selections from now on call
        // hostChanged.
        nicknameComboBox.addActionListener(nicknameComboBoxActionListener);
        setCurrentHostSettings();
    }


    /**
     * repopulate all the fields when a host is changed
     *
     * @param nickname nickname of host whose going to be set as current
     */
    private void hostChanged(String nickname) {
        // A null or empty selection, as with an empty list, clears and disables the whole form.
        // Otherwise the form is enabled first and the host is loaded after, so the SysAdmin
        // disabling inside setCurrentHostSettings is what remains in effect.
        if (nickname == null || nickname.isEmpty()) {
            clearAndDisableAllFields();
        } else {
            enableAllFields();
            settingsManager.setCurrentHost(nickname);
            setCurrentHostSettings();
        }
    }

    /**
     * Populates all the login fields from the settings of the current host.
     */
    private void setCurrentHostSettings() {
        // using the flag to signal that the current host update is in progress.
        // as part of this method, many entities will fire and alter the host settings which we don't want.
        // example: date option box.
        updatingHostSettings = true;

        AerobahnHostSettings aerobahnHostSettings = settingsManager.getCurrentHost();

        // Without a current host the fields are cleared and disabled, and the method returns
        // before the protocol sync and the password reset at its end.
        if (aerobahnHostSettings == null) {
            clearAndDisableAllFields();
            return;
        } else {

            // Launcher generic

            // Set the hostname information
            if (aerobahnHostSettings.getHostname() != null && !aerobahnHostSettings.getHostname().isEmpty()) {
                // Trimmed before display; the clear-cache button follows whether a hostname is
                // present, as in the focus listener.
                hostnameTextField.setText(aerobahnHostSettings.getHostname().trim());
                cacheLocationChooserPanel.setClearCacheButtonEnabled(true);
            } else {
                hostnameTextField.setText("");
                cacheLocationChooserPanel.setClearCacheButtonEnabled(false);
            }

            usernameTextField.setText(aerobahnHostSettings.getUsername());

            if (aerobahnHostSettings.isHttps()) {
                httpsRadioButton.setSelected(true);
            } else {
                httpRadioButton.setSelected(true);
            }
            if (aerobahnHostSettings.isLegacyConnection()) {
                usesLegacyLoginCheckBox.setSelected(true);
            } else {
                usesLegacyLoginCheckBox.setSelected(false);
            }
            if (aerobahnHostSettings.getClientCertificateLocation() != null) {
                clientCertificateFileTextField.setText(aerobahnHostSettings.getClientCertificateLocation());
            } else {
                clientCertificateFileTextField.setText("");
            }

            if (aerobahnHostSettings.getClientCertificatePassword() != null) {
                // Reverses the Base64 encoding applied by the certificate password focus listener.
                clientCertificatePasswordField.setText(new String(Base64.getDecoder()
                        .decode(aerobahnHostSettings.getClientCertificatePassword())));
            } else {
                clientCertificatePasswordField.setText("");
            }

            if (aerobahnHostSettings.getProxyHost() != null) {
                proxyHostnameTextField.setText(aerobahnHostSettings.getProxyHost());
            } else {
                proxyHostnameTextField.setText("");
            }

            if (aerobahnHostSettings.getProxyPort() != null) {
                proxyPortSpinner.setValue(aerobahnHostSettings.getProxyPort());
            } else {
                proxyPortSpinner.setValue(Utility.DEFAULT_MIN_PROXY_PORT);
            }


            // Cachecleaner
            // Aerobahn Cache Location (used for clear cache)
            if (aerobahnHostSettings.getAerobahnCacheLocation() != null) {
                cacheLocationChooserPanel.setAerobahnCacheLocation(aerobahnHostSettings.getAerobahnCacheLocation());
            } else {
                cacheLocationChooserPanel.setAerobahnCacheLocation("");
            }

            // Launcher exclusive

            // additional params
            if (aerobahnHostSettings.getAdditionalParams() != null) {
                additionalParamsTextField.setText(aerobahnHostSettings.getAdditionalParams());
            } else {
                additionalParamsTextField.setText("");
            }

            // Maximum is set before minimum. Both listeners return early while the flag is set, so
            // no range error can appear during a load even if the stored pair is out of order.
            // Stored values are decimal strings such as "2048".
            if (aerobahnHostSettings.getMaxMem() != null) {
                maxMemSpinner.setValue(Integer.parseInt(aerobahnHostSettings.getMaxMem()));
            } else {
                maxMemSpinner.setValue(1024);
            }

            if (aerobahnHostSettings.getMinMem() != null) {
                minMemSpinner.setValue(Integer.parseInt(aerobahnHostSettings.getMinMem()));
            } else {
                minMemSpinner.setValue(Utility.DEFAULT_MIN_MEM);
            }

            if (aerobahnHostSettings.isHighResolutionDisplay()) {
                highDPIDisplayCheckBox.setSelected(true);
            } else {
                highDPIDisplayCheckBox.setSelected(false);
            }

            // User Settings
            if (aerobahnHostSettings.isDisplayTimesInTheAirportLTZ()) {
                displayTimeInAirportLTZCheckBox.setSelected(true);
            } else {
                displayTimeInAirportLTZCheckBox.setSelected(false);
            }

            if (aerobahnHostSettings.isAeroahnAlwaysOnTop()) {
                isAerobahnAlwaysOnTopCheckBox.setSelected(true);
            } else {
                isAerobahnAlwaysOnTopCheckBox.setSelected(false);
            }
            if (aerobahnHostSettings.isHighlightEditableFields()) {
                highlightEditableFieldsCheckBox.setSelected(true);
            } else {
                highlightEditableFieldsCheckBox.setSelected(false);
            }

            // getItemAt gives null for an index outside the list, so a stored index beyond the
            // options falls back to the first entry.
            String dateFormatItem = dateFormatOptions.getItemAt(aerobahnHostSettings.getDateFormatIndex());
            if (dateFormatItem != null) {
                dateFormatOptions.setSelectedItem(dateFormatItem);
            } else {
                dateFormatOptions.setSelectedIndex(0);
            }

            // Only the disabling is done here; when the box is cleared, the enabled state set
            // earlier by the caller stays.
            if (aerobahnHostSettings.isUseSysAdminSettings()) {
                useSysAdminSettingsCheckBox.setSelected(true);
                disableFieldsForSysAdminConfig();
            } else {
                useSysAdminSettingsCheckBox.setSelected(false);
            }
        }
        // Brings the certificate controls in line with the loaded protocol and writes that
        // protocol back to the host's https flag.
        updateControlsBasedOnWebProtocol();
        // The password is never stored per host, so every load clears it and the login button
        // stays off until one is typed.
        passwordField.setText("");

        if (passwordField.getPassword().length == 0) {
            loginButton.setEnabled(false);
        }

        // unsetting this flag so that any alterations change host settings.
        updatingHostSettings = false;
    }

    /**
     * The New Connection button is not touched here, so the user can still add a host when none
     * remain; everything else on the form is cleared and disabled.
     */
    private void clearAndDisableAllFields() {
        nicknameComboBox.setEnabled(false);

        hostnameTextField.setText("");
        hostnameTextField.setEnabled(false);

        usernameTextField.setText("");
        usernameTextField.setEnabled(false);

        passwordField.setText("");
        passwordField.setEnabled(false);

        httpRadioButton.setSelected(true);
        httpRadioButton.setEnabled(false);
        httpsRadioButton.setEnabled(false);

        usesLegacyLoginCheckBox.setSelected(false);
        usesLegacyLoginCheckBox.setEnabled(false);

        clientCertificateFileTextField.setText("");
        clientCertificateFileTextField.setEnabled(false);

        clientCertificatePasswordField.setText("");
        clientCertificatePasswordField.setEnabled(false);

        clientCertificateFileChooserButton.setEnabled(false);

        proxyHostnameTextField.setText("");
        proxyHostnameTextField.setEnabled(false);

        proxyPortSpinner.setEnabled(false);

        loginButton.setEnabled(false);

        highDPIDisplayCheckBox.setSelected(false);
        highDPIDisplayCheckBox.setEnabled(false);

        displayTimeInAirportLTZCheckBox.setSelected(false);
        displayTimeInAirportLTZCheckBox.setEnabled(false);

        isAerobahnAlwaysOnTopCheckBox.setSelected(false);
        isAerobahnAlwaysOnTopCheckBox.setEnabled(false);

        highlightEditableFieldsCheckBox.setSelected(false);
        highlightEditableFieldsCheckBox.setEnabled(false);

        dateFormatOptions.setEnabled(false);

        additionalParamsTextField.setText("");
        additionalParamsTextField.setEnabled(false);

        maxMemSpinner.setEnabled(false);
        minMemSpinner.setEnabled(false);

        cacheLocationChooserPanel.setComponentsEnabled(false);
        cacheLocationChooserPanel.setAerobahnCacheLocation("");

        useSysAdminSettingsCheckBox.setEnabled(false);
        manageHostsButton.setEnabled(false);
    }

    /**
     * Disables the per-host display, proxy, runtime and cache options. The host, user, password,
     * protocol, certificate controls and the SysAdmin box itself stay usable.
     */
    private void disableFieldsForSysAdminConfig() {
        usesLegacyLoginCheckBox.setEnabled(false);

        proxyHostnameTextField.setEnabled(false);

        proxyPortSpinner.setEnabled(false);

        highDPIDisplayCheckBox.setEnabled(false);

        displayTimeInAirportLTZCheckBox.setEnabled(false);

        isAerobahnAlwaysOnTopCheckBox.setEnabled(false);

        highlightEditableFieldsCheckBox.setEnabled(false);

        dateFormatOptions.setEnabled(false);

        additionalParamsTextField.setEnabled(false);

        maxMemSpinner.setEnabled(false);
        minMemSpinner.setEnabled(false);

        cacheLocationChooserPanel.setComponentsEnabled(false);
    }

    /**
     * Enables every control, except that the certificate controls follow the protocol: they are
     * enabled only while HTTPS is selected.
     */
    private void enableAllFields() {
        nicknameComboBox.setEnabled(true);
        hostnameTextField.setEnabled(true);

        usernameTextField.setEnabled(true);

        passwordField.setEnabled(true);

        httpRadioButton.setEnabled(true);
        httpsRadioButton.setEnabled(true);

        usesLegacyLoginCheckBox.setEnabled(true);

        if (httpsRadioButton.isSelected()) {
            clientCertificateFileTextField.setEnabled(true);
            clientCertificatePasswordField.setEnabled(true);
            clientCertificateFileChooserButton.setEnabled(true);
        } else {
            clientCertificateFileTextField.setEnabled(false);
            clientCertificatePasswordField.setEnabled(false);
            clientCertificateFileChooserButton.setEnabled(false);
        }

        proxyHostnameTextField.setEnabled(true);
        proxyPortSpinner.setEnabled(true);

        highDPIDisplayCheckBox.setEnabled(true);

        displayTimeInAirportLTZCheckBox.setEnabled(true);

        isAerobahnAlwaysOnTopCheckBox.setEnabled(true);

        highlightEditableFieldsCheckBox.setEnabled(true);

        dateFormatOptions.setEnabled(true);

        additionalParamsTextField.setEnabled(true);

        maxMemSpinner.setEnabled(true);
        minMemSpinner.setEnabled(true);

        cacheLocationChooserPanel.setComponentsEnabled(true);

        useSysAdminSettingsCheckBox.setEnabled(true);

        manageHostsButton.setEnabled(true);
    }

    private void cleanup(){
    }

    /**
     * Callable from any thread. Depending on the portal setting, the text goes to the SSO panel's
     * cover or to this frame's own cover.
     */
    public void updateCoverPanel(String subtext) {
        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
            if (settingsManager.isAerobahnLoginPortalEnabled()) {
                singleSignOnBrowserPanel.updateCoverPanelSubtext(subtext);
            } else {
                updateCoverPanelSubtext(subtext);
            }
        });
    }

    /**
     * The flag is set before the JavaFX task runs, because loadUrlForSettingsUpdate returns early
     * until it is set. Without the portal, this hides the "Loading Launcher..." cover shown by
     * showSetupCoverPanels.
     */
    public void setupCompleted() {
        setupCompleted = true;
        if (settingsManager.isAerobahnLoginPortalEnabled()) {
            Platform.runLater(() -> {
                singleSignOnBrowserPanel.loadJfxComponents();
                loadUrlForSettingsUpdate();
            });
        } else {
            hideCoverPanel();
        }
    }

    /**
     * Shows the startup indicator matching the chosen card: the SSO panel's initializing view, or
     * a subtext cover over the default form.
     */
    public void showSetupCoverPanels() {
        EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
            if (settingsManager.isAerobahnLoginPortalEnabled()) {
                singleSignOnBrowserPanel.showInitializing();
            } else {
                showCoverPanel("Loading Launcher...", false, true);
            }
        });
    }

    /**
     * Expects a cover to be showing; it is called while a login or setup cover is up.
     */
    private void updateCoverPanelSubtext(String subtext) {
        coverPanel.setSubtext(subtext);
        coverPanel.repaint();
    }

    /**
     * Takes a fraction and shows it as a percentage; for example 0.25 shows as 25.0.
     */
    public void updateCoverPanelProgress(Double ratio) {
        coverPanel.setPercent(ratio * 100);
        coverPanel.repaint();
    }

    public void performUpdate() {
        String currentVersionStr = "Current version: " + LauncherVersionManager.currentVersion;
        String availableVersionStr = "Available version: " + LauncherVersionManager.availableVersion;

        String jreVersion = Utility.getJreArchitectureVersion();

        if (jreVersion != null) {
            currentVersionStr += " (" + jreVersion + ")";
            availableVersionStr += " (" + jreVersion + ")";
        }
        String[] options = {"Yes", "No", "Stop asking for this version"};
        // The three buttons return indexes 0, 1 and 2, which equal YES_OPTION, NO_OPTION and
        // CANCEL_OPTION. "Stop asking" therefore takes the CANCEL_OPTION branch, while "No" and
        // closing the dialog do nothing.
        int retVal = JOptionPane.showOptionDialog(this,
                currentVersionStr + "\n" +
                        availableVersionStr + "\n" +
                        "\n" +
                        "Would you like to update?",
                "Update Launcher?",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);

        if (retVal == JOptionPane.YES_OPTION) {
            // Carries the download result from the background thread to done(), which runs on the
            // event thread.
            AtomicBoolean updated = new AtomicBoolean(false);
            SwingUtilities.invokeLater(() -> {
                showCoverPanel("Downloading updater...", true, false);

                SwingWorker<Void, Double> worker = new SwingWorker<Void, Double>() {
                    @Override
                    public Void doInBackground() {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Download progress ratios are published from the background thread and
                        // passed on to the cover's progress bar by process on the event thread.
                        updated.set(LauncherUpdateDownloader.updateLauncher(settingsManager.getUpdateSite(), ratio -> publish(ratio),
                                settingsManager, false));
                        return null;
                    }

                    @Override
                    protected void process(List<Double> chunks) {
                        for (Double chunk : chunks) {
                            updateCoverPanelProgress(chunk);
                        }
                    }

                    // A successful update hides the window and ends the JVM; a failed one leaves
                    // the launcher running and brings it forward.
                    @Override
                    public void done() {
                        hideCoverPanel();

                        if (!updated.get()) {
                            // we didn't update successfully, bring the dialog box to the front
                            toFront();
                            repaint();
                        } else {
                            setVisible(false);
                            System.exit(0);
                        }
                    }
                };
                worker.execute();
            });
        } else if (retVal == JOptionPane.CANCEL_OPTION) {
            // Records the available version under the last-checked key, so later checks can skip
            // that version.
            Preferences.userRoot().put(LauncherVersionManager.LAST_CHECKED_PREFERENCE_STRING, LauncherVersionManager.availableVersion);
        }
    }

    // A listener class for window closing events
    public static class LoginDialogClosingListener extends WindowAdapter {
        AerobahnLoginClient dialog;

        LoginDialogClosingListener(AerobahnLoginClient dialog) {
            this.dialog = dialog;
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Runs the frame's cleanup when a window-closing event reaches this listener.
            this.dialog.cleanup();
        }
    } // end LoginDialogClosingListener class

    /**
     * Builds the login from the current form fields rather than from the stored host. Username and
     * proxy host are trimmed, an empty proxy host becomes null, and the certificate path and
     * password are set only when both are present.
     */
    private LoginData generateLoginData() {
        LoginData loginData = new LoginData();
        loginData.setAerobahnUrl(getAerobahnUrl());
        loginData.setUserName(usernameTextField.getText().trim());
        loginData.setPassword(String.valueOf(passwordField.getPassword()));
        loginData.setForceLogin(false);
        loginData.setHttps(httpsRadioButton.isSelected());
        loginData.setProxyHostname(
                !getProxyHostname().isEmpty() ? getProxyHostname() : null
        );
        loginData.setProxyPort(
                !getProxyPort().isEmpty() ? getProxyPort() : null
        );
        loginData.setUseLegacyLogin(usesLegacyLoginCheckBox.isSelected());

        loginData.setUseClientCertificate(useClientCertificate());
        if (loginData.useClientCertificate()) {
            loginData.setClientCertificatePath(
                    getClientCertificatePath() != null && !getClientCertificatePath().isEmpty() ?
                            getClientCertificatePath() : null
            );

            loginData.setClientCertificatePassword(
                    getClientCertificatePassword() != null && !getClientCertificatePassword().isEmpty() ?
                            getClientCertificatePassword() : null
            );
        }

        // The combo box index is zero-based but the value sent is one higher: the first format,
        // index 0, is sent as 1. The host settings store the zero-based index.
        loginData.setDateFormatIndex(dateFormatOptions.getSelectedIndex() + 1);
        loginData.setAeroahnAlwaysOnTop(isAerobahnAlwaysOnTopCheckBox.isSelected());
        loginData.setHighlightEditableFields(highlightEditableFieldsCheckBox.isSelected());
        loginData.setUseSysAdminSettings(useSysAdminSettingsCheckBox.isSelected());
        loginData.setAerobahnCacheLocation(cacheLocationChooserPanel.getAerobahnCacheLocation());
        loginData.setMaxMem(maxMemSpinner.getValue().toString());
        loginData.setMinMem(minMemSpinner.getValue().toString());
        loginData.setAdditionalParams(additionalParamsTextField.getText());
        loginData.setDisplayTimesInTheAirportLTZ(displayTimeInAirportLTZCheckBox.isSelected());
        loginData.setHighResolutionDisplay(highDPIDisplayCheckBox.isSelected());

        return loginData;
    }

    /**
     * Adds an array of JComponents to the top of a JPanel using only BorderLayout
     *
     * @param componentsToAddToTopOfPanel component to insert into the container
     */
    private void addMultipleComponentsToTopOfContainerUsingOnlyBorderLayout(JComponent... componentsToAddToTopOfPanel) {
        // Each component goes NORTH in a panel whose CENTER holds the next panel, so the
        // components stack top to bottom at their preferred heights. With three components that
        // gives three nested panels plus an empty innermost one. The whole stack sits NORTH of
        // aerobahnContentPanel.
        aerobahnContentPanel = new JPanel();
        aerobahnContentPanel.setLayout(new BorderLayout());
        JPanel northPanelContainer = new JPanel(new BorderLayout(2, 4));
        northPanelContainer.setOpaque(false);
        JPanel previousPanel = new JPanel(new BorderLayout(2, 4));
        previousPanel.setOpaque(false);
        northPanelContainer.add(previousPanel, BorderLayout.NORTH);

        for (JComponent componentToAdd : componentsToAddToTopOfPanel) {
            previousPanel.add(componentToAdd, BorderLayout.NORTH);
            JPanel newPanel = new JPanel(new BorderLayout(2, 4));
            newPanel.setOpaque(false);
            previousPanel.add(newPanel, BorderLayout.CENTER);
            previousPanel = newPanel;
        }
        aerobahnContentPanel.add(northPanelContainer, BorderLayout.NORTH);
    }

    /**
     * Logs any uncaught exception with the thread's name.
     */
    public static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable thrown) {
            handleException(thread.getName(), thrown);
        }

        void handleException(String threadName, Throwable thrown) {
            log.error("Exception on " + threadName, thrown);
        }
    }

    // Card layout whose preferred size follows the currently visible card
    public static class LauncherCardPanelLayout extends CardLayout {
        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Component current = findCurrentComponent(parent);
            if (current != null) {
                Insets insets = parent.getInsets();
                Dimension pref = current.getPreferredSize();
                pref.width += insets.left + insets.right;
                pref.height += insets.top + insets.bottom;
                return pref;
            }
            return super.preferredLayoutSize(parent);
        }

        /**
         * Returns the first visible child, which is the shown card since CardLayout keeps one
         * visible. Returns null when none is visible, and the layout then falls back to
         * CardLayout's own sizing.
         */
        public Component findCurrentComponent(Container parent) {
            for (Component comp : parent.getComponents()) {
                if (comp.isVisible()) return comp;
            }
            return null;
        }
    }

    /**
     * This is a collapsible Jpanel. The defining characteristic of this panel is, that will toggle the
     * visibility of its components. Clicking this panel will set the visibility of its
     * components to false if they are currently visible. If the are currently invisible
     * click action will set them back to visible. The border title of this panel is bound
     * to the visibility of its content.
     */
    public static class CollapsiblePanel extends JPanel {

        /**
         * Kept so that updateBorderTitle can change the title text later.
         */
        private final TitledBorder border;


        /**
         * Updated only by toggleVisibility(boolean); a child hidden directly, for example with
         * setVisible(false), does not change it.
         */
        private boolean isCollapsed;

        /**
         * Default constructor
         */
        public CollapsiblePanel() {
            // Starts with an empty title; the first add retitles the border.
            this("");
        }

        /**
         * Constructor
         * 
         * @param panelTitle
         *            the title to be set as the border title of this panel
         */
        public CollapsiblePanel(String panelTitle) {
            this.border = BorderFactory.createTitledBorder(panelTitle);
            this.setBorder(border);
            this.setLayout(new BorderLayout());
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    toggleVisibility();
                }
            });
        }

        /**
         * Component listener, which will react to shown and hidden events and update the border
         * title according.
         */
        ComponentListener contentComponentListener = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateBorderTitle();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                updateBorderTitle();
            }
        };

        /**
         * Only this one-argument add attaches the visibility listener; the other add overloads of
         * JPanel do not.
         */
        @Override
        public Component add(Component comp) {
            comp.addComponentListener(contentComponentListener);
            Component r = super.add(comp);
            updateBorderTitle();
            return r;
        }

        /**
         * Toggle the visibility of the components that are part of this panel.
         * 
         * Note that removing and re-adding components to this panel might cause some problems
         * since the visibility is not taken into account, when a component is added.
         */
        protected void toggleVisibility() {
            // If any child is hidden, all children are shown; otherwise all are hidden. For
            // example, two visible children become hidden and the title changes to "Show Options".
            toggleVisibility(hasInvisibleComponent());
        }

        /**
         * Set the visibility of all child components
         * 
         * @param visible
         *            whether to set all components to visible or not
         */
        protected void toggleVisibility(boolean visible) {
            // could optimize this to update the title of this panel once only instead of in every listener event
            // changing the visibility of all child components
            for (Component c : getComponents()) {
                c.setVisible(visible);
            }

            updateBorderTitle();
            // Records the state the children were just given: passing true means expanded, false
            // means collapsed.
            isCollapsed = !visible;
        }

        /**
         * update the borders title according to the state (visibility) of the components
         * contained in this panel.
         */
        protected void updateBorderTitle() {
            // The title stays empty while the panel has no children.
            String borderTitle = "";
            if (getComponentCount() > 0) {
                borderTitle = hasInvisibleComponent() ? "Show Options" : "Hide Options";
            }
            this.border.setTitle(borderTitle);
            this.repaint();
        }

        /**
         * 
         * @return whether this panel has any components, which are currently set to invisible
         */
        protected final boolean hasInvisibleComponent() {
            for (Component c : getComponents()) {
                if (!c.isVisible()) {
                    return true;
                }
            }
            return false;
        }

        /**
         *
         * @return whether the advanced options panel is visible (false) or not (true)
         */
        protected boolean isCollapsed() {
            return isCollapsed;
        }
    }
}
