/*
 * Shows a modal Swing dialog that lists saved host profiles on the left and, on the right, edits
 * the selected profile's connection, display and Java runtime settings. Selecting a nickname calls
 * setSettingsForHost, which copies that profile into the fields and makes it the object every
 * field listener writes into. Nearly every field listener then persists at once through the
 * SettingsManager, so there is no separate apply step. setSettings rebuilds the sorted nickname
 * list and picks a selection, and the add, remove and rename paths each call it and then reselect.
 * A static flag stops the memory spinners' listeners from reacting while fields are being filled,
 * and the high-resolution option also edits Windows registry compatibility entries for the
 * launcher's bundled Java executables.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Each instance builds its own widgets but shares the static updatingHostSettings flag with every
 * other instance of the dialog.
 */
public class ManageHostsDialog extends JDialog {

	/**
	 * Base nickname for hosts made by addNewConnection; when it is taken, a space and the lowest
	 * free number counting up from 1 are appended.
	 */
	public static final String NEW_CONNECTION_NAME = "New Connection";

	/**
	 * Ensures that listeners do not attempt to store values in the settings
	 * when we are populating the fields
	 */
	private static boolean updatingHostSettings = false;

	/**
	 * Holds the split pane in the dialog's center; the OK and Cancel row is added straight to the
	 * content pane at the south, outside this panel.
	 */
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Source and sink of all host profiles: edits write into a profile object obtained from it,
	 * and then savePreferences is called on it.
	 */
	private SettingsManager settingsManager;
	
	/**
	 * The profile the fields currently show and the one every field listener writes into. It
	 * starts null; list selections (through setSettingsForHost), addNewConnection and the nickname
	 * rename path replace it.
	 */
	private AerobahnHostSettings currentSettings;
	/**
	 * Backs nicknameList with the saved nicknames in the order setSettings produces;
	 * addNewConnection checks it for name clashes.
	 */
	private NicknameListModel nicknameListModel;
	private JTextField nicknameTextField;
	private JTextField hostnameTextField;
	private JTextField usernameTextField;
	private JRadioButton httpRadioButton;
	private JRadioButton httpsRadioButton;
	private JCheckBox usesLegacyLoginCheckBox;
	private JTextField clientCertificateFileTextField;
	private JPasswordField clientCertificatePasswordField;
	private JTextField proxyHostnameTextField;
	private JList<String> nicknameList;
	private JButton clientCertificateFileChooserButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton addButton;
	private JButton removeButton;
	private JTextField additionalParamsTxtField;
	private JSpinner maxMemSpinner;
	private JSpinner minMemSpinner;
	private JSpinner proxyPortSpinner;
	private CacheLocationChooserPanel cacheLocationChooserPanel;
	private JCheckBox displayTimeInAirportLTZCheckBox;
	private JCheckBox isAerobahnAlwaysOnTopCheckBox;
	private JCheckBox highlightEditableFieldsCheckBox;
	private JCheckBox highDPIDisplayCheckBox;
	private JComboBox<String> dateFormatOptions;
	private JCheckBox useSysAdminSettingsCheckBox;

	/**
	 * Group the User Settings tab controls and the Advanced tab controls so each tab's controls
	 * reach the focus traversal policy as one entry after the three basic text fields.
	 */
	private FocusableComponentContainer userSettingsComponents;
	private FocusableComponentContainer advancedSettingsComponents;

	/**
	 * Kept as a field because the constructor hands it to the focus traversal policy together with
	 * the component groups.
	 */
	private JTabbedPane userSettingsAdvanceTabsPane;

	/**
	 * Opens the dialog on the existing hosts without creating a new one.
	 */
	public ManageHostsDialog(Window parent, SettingsManager settingsManager) {
		this(parent, settingsManager, false);
	}

	/**
	 * When createNew is true, a fresh profile is added and selected after the fields are filled,
	 * so the dialog opens on it.
	 */
	public ManageHostsDialog(Window parent, SettingsManager settingsManager, boolean createNew) {
		super(parent, "Manage Hosts", ModalityType.APPLICATION_MODAL);
		
		this.settingsManager = settingsManager;
		
		// Must come first: it creates every widget the lines below put in the focus lists, which
		// would otherwise hold nulls.
		initializeComponents();

		// Focus order is nickname, hostname, username, then the User Settings group, then the
		// Advanced group.
		List<Component> focusableComponents = new ArrayList<>();
		focusableComponents.add(nicknameTextField);
		focusableComponents.add(hostnameTextField);
		focusableComponents.add(usernameTextField);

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

		setFocusTraversalPolicy(new AerobahnLoginClientFocusTraversalPolicy(focusableComponents, null, userSettingsAdvanceTabsPane));
		// Runs after the widgets and focus policy exist; it fills the nickname list, and the
		// resulting selection loads a host into the fields.
		setSettings();
		if (createNew) {
			addNewConnection();
			// The nickname field now holds the new profile's name, so this picks the entry that is
			// already selected: no selection event fires and the entry is only scrolled into view.
			nicknameList.setSelectedValue(nicknameTextField.getText(), true);
		}
		setSize(new Dimension(590, 700));
		setResizable(true);
		pack();
	}

