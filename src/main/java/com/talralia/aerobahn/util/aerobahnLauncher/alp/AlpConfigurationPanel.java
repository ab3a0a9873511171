/*
 * Builds a Swing panel for the login portal settings: a checkbox that turns the portal on, a
 * hostname field, and two radio buttons choosing between an identity provider name and an Aerobahn
 * username. The constructor reads every starting value from SettingsManager, wires the listeners,
 * then lays the components out. Nothing is written back to the settings, so a caller reads the
 * user's choices through the public getters. Enabled states are kept in step by
 * updateComponentsEnabled, which the checkbox, both radio buttons and the initial setup all call.
 */
package com.talralia.aerobahn.util.aerobahnLauncher.alp;

import com.saabsensis.lib.utilities.StringUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.SettingsManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlpConfigurationPanel extends JPanel {

    private Log log = LogFactory.getLog(AlpConfigurationPanel.class);

    private Window window;

    private SettingsManager settingsManager;

    // Single Sign On components

    private JCheckBox useLoginPortalCheckBox;
    private JTextField portalHostnameTextField;
    private JLabel usernameLabel;
    private JLabel idpLabel;
    private JLabel hostnameLabel;
    private JRadioButton useAerobahnCredentialsRadioButton;
    private JRadioButton useIdentityProviderRadioButton;
    private JTextField aerobahnUsernameTextField;
    private JTextField identityProviderTextField;

    /**
     * The SettingsManager must already be able to answer its getters, because initComponents reads
     * all starting values during construction.
     */
    public AlpConfigurationPanel(final Window window, final SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
        this.window = window;

        initComponents();
    }

    private void initComponents() {
        // Single sign on components
        useLoginPortalCheckBox = new JCheckBox("Use Aerobahn Login Portal");
        useLoginPortalCheckBox.setToolTipText("Log in using the Aerobahn Login Portal");
        if (settingsManager.isAerobahnLoginPortalEnabled()) {
            useLoginPortalCheckBox.setSelected(true);
        }
        // Passes the checkbox's new state, so unticking it disables the hostname field, both radio
        // buttons and both text fields in one call.
        useLoginPortalCheckBox.addActionListener(e -> updateComponentsEnabled(useLoginPortalCheckBox.isSelected()));

        hostnameLabel = new JLabel("Hostname:");
        portalHostnameTextField = new JTextField(15);
        final String alpHostname = settingsManager.getLoginPortalHostname();
        // A null or empty stored hostname leaves the field blank; any other value is shown exactly
        // as stored, untrimmed.
        if (alpHostname != null && !alpHostname.isEmpty()) {
            portalHostnameTextField.setText(alpHostname);
        }

        idpLabel = new JLabel("Identity Provider:");
        identityProviderTextField = new JTextField(10);
        final String idp = settingsManager.getSingleSignOnIdentityProvider();
        if (idp != null && !idp.isEmpty()) {
            identityProviderTextField.setText(idp);
        }

        usernameLabel = new JLabel("Username:");
        aerobahnUsernameTextField = new JTextField(10);
        final String aerobahnUser = settingsManager.getSingleSignOnAerobahnUsername();
        if (aerobahnUser != null && !aerobahnUser.isEmpty()) {
            aerobahnUsernameTextField.setText(aerobahnUser);
        }

        useIdentityProviderRadioButton = new JRadioButton("Log in with Single Sign On Provider");
        useIdentityProviderRadioButton.setToolTipText("Sign in using your SAML Identity Provider");
        useAerobahnCredentialsRadioButton = new JRadioButton("Log in with Aerobahn Credentials");
        useAerobahnCredentialsRadioButton.setToolTipText("Sign in using your Aerobahn account");
        // The group makes the two radio buttons mutually exclusive, and exactly one is selected
        // just below, so useIdentityProviderForLogin returns false only while the credentials
        // option is chosen.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add( useAerobahnCredentialsRadioButton );
        buttonGroup.add( useIdentityProviderRadioButton );
        if (settingsManager.useIdentityProviderForLogin()) {
            useIdentityProviderRadioButton.setSelected(true);
        } else {
            useAerobahnCredentialsRadioButton.setSelected(true);
        }

        // Passing true is sound because the radio buttons are disabled whenever the checkbox is
        // cleared, so a user can click one only while the portal option is on.
        final ActionListener radioBtnListener = e -> updateComponentsEnabled(true);
        useIdentityProviderRadioButton.addActionListener(radioBtnListener);
        useAerobahnCredentialsRadioButton.addActionListener(radioBtnListener);

        // Update all component states for the first time
        updateComponentsEnabled(settingsManager.isAerobahnLoginPortalEnabled());

        addComponentsToPanel();
    }

    private void addComponentsToPanel() {
        final JPanel contentPanel = new JPanel(new GridBagLayout());

        // One constraints object is reused for every add, so each setting (weightx, insets,
        // anchor) carries over to later components until overwritten, and gridy++ moves to the
        // next row; the rows run checkbox, hostname, identity provider radio, its label and field,
        // credentials radio, its label and field.
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(10, 20, 0, 15);
        contentPanel.add(useLoginPortalCheckBox, gbc);

        // Label and field share a FlowLayout subpanel so they occupy a single grid cell and stay
        // side by side in row 1.
        final JPanel hostnamePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        hostnamePanel.add(hostnameLabel);
        hostnamePanel.add(portalHostnameTextField);
        gbc.gridwidth = 2;
        gbc.gridy++;
        gbc.insets = new Insets(5, 25, 0, 15);
        gbc.weightx = 1;
        contentPanel.add(hostnamePanel, gbc);

        // Identity Provider panel
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 25, 0, 0);
        contentPanel.add(useIdentityProviderRadioButton, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        // The 75-pixel left inset indents the label under the radio button above it, which itself
        // sits at 25.
        gbc.insets = new Insets(0, 75, 0, 15);
        gbc.anchor = GridBagConstraints.LINE_END;
        contentPanel.add(idpLabel, gbc);
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(identityProviderTextField, gbc);

        // Aerobahn username panel
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(5, 25, 0, 0);
        contentPanel.add(useAerobahnCredentialsRadioButton, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 0, 5, 15);
        contentPanel.add(usernameLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 5, 0);
        contentPanel.add(aerobahnUsernameTextField, gbc);

        setLayout(new BorderLayout());
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * For example, with ssoEnabled true and the credentials radio selected, the username field is
     * enabled and the identity provider field disabled; with ssoEnabled false, both text fields
     * are disabled whatever radio is selected.
     */
    private void updateComponentsEnabled(final boolean ssoEnabled) {
        portalHostnameTextField.setEnabled(ssoEnabled);
        useAerobahnCredentialsRadioButton.setEnabled(ssoEnabled);
        useIdentityProviderRadioButton.setEnabled(ssoEnabled);
        if (ssoEnabled) {
            if (useAerobahnCredentialsRadioButton.isSelected()) {
                aerobahnUsernameTextField.setEnabled(true);
                identityProviderTextField.setEnabled(false);
            } else {
                aerobahnUsernameTextField.setEnabled(false);
                identityProviderTextField.setEnabled(true);
            }
        } else {
            aerobahnUsernameTextField.setEnabled(false);
            identityProviderTextField.setEnabled(false);
        }
    }

    public String getPortalHostname() {
        final String textValue = portalHostnameTextField.getText();
        // Surrounding whitespace is removed, so a field holding "  abc " returns "abc"; text that
        // StringUtility.nullOrEmpty reports as null or empty returns "".
        return StringUtility.nullOrEmpty(textValue) ? "" : textValue.trim();
    }

    public boolean isSingleSignOnEnabled() {
        return useLoginPortalCheckBox.isSelected();
    }

    /**
     * Reflects the radio selection even when the portal checkbox is cleared, so callers should
     * check isSingleSignOnEnabled first if that matters.
     */
    public boolean useIdentityProviderForLogin() {
        return useIdentityProviderRadioButton.isSelected();
    }

    public String getIdentityProvider() {
        final String identityProvider = identityProviderTextField.getText();
        return (StringUtility.nullOrEmpty(identityProvider) ? "" : identityProvider.trim());
    }

    public String getAerobahnUsername() {
        final String aerobahnUsername = aerobahnUsernameTextField.getText();
        return (StringUtility.nullOrEmpty(aerobahnUsername) ? "" : aerobahnUsername.trim());
    }

    /**
     * Shows the panel alone in a frame built from a fresh SettingsManager, for previewing the
     * layout outside the launcher.
     */
    public static void main(final String[] args) {
        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setPreferredSize(new Dimension(500, 500));
        frame.setLocationRelativeTo(null);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(new AlpConfigurationPanel(frame, new SettingsManager()), BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }
}