	/**
	 * Standalone entry point that opens the dialog over a JFrame that is never made visible, using
	 * a fresh SettingsManager; any exception while building or showing it is only printed.
	 */
	public static void main(String[] args) {
		ManageHostsDialog dialog;
		try {
			SettingsManager settingsManager = new SettingsManager();
			dialog = new ManageHostsDialog(new JFrame(), settingsManager);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the nickname list from the saved hosts and chooses which entry to select; the
	 * selection itself loads the fields through the list listener. Controls are re-enabled before
	 * selecting so setSettingsForHost can then disable the SysAdmin-governed ones. With no hosts,
	 * every field is cleared and disabled instead.
	 */
	private void setSettings() {
		// Clearing the model drops the selection, which fires the list listener with no selected
		// value.
		nicknameListModel.clear();
		
		enableAllFields();

		// The TreeSet orders hosts by their natural ordering, so AerobahnHostSettings must be
		// comparable; two hosts that compare as equal are listed only once.
		Collection<AerobahnHostSettings> settings = new TreeSet<AerobahnHostSettings>(settingsManager.getSavedHosts());

		for (AerobahnHostSettings entry : settings) {
			nicknameListModel.add(entry.getNickname());
		}

		if (this.settingsManager.getCurrentHost() != null) {
			// The manager's current host is looked up again by its nickname, so the object edited
			// is the one stored under that name.
			currentSettings = settingsManager.getHostForNickName(settingsManager.getCurrentHost().getNickname());
			
			if (nicknameList.getModel().getSize() > 0) {
				// Index 0 is selected first so that something is selected even if the current
				// host's nickname is not in the list. In that case setSelectedValue leaves the
				// index-0 selection in place. Each selection change fires the list listener, which
				// loads that host into the fields and makes it currentSettings, so the current host
				// is kept before index 0 is selected.
				AerobahnHostSettings currentHost = currentSettings;
				nicknameList.setSelectedIndex(0);
				if (currentHost != null) {
					nicknameList.setSelectedValue(currentHost.getNickname(), true);
				}			
			} else {
				clearAndDisableAllFields();
			}
		} else if (nicknameList.getModel().getSize() > 0) {
			// With no current host, the first entry in the sorted list is loaded; the
			// setSelectedValue that follows names that same entry, so it only scrolls it into
			// view.
			currentSettings = settingsManager.getHostForNickName(nicknameList.getModel().getElementAt(0));
			nicknameList.setSelectedIndex(0);
			if (currentSettings != null) {
				nicknameList.setSelectedValue(currentSettings.getNickname(), true);
			}
		} else {
			clearAndDisableAllFields();
		}

	}

	/**
	 * Used when there are no hosts to show: text fields are blanked, check boxes cleared, the
	 * protocol reset to HTTP, and every control disabled so nothing can be edited. Spinner values
	 * and the date format choice keep whatever they last showed.
	 */
	private void clearAndDisableAllFields() {
		nicknameTextField.setText("");
		nicknameTextField.setEnabled(false);
		hostnameTextField.setText("");
		hostnameTextField.setEnabled(false);
		usernameTextField.setText("");
		usernameTextField.setEnabled(false);
		// setSelected on radio buttons and check boxes fires no ActionEvent, so these resets never
		// reach the profile listeners.
		httpRadioButton.setSelected(true);
		httpRadioButton.setEnabled(false);
		httpsRadioButton.setEnabled(false);
		usesLegacyLoginCheckBox.setSelected(false);
		usesLegacyLoginCheckBox.setEnabled(false);
		clientCertificateFileTextField.setText("");
		clientCertificateFileTextField.setEnabled(false);
		clientCertificateFileChooserButton.setEnabled(false);
		clientCertificatePasswordField.setText("");
		clientCertificatePasswordField.setEnabled(false);
		proxyHostnameTextField.setText("");
		proxyHostnameTextField.setEnabled(false);
		proxyPortSpinner.setEnabled(false);
		additionalParamsTxtField.setText("");
		additionalParamsTxtField.setEnabled(false);
		maxMemSpinner.setEnabled(false);
		minMemSpinner.setEnabled(false);
		cacheLocationChooserPanel.setComponentsEnabled(false);
		displayTimeInAirportLTZCheckBox.setSelected(false);
		displayTimeInAirportLTZCheckBox.setEnabled(false);
		isAerobahnAlwaysOnTopCheckBox.setSelected(false);
		isAerobahnAlwaysOnTopCheckBox.setEnabled(false);
		highlightEditableFieldsCheckBox.setSelected(false);
		highlightEditableFieldsCheckBox.setEnabled(false);
		highDPIDisplayCheckBox.setSelected(false);
		highDPIDisplayCheckBox.setEnabled(false);
		dateFormatOptions.setEnabled(false);
		useSysAdminSettingsCheckBox.setSelected(false);
		useSysAdminSettingsCheckBox.setEnabled(false);
	}

	/**
	 * Disables only the controls governed by the SysAdmin setting. Nickname, hostname, username,
	 * the protocol buttons and the client certificate controls keep their state. The SysAdmin
	 * check box itself also stays enabled, so it can still be cleared.
	 */
	private void disableFieldsForSysAdminConfig() {
		usesLegacyLoginCheckBox.setEnabled(false);
		proxyHostnameTextField.setEnabled(false);
		proxyPortSpinner.setEnabled(false);
		additionalParamsTxtField.setEnabled(false);
		maxMemSpinner.setEnabled(false);
		minMemSpinner.setEnabled(false);
		cacheLocationChooserPanel.setComponentsEnabled(false);
		displayTimeInAirportLTZCheckBox.setEnabled(false);
		isAerobahnAlwaysOnTopCheckBox.setEnabled(false);
		highlightEditableFieldsCheckBox.setEnabled(false);
		highDPIDisplayCheckBox.setEnabled(false);
		dateFormatOptions.setEnabled(false);
	}

	/**
	 * Turns every control on, except that the three client certificate controls follow the
	 * protocol and are enabled only while HTTPS is selected. Called before a host is loaded and
	 * when SysAdmin settings are switched off.
	 */
	private void enableAllFields() {
		nicknameTextField.setEnabled(true);
		hostnameTextField.setEnabled(true);
		usernameTextField.setEnabled(true);
		httpRadioButton.setEnabled(true);
		httpsRadioButton.setEnabled(true);
		usesLegacyLoginCheckBox.setEnabled(true);
		if (httpsRadioButton.isSelected()) {
			clientCertificateFileTextField.setEnabled(true);
			clientCertificateFileChooserButton.setEnabled(true);
			clientCertificatePasswordField.setEnabled(true);
		} else {
			clientCertificateFileTextField.setEnabled(false);
			clientCertificateFileChooserButton.setEnabled(false);
			clientCertificatePasswordField.setEnabled(false);
		}

		proxyHostnameTextField.setEnabled(true);
		proxyPortSpinner.setEnabled(true);
		additionalParamsTxtField.setEnabled(true);
		maxMemSpinner.setEnabled(true);
		minMemSpinner.setEnabled(true);
		cacheLocationChooserPanel.setComponentsEnabled(true);
		
		displayTimeInAirportLTZCheckBox.setEnabled(true);
		isAerobahnAlwaysOnTopCheckBox.setEnabled(true);
		highlightEditableFieldsCheckBox.setEnabled(true);
		highDPIDisplayCheckBox.setEnabled(true);
		dateFormatOptions.setEnabled(true);
		useSysAdminSettingsCheckBox.setEnabled(true);
	}

	/**
	 * Initialize the contents of the dialog.
	 */
	private void initializeComponents() {
		// Builds the whole widget tree and attaches every listener; all widget fields stay null
		// until this returns. The split pane holds the host list with Add and Remove on the left;
		// on the right, the basic fields sit in row 0 above a tabbed pane in row 2 holding User
		// Settings and Advanced.
		setBounds(100, 100, 650, 800);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		contentPanel.add(splitPane, BorderLayout.CENTER);

		JPanel hostListPanel = new JPanel();
		splitPane.setLeftComponent(hostListPanel);
		hostListPanel.setLayout(new BorderLayout(0, 0));

		nicknameListModel = new NicknameListModel();
		nicknameList = new JList<String>(nicknameListModel);
		// Fires on every selection change, including those made by code in setSettings,
		// addNewConnection and the rename path, and each time loads the selected host into the
		// fields and makes it currentSettings.
		nicknameList.addListSelectionListener(x -> {
			setSettingsForHost(nicknameList.getSelectedValue());
		});

		nicknameList.setBorder(new TitledBorder(null, "Hosts", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		hostListPanel.add(nicknameList, BorderLayout.CENTER);

		JPanel hostButtonsPanel = new JPanel();
		hostListPanel.add(hostButtonsPanel, BorderLayout.SOUTH);

		addButton = new JButton("Add");
		// The new profile gets the next free default nickname, is saved into the manager,
		// selected, and its nickname text is selected ready to be typed over.
		addButton.addActionListener(x -> {
			addNewConnection();
		});
		hostButtonsPanel.add(addButton);

		removeButton = new JButton("Remove");
		removeButton.addActionListener(x -> {
			// Calls loadPreferences on the manager before removing the selected nickname and
			// saving, then rebuilds the list; setSettings selects the current host if it still
			// exists, otherwise the first entry.
			settingsManager.loadPreferences();
			settingsManager.removeHost(nicknameList.getSelectedValue());
			settingsManager.savePreferences();
			setSettings();

			// Loads the fields for whatever entry setSettings left selected; when the list is
			// empty, setSettings has already cleared and disabled them.
			if (nicknameListModel.getSize() > 0) {
                if (nicknameList.getSelectedValue() != null) {
                    setSettingsForHost(nicknameList.getSelectedValue());
                }
			}
		});
	
		hostButtonsPanel.add(removeButton);
		
		// Advanced tab grid: row 0 SysAdmin, row 1 protocol in column 0 and legacy login in column
		// 1, row 4 client certificate, row 5 proxy, row 6 Java runtime parameters, row 7 cache
		// location. GridBagLayout gives the unused rows 2 and 3 no height.
		JPanel advancedOptionsPanel = new JPanel(new GridBagLayout());


		GridBagConstraints sagbc = new GridBagConstraints();
		sagbc.gridx = 0;
		sagbc.gridy = 0;

		JPanel systemAdminSettingsPanel = new JPanel();
		systemAdminSettingsPanel.setBorder(new TitledBorder("SysAdmin Settings"));
		useSysAdminSettingsCheckBox = new JCheckBox("Use SysAdmin Settings");
		useSysAdminSettingsCheckBox.setToolTipText("Use current System Admin settings");
		// Checking the box stores the flag and disables the governed controls. Clearing it
		// re-enables all controls, with the client certificate controls again following the
		// protocol. Either way, the change is saved at once.
		useSysAdminSettingsCheckBox.addActionListener(x -> {
			if (useSysAdminSettingsCheckBox.isSelected()) {
				getCurrentSettings().setUseSysAdminSettings(true);
				disableFieldsForSysAdminConfig();
			} else {
				getCurrentSettings().setUseSysAdminSettings(false);
				enableAllFields();
			}
			settingsManager.savePreferences();
		});

		systemAdminSettingsPanel.add(useSysAdminSettingsCheckBox);
		advancedOptionsPanel.add(systemAdminSettingsPanel, sagbc);

		JPanel hostSettingsPanel = new JPanel();
		splitPane.setRightComponent(hostSettingsPanel);

		GridBagLayout gbl_hostSettingsPanel = new GridBagLayout();
		gbl_hostSettingsPanel.columnWeights = new double[] { 1.0, 0.0 };
		gbl_hostSettingsPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
		hostSettingsPanel.setLayout(gbl_hostSettingsPanel);
		
		ButtonGroup webProtocolButtonGroup = new ButtonGroup();
		
		httpRadioButton = new JRadioButton("HTTP");
		// The button group keeps exactly one protocol selected, so a click on HTTP always stores
		// https as false and disables the client certificate controls.
		httpRadioButton.addActionListener(x -> {
			getCurrentSettings().setHttps(!httpRadioButton.isSelected());
			updateControlsBasedOnWebProtocol();
			settingsManager.savePreferences();
		});
		httpRadioButton.setHorizontalAlignment(SwingConstants.CENTER);	
		
		httpsRadioButton = new JRadioButton("HTTPS");
		// A click on HTTPS stores https as true and enables the client certificate controls before
		// saving.
		httpsRadioButton.addActionListener(x -> {
			getCurrentSettings().setHttps(httpsRadioButton.isSelected());
			updateControlsBasedOnWebProtocol();
			settingsManager.savePreferences();
		});
		httpsRadioButton.setHorizontalAlignment(SwingConstants.CENTER);
		webProtocolButtonGroup.add(httpRadioButton);
		webProtocolButtonGroup.add(httpsRadioButton);
		
		JPanel webProtocolPanel = new JPanel();
		webProtocolPanel.setBorder(new TitledBorder(null, "Protocol", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_webProtocolPanel = new GridBagConstraints();
		gbc_webProtocolPanel.anchor = GridBagConstraints.WEST;
		gbc_webProtocolPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_webProtocolPanel.insets = new Insets(0, 0, 5, 0);
		gbc_webProtocolPanel.gridx = 0;
		gbc_webProtocolPanel.gridy = 1;
		
		advancedOptionsPanel.add(webProtocolPanel, gbc_webProtocolPanel);
		webProtocolPanel.setOpaque(false);
		webProtocolPanel.setLayout(new BoxLayout(webProtocolPanel, BoxLayout.X_AXIS));
		webProtocolPanel.setAlignmentY(1.0F);
		
		webProtocolPanel.add(httpRadioButton);
		webProtocolPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		webProtocolPanel.add(httpsRadioButton);

		// Row 0 holds the Location label, the path field and the Select File button; row 1 holds
		// the Password label and the password field.
		JPanel clientCertificatePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc_clientCertificatePanel = new GridBagConstraints();
		gbc_clientCertificatePanel.gridwidth = 2;
		gbc_clientCertificatePanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_clientCertificatePanel.anchor = GridBagConstraints.WEST;
		gbc_clientCertificatePanel.insets = new Insets(0, 0, 5, 0);
		gbc_clientCertificatePanel.gridx = 0;
		gbc_clientCertificatePanel.gridy = 4;
		advancedOptionsPanel.add(clientCertificatePanel, gbc_clientCertificatePanel);
		clientCertificatePanel.setBorder(new TitledBorder("Client Certificate"));
		clientCertificatePanel.setOpaque(false);
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 5, 5);
		
		clientCertificatePanel.add(new JLabel("Location:"), c);
		
		GridBagConstraints gbc_clientCertificateFileTextField = new GridBagConstraints(1, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty, c.anchor, c.fill,c.insets,c.ipadx,c.ipady);
		
		clientCertificateFileTextField = new JTextField(20);
		// The typed path is stored when the field loses focus, even when it is empty, in which
		// case it is stored as an empty string; the chooser stores null for that same case.
		clientCertificateFileTextField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				getCurrentSettings().setClientCertificateLocation(clientCertificateFileTextField.getText());
				settingsManager.savePreferences();
			}
		});
		gbc_clientCertificateFileTextField.weightx = 1;
		gbc_clientCertificateFileTextField.fill = GridBagConstraints.HORIZONTAL;
		clientCertificatePanel.add(clientCertificateFileTextField, gbc_clientCertificateFileTextField);
		
		// The chooser button's constraints are copied from the path field's and moved to column 2;
		// its stretch, fill and insets are reset below so it keeps its natural size.
		c = new GridBagConstraints(2, gbc_clientCertificateFileTextField.gridy, gbc_clientCertificateFileTextField.gridwidth, gbc_clientCertificateFileTextField.gridheight, gbc_clientCertificateFileTextField.weightx, gbc_clientCertificateFileTextField.weighty, gbc_clientCertificateFileTextField.anchor, gbc_clientCertificateFileTextField.fill, gbc_clientCertificateFileTextField.insets, gbc_clientCertificateFileTextField.ipadx, gbc_clientCertificateFileTextField.ipady);
		
		clientCertificateFileChooserButton = new JButton("Select File");
		// Opens at the trimmed text of the path field. Only an approved choice changes anything:
		// the absolute path goes into the field and into the profile (null if empty) and is saved.
		// Cancelling leaves both the field and the profile untouched.
		clientCertificateFileChooserButton.addActionListener(x -> {
			JFileChooser clientCertificateFileChooser = new JFileChooser(getClientCertificatePath());
			int returnValue = clientCertificateFileChooser.showOpenDialog(ManageHostsDialog.this);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				if (clientCertificateFileChooser.getSelectedFile() == null) {
					clientCertificateFileTextField.setText("");
				} else {
					clientCertificateFileTextField.setText(clientCertificateFileChooser.getSelectedFile().getAbsolutePath());
				}
				
				String text = clientCertificateFileTextField.getText();
				if (text != null && !text.isEmpty()) {
					getCurrentSettings().setClientCertificateLocation(text);	
				} else {
					getCurrentSettings().setClientCertificateLocation(null);
				}
			
				settingsManager.savePreferences();
			}
		});

		c.insets = new Insets(0, 0, 0, 0);		
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		clientCertificatePanel.add(clientCertificateFileChooserButton,c);
		
		
		// A copy placed on row 1, then moved to column 0 with label insets, lays out the Password
		// label under Location.
		c = new GridBagConstraints(c.gridx,1,c.gridwidth, c.gridheight, c.weightx, c.weighty, c.anchor, c.fill, c.insets, c.ipadx, c.ipady);
		c.gridx = 0;
		c.insets = new Insets(5, 0, 5, 5);
		clientCertificatePanel.add(new JLabel("Password:"), c);
		
		clientCertificatePasswordField = new JPasswordField(10);
		clientCertificatePasswordField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {								
				getCurrentSettings().setClientCertificatePassword(Base64.getEncoder().encodeToString(new String(clientCertificatePasswordField.getPassword()).getBytes()));
			}
		});
		
		
		GridBagConstraints gbc_clientCertificatePasswordField = new GridBagConstraints(1, c.gridy, c.gridwidth, c.gridheight, c.weightx, c.weighty, c.anchor, c.fill, c.insets, c.ipadx, c.ipady);
		gbc_clientCertificatePasswordField.weightx = 1;
		gbc_clientCertificatePasswordField.fill = GridBagConstraints.HORIZONTAL;
		clientCertificatePanel.add(clientCertificatePasswordField, gbc_clientCertificatePasswordField);
		
		// Proxy panel rows: the host label and field on row 0, the port label and spinner on row
		// 1, with the inputs stretching in column 1.
		GridBagLayout gbl_proxySettingsPanel = new GridBagLayout();
		gbl_proxySettingsPanel.columnWidths = new int[] {0};
		JPanel proxySettingsPanel = new JPanel(gbl_proxySettingsPanel);
		GridBagConstraints gbc_proxySettingsPanel = new GridBagConstraints();
		gbc_proxySettingsPanel.gridwidth = 2;
		gbc_proxySettingsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_proxySettingsPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_proxySettingsPanel.insets = new Insets(0, 0, 5, 0);
		gbc_proxySettingsPanel.gridx = 0;
		gbc_proxySettingsPanel.gridy = 5;
		advancedOptionsPanel.add(proxySettingsPanel, gbc_proxySettingsPanel);
		proxySettingsPanel.setBorder(new TitledBorder("Proxy Settings"));
		proxySettingsPanel.setOpaque(false);
		
		GridBagConstraints p = new GridBagConstraints();
		p.anchor = GridBagConstraints.WEST;
		p.gridx = 0;
		p.gridy = 0;
		p.weightx = 0;
		p.fill = GridBagConstraints.NONE;
		p.insets = new Insets(5,0,5,5);
		proxySettingsPanel.add(new JLabel("Proxy Host:"),p);
		
		
		GridBagConstraints gbc_proxyHostnameTextField = new GridBagConstraints(1, p.gridy, p.gridwidth, p.gridheight, p.weightx, p.weighty, GridBagConstraints.CENTER, p.fill, p.insets, p.ipadx, p.ipady);
		proxyHostnameTextField = new JTextField(15);
		// The proxy host is stored exactly as typed, an empty string included, whenever the field
		// loses focus.
		proxyHostnameTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				getCurrentSettings().setProxyHost(proxyHostnameTextField.getText());
				settingsManager.savePreferences();
			}
		});
		gbc_proxyHostnameTextField.weightx = 1;
		gbc_proxyHostnameTextField.fill = GridBagConstraints.HORIZONTAL;
		proxySettingsPanel.add(proxyHostnameTextField, gbc_proxyHostnameTextField);
	
		p = new GridBagConstraints(gbc_proxyHostnameTextField.gridx,1,gbc_proxyHostnameTextField.gridwidth, gbc_proxyHostnameTextField.gridheight, 0, gbc_proxyHostnameTextField.weighty, GridBagConstraints.WEST, GridBagConstraints.NONE, gbc_proxyHostnameTextField.insets, gbc_proxyHostnameTextField.ipadx, gbc_proxyHostnameTextField.ipady);
		p.gridx = 0;
		proxySettingsPanel.add(new JLabel("Proxy Port:"), p);
		
		GridBagConstraints gbc_proxyPortSpinnerPanel = new GridBagConstraints(1, p.gridy, p.gridwidth, p.gridheight, p.weightx, p.weighty, GridBagConstraints.CENTER, p.fill, p.insets, p.ipadx, p.ipady);
	
		// The port can neither go below DEFAULT_MIN_PROXY_PORT, where it starts, nor above
		// DEFAULT_MAX_PROXY_PORT. The "#" pattern shows the number without grouping, so 8080
		// displays as 8080 rather than 8,080.
		SpinnerNumberModel proxyPortModel = new SpinnerNumberModel(Utility.DEFAULT_MIN_PROXY_PORT, Utility.DEFAULT_MIN_PROXY_PORT, Utility.DEFAULT_MAX_PROXY_PORT, 1);
		proxyPortSpinner = new JSpinner(proxyPortModel);
		proxyPortSpinner.setEditor(new JSpinner.NumberEditor(proxyPortSpinner, "#"));
		proxyPortSpinner.setPreferredSize(new Dimension(70,25));
		// Change listeners also fire on setValue calls made by code, so when setSettingsForHost
		// loads a different port, that port is written back into the newly loaded host and saved;
		// currentSettings already points at that host by then.
		proxyPortSpinner.addChangeListener(x -> {
			getCurrentSettings().setProxyPort((Integer) (proxyPortSpinner.getValue()));
			settingsManager.savePreferences();

		});
		gbc_proxyPortSpinnerPanel.weightx = 1;
		gbc_proxyPortSpinnerPanel.fill = GridBagConstraints.HORIZONTAL;
		// The spinner sits at the line start of a stretching panel, so the cell widens while the
		// spinner keeps its preferred 70 by 25 size.
		JPanel proxyPortSpinnerPanel = new JPanel(new BorderLayout());
		proxyPortSpinnerPanel.setBackground(Utility.BACKGROUND_COLOR);
		proxyPortSpinnerPanel.add(proxyPortSpinner, BorderLayout.LINE_START);
		proxySettingsPanel.add(proxyPortSpinnerPanel, gbc_proxyPortSpinnerPanel);


		// Inner grid with labels spanning columns 0 and 1 and inputs in column 2: Additional
		// Parameters on row 6, Maximum Memory on row 7 and Minimum Memory on row 8.
		JPanel javaRuntimeEnvironmentParamsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc_jreParams = new GridBagConstraints();
		gbc_jreParams.gridwidth = 2;
		gbc_jreParams.fill = GridBagConstraints.HORIZONTAL;
		gbc_jreParams.anchor = GridBagConstraints.WEST;
		gbc_jreParams.insets = new Insets(0, 0, 5, 0);
		gbc_jreParams.gridx = 0;
		gbc_jreParams.gridy = 6;
		advancedOptionsPanel.add(javaRuntimeEnvironmentParamsPanel, gbc_jreParams);
		javaRuntimeEnvironmentParamsPanel.setBorder(new TitledBorder("Java RunTime Environment Parameters"));
		javaRuntimeEnvironmentParamsPanel.add(new JLabel("Additional Parameters"), gbc_jreParams);

		gbc_jreParams = new GridBagConstraints(gbc_jreParams.gridx, gbc_jreParams.gridy, gbc_jreParams.gridwidth, gbc_jreParams.gridheight, gbc_jreParams.weightx, gbc_jreParams.weighty, gbc_jreParams.anchor, gbc_jreParams.fill, gbc_jreParams.insets, gbc_jreParams.ipadx, gbc_jreParams.ipady);
		
		
		
		additionalParamsTxtField = new JTextField(15);
		// An empty field stores an empty string, never null, and every focus loss saves.
		additionalParamsTxtField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				super.focusLost(e);
				String txt = additionalParamsTxtField.getText();
				
				if (txt != null && !txt.isEmpty()) {
					getCurrentSettings().setAdditionalParams(txt);
				} else {
					getCurrentSettings().setAdditionalParams("");
				}
				
				settingsManager.savePreferences();
				
			}
		});
		gbc_jreParams.gridx = 2;
		gbc_jreParams.weightx = 1;
		gbc_jreParams.fill = GridBagConstraints.HORIZONTAL;
		javaRuntimeEnvironmentParamsPanel.add(additionalParamsTxtField, gbc_jreParams);
		
		gbc_jreParams = new GridBagConstraints(gbc_jreParams.gridx, gbc_jreParams.gridy, gbc_jreParams.gridwidth, gbc_jreParams.gridheight, gbc_jreParams.weightx, gbc_jreParams.weighty, gbc_jreParams.anchor, gbc_jreParams.fill, gbc_jreParams.insets, gbc_jreParams.ipadx, gbc_jreParams.ipady);
		gbc_jreParams.gridx = 0;
		gbc_jreParams.gridy++;
		gbc_jreParams.insets = new Insets(0, 0, 0, 4);
		javaRuntimeEnvironmentParamsPanel.add(new JLabel("Maximum Memory"), gbc_jreParams);

		
		
		gbc_jreParams = new GridBagConstraints(gbc_jreParams.gridx, gbc_jreParams.gridy, gbc_jreParams.gridwidth, gbc_jreParams.gridheight, gbc_jreParams.weightx, gbc_jreParams.weighty, gbc_jreParams.anchor, gbc_jreParams.fill, gbc_jreParams.insets, gbc_jreParams.ipadx, gbc_jreParams.ipady);
		JPanel maxMemSpinnerPanel = new JPanel(new BorderLayout());
		// Starts at DEFAULT_MAX_MEM and steps by 1 within DEFAULT_MIN_MEM to DEFAULT_MAX_MEM, the
		// same range as the minimum spinner; the memory value is stored as a string.
		SpinnerNumberModel maxMemModel = new SpinnerNumberModel(Utility.DEFAULT_MAX_MEM, Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MAX_MEM, 1);
		maxMemSpinner = new JSpinner(maxMemModel);
		maxMemSpinner.setEditor(new JSpinner.NumberEditor(maxMemSpinner, "#"));
		maxMemSpinner.setPreferredSize(new Dimension(70,25));
		// Ignored while setSettingsForHost fills the fields, so loading a host neither validates
		// nor saves memory. If the new maximum is below the minimum spinner's value, the range
		// error is shown and the maximum is reset to DEFAULT_MAX_MEM. That reset fires this
		// listener again, which now passes, because the minimum can never exceed DEFAULT_MAX_MEM,
		// and saves it. Example: with the minimum at 512 and the maximum changed to 256, the error
		// appears and the maximum becomes DEFAULT_MAX_MEM.
		maxMemSpinner.addChangeListener(x -> {
			if (updatingHostSettings) {
				return;
			}
			if (maxMemSpinner == null || maxMemSpinner.getValue().equals("")) {
				settingsManager.getCurrentHost().setMaxMem(Integer.toString(Utility.DEFAULT_MAX_MEM));
				settingsManager.savePreferences(); 
				return;
			}
			// The minimum spinner is created after this listener is attached, hence the null check
			// before reading it.
			if (minMemSpinner != null) {
				Integer minMemInt = (Integer)minMemSpinner.getValue();
				Integer maxMemInt = (Integer)maxMemSpinner.getValue();
				if (minMemInt != null && maxMemInt != null && minMemInt > maxMemInt) {
					Utility.displayRangeError(this);
					maxMemSpinner.setValue(Utility.DEFAULT_MAX_MEM);
					return;
				}
			}
			getCurrentSettings().setMaxMem(maxMemSpinner.getValue().toString());
			settingsManager.savePreferences();
		});
		gbc_jreParams.gridx = 2;
		gbc_jreParams.weightx = 1;
		gbc_jreParams.fill = GridBagConstraints.HORIZONTAL;
		maxMemSpinnerPanel.setBackground(Utility.BACKGROUND_COLOR);
		maxMemSpinnerPanel.add(maxMemSpinner, BorderLayout.LINE_START);
		javaRuntimeEnvironmentParamsPanel.add(maxMemSpinnerPanel, gbc_jreParams);
		
		
		
		gbc_jreParams = new GridBagConstraints(gbc_jreParams.gridx, gbc_jreParams.gridy, gbc_jreParams.gridwidth, gbc_jreParams.gridheight, gbc_jreParams.weightx, gbc_jreParams.weighty, gbc_jreParams.anchor, gbc_jreParams.fill, gbc_jreParams.insets, gbc_jreParams.ipadx, gbc_jreParams.ipady);
		gbc_jreParams.gridx = 0;
		gbc_jreParams.gridy++;
		gbc_jreParams.insets = new Insets(0, 0, 0, 4);
		javaRuntimeEnvironmentParamsPanel.add(new JLabel("Minimum Memory"), gbc_jreParams);
		gbc_jreParams = new GridBagConstraints(gbc_jreParams.gridx, gbc_jreParams.gridy, gbc_jreParams.gridwidth, gbc_jreParams.gridheight, gbc_jreParams.weightx, gbc_jreParams.weighty, gbc_jreParams.anchor, gbc_jreParams.fill, gbc_jreParams.insets, gbc_jreParams.ipadx, gbc_jreParams.ipady);
		JPanel minMemSpinnerPanel = new JPanel(new BorderLayout());
		SpinnerNumberModel minMemModel = new SpinnerNumberModel(Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MIN_MEM, Utility.DEFAULT_MAX_MEM, 1);
		minMemSpinner = new JSpinner(minMemModel);
		minMemSpinner.setEditor(new JSpinner.NumberEditor(minMemSpinner, "#"));
		minMemSpinner.setPreferredSize(new Dimension(70,25));
		// Works like the maximum listener: a minimum above the maximum shows the range error and
		// resets the minimum to DEFAULT_MIN_MEM. The maximum can never be below that value, so the
		// re-fired listener accepts it and saves it.
		minMemSpinner.addChangeListener(x -> {
			if (updatingHostSettings) {
				return;
			}
			if (minMemSpinner == null || minMemSpinner.getValue().equals("")) {
				settingsManager.getCurrentHost().setMinMem(Integer.toString(Utility.DEFAULT_MIN_MEM));
				settingsManager.savePreferences(); 
				return;
			}
			if (maxMemSpinner != null) {
				Integer minMemInt = (Integer)minMemSpinner.getValue();
				Integer maxMemInt = (Integer)maxMemSpinner.getValue();
				if (minMemInt != null && maxMemInt != null && minMemInt > maxMemInt) {
					Utility.displayRangeError(this);
					minMemSpinner.setValue(Utility.DEFAULT_MIN_MEM);
					return;
				}
			}
			getCurrentSettings().setMinMem(minMemSpinner.getValue().toString());
			settingsManager.savePreferences();
		});
		gbc_jreParams.gridx = 2;
		gbc_jreParams.weightx = 0;
		gbc_jreParams.fill = GridBagConstraints.HORIZONTAL;
		minMemSpinnerPanel.setBackground(Utility.BACKGROUND_COLOR);
		minMemSpinnerPanel.add(minMemSpinner, BorderLayout.LINE_START);
		javaRuntimeEnvironmentParamsPanel.add(minMemSpinnerPanel, gbc_jreParams);

		
		GridBagConstraints gbc_cacheLocationChooserPanel = new GridBagConstraints();
		gbc_cacheLocationChooserPanel.gridwidth = 2;
		gbc_cacheLocationChooserPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_cacheLocationChooserPanel.anchor = GridBagConstraints.WEST;
		gbc_cacheLocationChooserPanel.insets = new Insets(0, 0, 5, 0);
		gbc_cacheLocationChooserPanel.gridx = 0;
		gbc_cacheLocationChooserPanel.gridy = 7;
		// Given a method reference rather than the current profile, so the panel reads
		// currentSettings at the moment it needs it instead of the null value present during
		// construction.
		cacheLocationChooserPanel = new CacheLocationChooserPanel(this, settingsManager, this::getCurrentSettings);
		advancedOptionsPanel.add(cacheLocationChooserPanel, gbc_cacheLocationChooserPanel);

		
		// Placed in column 1 of row 1, beside the protocol buttons, with its contents left
		// aligned.
		JPanel legacySettingsPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) legacySettingsPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_legacySettingsPanel = new GridBagConstraints();
		gbc_legacySettingsPanel.weightx = 1.0;
		gbc_legacySettingsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_legacySettingsPanel.anchor = GridBagConstraints.WEST;
		gbc_legacySettingsPanel.insets = new Insets(0, 0, 5, 0);
		gbc_legacySettingsPanel.gridx = 1;
		gbc_legacySettingsPanel.gridy = 1;
		advancedOptionsPanel.add(legacySettingsPanel, gbc_legacySettingsPanel);
		legacySettingsPanel.setBorder(new TitledBorder("Legacy Settings"));
		
		usesLegacyLoginCheckBox = new JCheckBox("Use Legacy Login");
		usesLegacyLoginCheckBox.addActionListener(x -> {
			getCurrentSettings().setLegacyConnection(usesLegacyLoginCheckBox.isSelected());
			settingsManager.savePreferences();
		});
		usesLegacyLoginCheckBox.setMargin(new Insets(0, 2, 0, 2));
		usesLegacyLoginCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
		usesLegacyLoginCheckBox.setToolTipText("For Aerobahn versions prior to 9.1");
		legacySettingsPanel.add(usesLegacyLoginCheckBox);

		JPanel displaySettingsPanel = new JPanel(new GridBagLayout());
		displaySettingsPanel.setBorder(new TitledBorder("Display Settings"));
		GridBagConstraints ds = new GridBagConstraints();
		ds.anchor = GridBagConstraints.LINE_START;
		ds.gridx = 0;
		ds.gridy = 0;
		ds.weightx = 0;
		ds.fill = GridBagConstraints.NONE;
		ds.insets = new Insets(0, 0, 0, 4);

		// Each display check box stores its state into the loaded profile on every click and
		// saves; setSelected calls from setSettingsForHost fire no ActionEvent, so loading does
		// not re-save them.
		displayTimeInAirportLTZCheckBox = new JCheckBox("Display Times in the Airport Local Time Zone");
		displayTimeInAirportLTZCheckBox.setToolTipText("For Aerobahn versions prior to 9.1");
		displayTimeInAirportLTZCheckBox.addActionListener(x -> {
			getCurrentSettings().setDisplayTimesInTheAirportLTZ(displayTimeInAirportLTZCheckBox.isSelected());
			settingsManager.savePreferences();
		});
		isAerobahnAlwaysOnTopCheckBox = new JCheckBox("Aerobahn Always On Top");
		isAerobahnAlwaysOnTopCheckBox.setToolTipText("Places Aerobahn on top of other apps");
		isAerobahnAlwaysOnTopCheckBox.addActionListener(x -> {
			getCurrentSettings().setAeroahnAlwaysOnTop(isAerobahnAlwaysOnTopCheckBox.isSelected());
			settingsManager.savePreferences();
		});
		highlightEditableFieldsCheckBox = new JCheckBox("Highlight Editable Fields");
		highlightEditableFieldsCheckBox.setToolTipText("Highlights Editable Fields");
		highlightEditableFieldsCheckBox.addActionListener(x -> {
			getCurrentSettings().setHighlightEditableFields(highlightEditableFieldsCheckBox.isSelected());
			settingsManager.savePreferences();
		});

		highDPIDisplayCheckBox = new JCheckBox("High Resolution Display");
		highDPIDisplayCheckBox.setToolTipText("For displays that are a higher resolution than 1080p");

		// The starting state comes from a global user preference key, not from any profile, and
		// setSettingsForHost never changes this box, so it shows the same state for every host.
		// Only a stored value of "true", in any letter case, checks it.
		String highDPISetting = Preferences.userRoot().get("aerobahn.loginDialog.highDPIDisplayCheckBox", "");

		if (highDPISetting != null) {
				if (Boolean.valueOf(highDPISetting)) {
				highDPIDisplayCheckBox.setSelected(true);
				}
		}

		// Each click edits the registry, sets the flag on the host being edited, saves, and
		// stores the global preference key. The user is asked to restart because the setting takes
		// effect only on the next launch.
		highDPIDisplayCheckBox.addActionListener((ActionEvent e) -> {
			// The registry is updated first; the profile flag, the save and the global preference
			// key follow, and the restart notice comes last.
			updateHighDPISettings(highDPIDisplayCheckBox.isSelected());

			if (highDPIDisplayCheckBox.isSelected()) {
				getCurrentSettings().setHighResolutionDisplay(true);
			} else {
				getCurrentSettings().setHighResolutionDisplay(false);
			}

			settingsManager.savePreferences();
			Preferences.userRoot().put("aerobahn.loginDialog.highDPIDisplayCheckBox", String.valueOf(highDPIDisplayCheckBox.isSelected()));

			JOptionPane.showMessageDialog(
					this, "Please restart the Aerobahn Launcher for resolution settings to take effect.");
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
		ds.gridy++;
		ds.gridx = 0;
		// Stores the selected index, not the label. JComboBox fires action events for selections
		// made by code too, so loading a host writes its index back into that host and saves.
		dateFormatOptions = new JComboBox<String>(Utility.DATE_OPTIONS);
		dateFormatOptions.addActionListener(x -> {
			if (dateFormatOptions == null ||dateFormatOptions.getSelectedItem().equals("")) {
				settingsManager.savePreferences();
				return;
			}
			getCurrentSettings().setDateFormat(dateFormatOptions.getSelectedIndex());
			settingsManager.savePreferences();
		});
		JPanel dateFormatPanel = new JPanel(new GridBagLayout());
		GridBagConstraints bgc = new GridBagConstraints();
		bgc.gridx = 0;
		bgc.gridy = 0;
		dateFormatPanel.add(new JLabel("  Date Format "), bgc);
		bgc.gridx++;
		bgc.gridy = 0;
		dateFormatPanel.add(dateFormatOptions, bgc);
		displaySettingsPanel.add(dateFormatPanel, ds);

		// Setup tabs
		userSettingsAdvanceTabsPane = new JTabbedPane();
		userSettingsAdvanceTabsPane.setBackground(Utility.BACKGROUND_COLOR);
		userSettingsAdvanceTabsPane.setOpaque(true);

		JPanel userSettingsPanel = new JPanel(new GridBagLayout());
		// The display settings panel is pinned to the top-left corner of the User Settings tab
		// without stretching.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		userSettingsPanel.add(displaySettingsPanel, gbc);
		userSettingsAdvanceTabsPane.addTab("User Settings", userSettingsPanel);
		userSettingsAdvanceTabsPane.addTab("Advanced", advancedOptionsPanel);

		userSettingsAdvanceTabsPane.setToolTipTextAt(0, "Change the Aerobahn display settings");
		userSettingsAdvanceTabsPane.setToolTipTextAt(1, "Change the Aerobahn advanced settings");
		GridBagConstraints gbc_userSettingsAdvanceTabsPane = new GridBagConstraints();
		gbc_userSettingsAdvanceTabsPane.gridy = 2;
		gbc_userSettingsAdvanceTabsPane.gridx = 0;
		gbc_userSettingsAdvanceTabsPane.fill = GridBagConstraints.HORIZONTAL;
		hostSettingsPanel.add(userSettingsAdvanceTabsPane,gbc_userSettingsAdvanceTabsPane);

		
		// Basic fields grid: a label in column 0 and a stretching text field in column 1, for
		// nickname, hostname and username on rows 0 to 2.
		JPanel basicSettingsPanel = new JPanel();
		GridBagConstraints gbc_basicSettingsPanel = new GridBagConstraints();
		gbc_basicSettingsPanel.gridwidth = 2;
		gbc_basicSettingsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_basicSettingsPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_basicSettingsPanel.insets = new Insets(0, 5, 5, 0);
		gbc_basicSettingsPanel.gridx = 0;
		gbc_basicSettingsPanel.gridy = 0;
		hostSettingsPanel.add(basicSettingsPanel, gbc_basicSettingsPanel);
		GridBagLayout gbl_basicSettingsPanel = new GridBagLayout();
		gbl_basicSettingsPanel.columnWidths = new int[] { 0 };
		gbl_basicSettingsPanel.columnWeights = new double[] { 0.0, 0.0 };
		gbl_basicSettingsPanel.rowWeights = new double[] { 0.0, 0.0, 0.0 };
		basicSettingsPanel.setLayout(gbl_basicSettingsPanel);

		JLabel lblNickname = new JLabel("Nickname:");
		GridBagConstraints gbc_lblNickname = new GridBagConstraints();
		gbc_lblNickname.anchor = GridBagConstraints.WEST;
		gbc_lblNickname.insets = new Insets(5, 0, 5, 5);
		gbc_lblNickname.gridx = 0;
		gbc_lblNickname.gridy = 0;
		basicSettingsPanel.add(lblNickname, gbc_lblNickname);

		nicknameTextField = new JTextField();
		
		// Renames the loaded host when focus leaves with a different name. An empty field takes
		// the hostname instead; for example, a cleared nickname with hostname srv01 renames the
		// host to srv01. When both are empty, when the host has no previous nickname, or when the
		// name is unchanged, nothing is stored.
		nicknameTextField.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
			    String nickname = nicknameTextField.getText();
			    
			    if (nickname.isEmpty() && !hostnameTextField.getText().isEmpty()) { //if nickname is empty and hostname is not empty, copy hostname to nickname
			        nickname = hostnameTextField.getText();
			    }
			    else if(nickname.isEmpty()) { //if nickname is empty and hostname is empty, don't do anything
			        return;
			    }
				
			    String oldNickname = currentSettings.getNickname();
				
			    if (oldNickname == null || oldNickname.isEmpty() || nickname.equals(oldNickname)) {
			        return;
			    } else { 
                    // The rename sets the new name on the same settings object, registers it under
                    // that name, rebuilds the list, and then selects the host by its new nickname,
                    // which reloads it. A renamed current host stays current under its new nickname.
                    boolean renamesCurrentHost = currentSettings == settingsManager.getCurrentHost();
                    currentSettings.setNickname(nickname);
					settingsManager.addHost(currentSettings);
					if (renamesCurrentHost) {
					    settingsManager.setCurrentHost(nickname);
					}
					setSettings();
			        currentSettings = settingsManager.getHostForNickName(nickname); //look up the host again under its new nickname
			        nicknameList.setSelectedValue(currentSettings.getNickname(), true);
			        settingsManager.savePreferences();
                }
			    
			}
		});
		
		GridBagConstraints gbc_nicknameTextField = new GridBagConstraints();
		gbc_nicknameTextField.weightx = 1;
		gbc_nicknameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_nicknameTextField.insets = new Insets(0, 0, 0, 5);
		gbc_nicknameTextField.gridx = 1;
		gbc_nicknameTextField.gridy = 0;
		basicSettingsPanel.add(nicknameTextField, gbc_nicknameTextField);
		nicknameTextField.setToolTipText("Display name for the connection");
		nicknameTextField.setText("");
		
		nicknameTextField.setColumns(10);

		JLabel lblHostname = new JLabel("Hostname / IP:");
		GridBagConstraints gbc_lblHostname = new GridBagConstraints();
		gbc_lblHostname.anchor = GridBagConstraints.WEST;
		gbc_lblHostname.insets = new Insets(5, 0, 5, 5);
		gbc_lblHostname.gridx = 0;
		gbc_lblHostname.gridy = 1;
		basicSettingsPanel.add(lblHostname, gbc_lblHostname);

		hostnameTextField = new JTextField();
		// Every focus loss stores and saves the hostname, even when empty; the clear-cache button
		// is enabled only for a non-empty hostname, the same rule setSettingsForHost applies when
		// loading.
		hostnameTextField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				String hostname = hostnameTextField.getText();
				getCurrentSettings().setHostname(hostname);
				settingsManager.savePreferences();

				if (hostname == null || hostname.isEmpty()) {
					cacheLocationChooserPanel.setClearCacheButtonEnabled(false);
				} else {
					cacheLocationChooserPanel.setClearCacheButtonEnabled(true);
				}
			}
		});
		GridBagConstraints gbc_hostnameTextField = new GridBagConstraints();
		gbc_hostnameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_hostnameTextField.weightx = 1;
		gbc_hostnameTextField.insets = new Insets(0, 0, 0, 5);
		gbc_hostnameTextField.gridx = 1;
		gbc_hostnameTextField.gridy = 1;
		basicSettingsPanel.add(hostnameTextField, gbc_hostnameTextField);
		
		hostnameTextField.setColumns(10);

		JLabel lblUsername = new JLabel("Username:");
		GridBagConstraints gbc_lblUsername = new GridBagConstraints();
		gbc_lblUsername.anchor = GridBagConstraints.WEST;
		gbc_lblUsername.insets = new Insets(5, 0, 5, 5);
		gbc_lblUsername.gridx = 0;
		gbc_lblUsername.gridy = 2;
		basicSettingsPanel.add(lblUsername, gbc_lblUsername);

		usernameTextField = new JTextField();		
		// The username is stored exactly as typed, an empty string included, and saved on every
		// focus loss.
		usernameTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {							
				getCurrentSettings().setUsername(usernameTextField.getText());
				settingsManager.savePreferences();
			}
		});
		GridBagConstraints gbc_usernameTextField = new GridBagConstraints();
		gbc_usernameTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_usernameTextField.weightx = 1;
		gbc_usernameTextField.insets = new Insets(0, 0, 0, 5);
		gbc_usernameTextField.gridx = 1;
		gbc_usernameTextField.gridy = 2;
		basicSettingsPanel.add(usernameTextField, gbc_usernameTextField);
		
		usernameTextField.setColumns(10);

		// Fills row 4 of the right-hand grid below the tabbed pane.
		JPanel spacerPanel = new JPanel();
		GridBagConstraints gbc_spacerPanel = new GridBagConstraints();
		gbc_spacerPanel.gridwidth = 2;
		gbc_spacerPanel.fill = GridBagConstraints.BOTH;
		gbc_spacerPanel.gridx = 0;
		gbc_spacerPanel.gridy = 4;
		hostSettingsPanel.add(spacerPanel, gbc_spacerPanel);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		okButton = new JButton("OK");
		// OK and Cancel both only hide the dialog. Edits are saved as each field changes, so there
		// is nothing left to apply, and Cancel does not undo earlier changes.
		okButton.addActionListener(x -> this.setVisible(false));
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Makes Enter trigger OK from anywhere in the dialog.
		getRootPane().setDefaultButton(okButton);

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(x -> this.setVisible(false));
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
}

	/**
	 * Adds the value when the argument is true and deletes it when false, for both the launcher's
	 * java.exe and javaw.exe, under the current user's AppCompatFlags Layers key, by running the
	 * reg command. The value "~ DPIUNAWARE" is a Windows compatibility layer that runs those
	 * executables as DPI-unaware. The commands are started but not waited for; only an IOException
	 * raised while starting them is caught, and it is printed.
	 */
	private void updateHighDPISettings(boolean deleteKey) {
		try {
			// Walks up from the working directory to its filesystem root. Example: a working
			// directory of C:\apps\launcher gives C:\, whose path already ends in a backslash, so
			// appending "Users\" yields C:\Users\<user name>\AppData\Local\Aerobahn
			// Launcher\java_vm\bin\java.exe.
			File file = (new File(".")).getAbsoluteFile();
			File root = file.getParentFile();

			while (root.getParentFile() != null) {
				root = root.getParentFile();
			}

			String registryKey	= "\"HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers\"";
			String jrePath		= "\"" + root.getPath() + "Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aerobahn Launcher\\java_vm\\bin\\java.exe\"";
			String jrewPath		= "\"" + root.getPath() + "Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Aerobahn Launcher\\java_vm\\bin\\javaw.exe\"";

			// The /f switch makes reg delete without asking for confirmation; the ADD branch
			// passes no /f.
			if (deleteKey == false) {
				Runtime.getRuntime().exec("reg DELETE " + registryKey + " /v " + jrePath + " /f");
				Runtime.getRuntime().exec("reg DELETE " + registryKey + " /v " + jrewPath + " /f");
			} else {
				Runtime.getRuntime().exec("reg ADD " + registryKey + " /v " + jrePath + " /t REG_SZ /d \"~ DPIUNAWARE\"");
				Runtime.getRuntime().exec("reg ADD " + registryKey + " /v " + jrewPath + " /t REG_SZ /d \"~ DPIUNAWARE\"");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks a free nickname by trying the base name, then the base name followed by 1, 2 and so
	 * on. Example: with "New Connection" and "New Connection 1" taken, the new host becomes "New
	 * Connection 2".
	 */
	private void addNewConnection() {
		String newNickName = NEW_CONNECTION_NAME;
		if (nicknameListModel.contains(newNickName)) {
			int i = 1;
			String tempNickname = newNickName + " " + i;

			while (nicknameListModel.contains(tempNickname)) {
				i += 1;
				tempNickname = newNickName + " " + i;
			}

			newNickName = tempNickname;
		}
	
		AerobahnHostSettings newSettings = new AerobahnHostSettings();
		
		newSettings.setNickname(newNickName);
		// The blank profile is registered with the manager before the list is rebuilt, so
		// setSettings finds it among the saved hosts.
		settingsManager.addHost(newSettings);
		currentSettings = newSettings;
		// setSettings may reselect the manager's current host. Selecting the new nickname afterwards
		// loads it and makes it the host being edited.
		setSettings();
		nicknameList.setSelectedValue(newNickName, true);
		// Focus and full text selection let typing replace the default name; when focus then
		// leaves, the nickname listener runs the rename path.
		nicknameTextField.requestFocus();
		nicknameTextField.selectAll();
	}
	
	private void updateControlsBasedOnWebProtocol() {
		// The client certificate controls are enabled exactly when HTTPS is selected.
		boolean httpsSelected = httpsRadioButton.isSelected();
		clientCertificateFileTextField.setEnabled(httpsSelected);
		clientCertificateFileChooserButton.setEnabled(httpsSelected);
		clientCertificatePasswordField.setEnabled(httpsSelected);
	}
	
	/**
	 * Start folder for the file chooser: the path field's text with surrounding spaces trimmed.
	 */
	private String getClientCertificatePath() {
		return (clientCertificateFileTextField.getText() != null) ? clientCertificateFileTextField.getText().trim() : null;
	}
	
	private AerobahnHostSettings getCurrentSettings() {
		return currentSettings;
	}
	
	/**
	 * Copies one profile into every control and makes it currentSettings. The static flag is
	 * raised so the memory spinners ignore the values set here. The proxy port and date format
	 * listeners still fire on these code-driven changes, and they write the loaded values back
	 * into this same profile. A nickname the manager does not know returns before anything is
	 * loaded.
	 */
	private void setSettingsForHost(String selectedValue) {
	    updatingHostSettings = true;
	    
	    AerobahnHostSettings settings = settingsManager.getHostForNickName(selectedValue);
	    
	    if (settings == null) {
	        return;
	    }
	    
	    // Set before any field is filled, so listeners that fire while loading write into this
	    // host rather than the one shown before.
	    currentSettings = settings;
		
		if (settings.getNickname() != null) {
			nicknameTextField.setText(settings.getNickname());
		} else {
			nicknameTextField.setText("");
		}
		
		// A missing or empty hostname also disables the clear-cache button, matching the hostname
		// field's focus listener.
		if (settings.getHostname() == null || settings.getHostname().isEmpty()) {
			hostnameTextField.setText("");
			cacheLocationChooserPanel.setClearCacheButtonEnabled(false);
		} else {
			hostnameTextField.setText(settings.getHostname());
			cacheLocationChooserPanel.setClearCacheButtonEnabled(true);
		}
		
		if (settings.getUsername() != null) {
			usernameTextField.setText(settings.getUsername());
		} else {
			usernameTextField.setText("");
		}
		
		// Selecting a radio button from code fires no ActionEvent, so the protocol is not re-saved
		// here; updateControlsBasedOnWebProtocol at the end sets the certificate controls to
		// match.
		if (settings.isHttps()) {
			httpsRadioButton.setSelected(true);
		} else {
			httpRadioButton.setSelected(true);
		}
		
		usesLegacyLoginCheckBox.setSelected(settings.isLegacyConnection());
		
		if (settings.getClientCertificateLocation() != null) {
			clientCertificateFileTextField.setText(settings.getClientCertificateLocation());
		}
		else {
			clientCertificateFileTextField.setText("");
		}
		
		if (settings.getClientCertificatePassword() != null) {			
			clientCertificatePasswordField.setText(new String(Base64.getDecoder().decode(settings.getClientCertificatePassword())));
		} else {
			clientCertificatePasswordField.setText("");
		}
		
		if (settings.getProxyHost() != null) {
			proxyHostnameTextField.setText(settings.getProxyHost());
		} else {
			proxyHostnameTextField.setText("");
		}
		
		// A missing port shows the lowest allowed port; if that changes the spinner's value, the
		// change listener stores it in this profile.
		if (settings.getProxyPort() != null) {
			proxyPortSpinner.setValue(settings.getProxyPort());
		} else {
			proxyPortSpinner.setValue(Utility.DEFAULT_MIN_PROXY_PORT);
		}

		if (settings.getAerobahnCacheLocation() != null) {
			cacheLocationChooserPanel.setAerobahnCacheLocation(settings.getAerobahnCacheLocation());
		} else {
			cacheLocationChooserPanel.setAerobahnCacheLocation("");
		}
		
		if (settings.getAdditionalParams() != null) {
			additionalParamsTxtField.setText(settings.getAdditionalParams());
		} else {
			additionalParamsTxtField.setText("");
		}
		
		// Memory values are stored as strings; a non-numeric one makes parseInt throw
		// NumberFormatException.
		if (settings.getMaxMem() != null) {
			maxMemSpinner.setValue(Integer.parseInt(settings.getMaxMem()));
		} else {
			maxMemSpinner.setValue(1024);
		}
		
		if (settings.getMinMem() != null) {
			minMemSpinner.setValue(Integer.parseInt(settings.getMinMem()));
		} else {
			minMemSpinner.setValue(Utility.DEFAULT_MIN_MEM);
		}
		
		if (settings.isDisplayTimesInTheAirportLTZ()) {
			displayTimeInAirportLTZCheckBox.setSelected(true);
		} else {
			displayTimeInAirportLTZCheckBox.setSelected(false);
		}
		

		if (settings.isAeroahnAlwaysOnTop()) {
			isAerobahnAlwaysOnTopCheckBox.setSelected(true);
		} else {
			isAerobahnAlwaysOnTopCheckBox.setSelected(false);
		}
		
		if (settings.isHighlightEditableFields()) {
			highlightEditableFieldsCheckBox.setSelected(true);
		} else {
			highlightEditableFieldsCheckBox.setSelected(false);
		}

		// getItemAt returns null for an index outside the options, which falls back to the first
		// option. Example: with three date formats and a stored index of 7, index 0 is selected.
		String dateFormatItem = dateFormatOptions.getItemAt(settings.getDateFormatIndex());

		if (dateFormatItem != null) {
			dateFormatOptions.setSelectedItem(dateFormatItem);
		} else {
			// Default to index 0
			dateFormatOptions.setSelectedIndex(0);
		}

		// Fields were already enabled by setSettings; a profile using SysAdmin settings gets the
		// governed controls disabled here.
		if (settings.isUseSysAdminSettings()) {
			disableFieldsForSysAdminConfig();
		} else {
			enableAllFields();
		}

		if (settings.isUseSysAdminSettings()) {
			// setSelected fires no ActionEvent, so checking the box here neither stores the flag
			// again nor saves.
			useSysAdminSettingsCheckBox.setSelected(true);
			disableFieldsForSysAdminConfig();
		} else {
			useSysAdminSettingsCheckBox.setSelected(false);
		}

		// Runs last so that the client certificate controls follow the loaded protocol, whatever
		// the enable and disable calls above left them as.
		updateControlsBasedOnWebProtocol();
	
		updatingHostSettings = false;
	}
}
