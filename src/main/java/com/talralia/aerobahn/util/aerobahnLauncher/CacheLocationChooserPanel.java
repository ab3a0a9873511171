package com.talralia.aerobahn.util.aerobahnLauncher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.saabsensis.aerobahn.clientCleanup.ClearCacheAction;
import com.saabsensis.lib.getdownUtilities.AppdirPathUtility;
import com.saabsensis.lib.getdownUtilities.DefaultSystemProperties;
import com.saabsensis.lib.getdownUtilities.InvalidCacheLocationException;
import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.saabsensis.lib.utilities.StringUtility;
import com.saabsensis.lib.utilities.collections.ListUtility;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.BorderLayout;
import java.awt.Cursor;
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
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A panel that is used to select a file to act as the Aerobahn AppDir file path.
 *
 */
public class CacheLocationChooserPanel extends JPanel {

	private static final Log log = LogFactory.getLog(CacheLocationChooserPanel.class);
	
	private static final String AEROPATH_REQUEST_URI = "userSettings/requestAeropath";

	private Window window;

	private SettingsManager settingsManager;

	/** The host whose settings the window edits; the panel saves and clears the cache for it. */
	private Supplier<AerobahnHostSettings> editedHostSettings;
	
	private AerobahnSettingsManager aerobahnSettingsManager = new AerobahnSettingsManager();

	// ===================================================================
	// UI Components

	private JTextField cacheLocationTextField;
	
	private JButton selectFileButton;
	
	private JButton cacheHelpButton;
	
	private JButton clearCacheButton;

	// ===================================================================
	// Constructor

	public CacheLocationChooserPanel(Window window, SettingsManager settingsManager, Supplier<AerobahnHostSettings> editedHostSettings) {
		this.window = window;
		this.settingsManager = settingsManager;		
		this.editedHostSettings = editedHostSettings;
		initComponents();
	}

	// ===================================================================

	private void initComponents() {
		
		// Aerobahn cache location label and text field -------------------------------------
		cacheLocationTextField = new JTextField();
		cacheLocationTextField.setEditable(true);
		cacheLocationTextField.setOpaque(true);
		cacheLocationTextField.setPreferredSize(new Dimension(225, 25));
		cacheLocationTextField.addFocusListener(new FocusAdapter() {			
			@Override
			public void focusLost(FocusEvent e) {
				// Leaving the field validates and saves it. Every rejection path requests focus
				// back to this field.
				validateAndSaveAerobahnCacheLocation();
			}		
		});
		
		selectFileButton = new JButton("Select Path");
		selectFileButton.setPreferredSize(new Dimension(70, 20));
		selectFileButton.addActionListener(this::selectButtonActionPerformed);
		
		ImageIcon helpIcon = new ImageIcon(
				new ImageIcon(this.getClass().getResource("/launcherHelpIcon.png")).getImage().getScaledInstance(15, 15,
						java.awt.Image.SCALE_AREA_AVERAGING));
		
		cacheHelpButton = new JButton(helpIcon);
		cacheHelpButton.setBorder(BorderFactory.createEmptyBorder());
		cacheHelpButton.setBorderPainted(false);
		cacheHelpButton.addActionListener(e -> {
			EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
				CacheLocationHelpDialog cacheLocationHelpDialog = new CacheLocationHelpDialog(window);
				cacheLocationHelpDialog.setVisible(true);							
			});			
		});
		
		clearCacheButton = new JButton("Clear Cache");
		clearCacheButton.addActionListener(e -> {
			EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(() -> {
				// The wait cursor covers building the cleanup action, which makes blocking network
				// requests. It is restored once openClientCleanupDialog returns or throws.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					openClientCleanupDialog();
				} finally {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});			
		});
		
		JPanel labelAndHelpButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		labelAndHelpButtonPanel.add(new JLabel("Location:"));
		labelAndHelpButtonPanel.add(cacheHelpButton);
		
		/* Build the actual panel */
		JPanel contentPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		
		// Edit Location row ----------------------------------------------------------------
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 4);
		contentPanel.add(labelAndHelpButtonPanel, gbc);
		
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add(cacheLocationTextField, gbc);

		// weightx 1 and HORIZONTAL fill carry over from the text field to this button.
		gbc.gridx++;
		contentPanel.add(selectFileButton, gbc);
		
		// Clear cache row ------------------------------------------------------------------
		
		gbc.gridx = 1;
		gbc.gridy++;
		contentPanel.add(new JLabel(""), gbc);
		
		gbc.gridx++;
		contentPanel.add(clearCacheButton, gbc);
		
		setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
		setBorder(new TitledBorder("Aerobahn Cache"));
	}
	
	public void setClearCacheButtonEnabled(boolean enabled) {
		clearCacheButton.setEnabled(enabled);
	}
	
	public void setComponentsEnabled(boolean enabled) {
		cacheLocationTextField.setEnabled(enabled);
		selectFileButton.setEnabled(enabled);
	}

	private void selectButtonActionPerformed(ActionEvent event) {
		Window window = SwingUtilities.getWindowAncestor(this);

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // only allow a directory selection
		fileChooser.setDialogTitle("Aerobahn Cache Location");
		int retVal = fileChooser.showSaveDialog(window);

		if (JFileChooser.APPROVE_OPTION == retVal) {
			File dir = fileChooser.getSelectedFile();
			
			String rawTextValue = dir.getAbsolutePath();
			String sanitizedValue = null;

			// Any failure keeps the previous text and settings unchanged.
			try{
				sanitizedValue = AppdirPathUtility.getSanitizedAppdirPath(rawTextValue);
			} catch(Exception e) {
				log.error("An exception was thrown parsing the appdirPath='" + rawTextValue + "': " + e.getMessage());
				
				JOptionPane.showMessageDialog(this, 
						"Unable to access file:\n" + rawTextValue + "\nPlease select a different location for the Aerobahn Cache", 
						"Invalid Path", 
						JOptionPane.ERROR_MESSAGE);
				
				cacheLocationTextField.requestFocus();
				
				return;
			}
			
			// A null or empty sanitized path is stored as "".
			String cacheValue = (((sanitizedValue == null) || sanitizedValue.isEmpty()) ? "" : sanitizedValue);
			
			cacheLocationTextField.setText(cacheValue);
			
			// Settings are only persisted here when a manager was supplied.
			if (settingsManager != null) {
				editedHostSettings.get().setAerobahnCacheLocation(cacheValue);
				settingsManager.savePreferences();
			}					
		}
	}
	
	public void validateAndSaveAerobahnCacheLocation() {
		String cacheLocation = getAerobahnCacheLocation();
		// Whitespace-only text trims to "" and is not null, so it takes the else branch and clears
		// the stored location.
		if ((cacheLocation != null) && !cacheLocation.isEmpty()) {
			String sanitizedCacheLocation = null;
			try {
				sanitizedCacheLocation = AppdirPathUtility.getSanitizedAppdirPath(cacheLocation);
				
				if (!AppdirPathUtility.isCacheLocationValidWithoutPermissionCheck(sanitizedCacheLocation)) {
					throw new InvalidCacheLocationException("The cache location: " + sanitizedCacheLocation + " is not valid");
				}
			} catch (InvalidCacheLocationException e) {
				log.error("Encountered the following exception while sanitizing the appdir path: " + e.getMessage());
				
				JOptionPane.showMessageDialog(this, 
						"Please choose a valid file path for the Aerobahn Cache Location that does not contain any of the following characters:\n"
						+ "< > : \" | ? * \\ /", 
						"Invalid Path", 
						JOptionPane.ERROR_MESSAGE);
				
				cacheLocationTextField.requestFocus();
				
				return;
			}
			
			File cacheLocationFile = new File(sanitizedCacheLocation);
			
			boolean exists = false;
			boolean hasPermission = true;
			try {
				// If exists() throws, exists stays false, so the "Unable to access" message is
				// shown rather than the permission message.
				exists = cacheLocationFile.exists();
				if (exists) {
					// An existing location needs both execute and write permission. A location
					// that does not exist is rejected below before permission matters.
					hasPermission =
							cacheLocationFile.canExecute()
							&& cacheLocationFile.canWrite();
				}
			} catch (SecurityException e) {
				hasPermission = false;
			}
			
			if (!exists) {
				JOptionPane.showMessageDialog(this, 
						"Unable to access file:\n" + cacheLocation + "\nPlease select a different location for the Aerobahn Cache", 
						"Invalid Path", 
						JOptionPane.ERROR_MESSAGE);
				
				cacheLocationTextField.requestFocus();
				
				return;
			}
			
			if (!hasPermission) {
				JOptionPane.showMessageDialog(this, 
						"You do not have the appropriate permissions to access the file:\n" 
								+ cacheLocation + "\nPlease select a different location for the Aerobahn Cache", 
						"Invalid Path", 
						JOptionPane.ERROR_MESSAGE);
				
				cacheLocationTextField.requestFocus();
				
				return;
			}
		
			editedHostSettings.get().setAerobahnCacheLocation(getAerobahnCacheLocation());
			settingsManager.savePreferences();				
		} else {
			editedHostSettings.get().setAerobahnCacheLocation("");
			settingsManager.savePreferences();	
		}	
	}
	
	public void setAerobahnCacheLocation(String aerobahnCacheLocation) {
		this.cacheLocationTextField.setText(aerobahnCacheLocation);
	}
	
	public String getAerobahnCacheLocation() {
		String value = this.cacheLocationTextField.getText();
		
		// Empty text becomes null and any other text is trimmed, so "  " becomes "".
		if ((value == null) || (value.isEmpty())) {
			value = null;
		} else {
			value = value.trim();
		}
		
		return value;
	}
	
	private void openClientCleanupDialog() {
		ClearCacheAction clearCacheAction = createClearCacheAction();
		
		// A null action means the cleanup dialog is not shown. The reason has already been logged.
		if (clearCacheAction != null) {
			LauncherClientCleanupDialog clientCleanupDialog = new LauncherClientCleanupDialog(window, clearCacheAction);
			Utility.centerWindowOverComponent(this, clientCleanupDialog);
			clientCleanupDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			clientCleanupDialog.setVisible(true);
		}		
	}
	
	private ClearCacheAction createClearCacheAction() {
		
		AerobahnHostSettings hostSettings = editedHostSettings.get();
		
		/* Abort immediately if the host settings are invalid */
		if (hostSettings == null) {
			log.error("Unable to launch client cleanup because the current host settings are null");
			return null;
		}
		
		/* Check the server version to see if the user's cache location should be requested */
		final String minServerVersionToRequestUserSettings = "10.0.9";
		boolean shouldRequestHostnameAndSettings = true;
		// Built before the version check because the version request needs it. The user-settings
		// request later reuses it.
		LoginData hostLoginData = createLoginData(hostSettings);
		
		log.info("Requesting Aerobahn Server version for hostname: " + hostSettings.getHostname());
		String aerobahnServerVersion = aerobahnSettingsManager.requestAerobahnServerVersionAndReturnResponse(hostLoginData, null, true, false);
		
		if (log.isDebugEnabled()) {
			log.debug("Aerobahn Server version for hostname (" + hostSettings.getHostname() + "): '" + aerobahnServerVersion + "'");
		}
		
		// Only a server version strictly greater than 10.0.9 gets the hostname and user-settings
		// requests. Otherwise the stored hostname and cache location are used as they are.
		boolean serverIsVersion101OrGreater = LauncherVersionManager.isAvailableVersionGreaterThan(aerobahnServerVersion, minServerVersionToRequestUserSettings);
		if (!serverIsVersion101OrGreater) {
			log.info("The Aerobahn server was less than 10.1.0 so the user settings will not be requested");
			shouldRequestHostnameAndSettings = false;
		}
		
		/* Get the hostname */
		String hostname = null;
		if (shouldRequestHostnameAndSettings) {
			String hostProtocol = (hostSettings.isHttps()) ?  "https://" : "http://";
			
			hostname = getHostnameFromServerOrDefault(hostSettings.getHostname(), hostProtocol);
		} else {
			hostname = hostSettings.getHostname();
		}
		
		/* Safety check to ensure the selected hostname is valid */
		if (hostname == null) {
			log.error("Attempted to launch client cleanup without a hostname, this should not be possible.");
			
			return null;
		}
		
		/* Get the base cache location */
		String cacheLocation = null;
		// The server-provided location is used only when the host uses sys-admin settings and the
		// server is new enough. In every other case the locally stored location is used.
		if (hostSettings.isUseSysAdminSettings() && shouldRequestHostnameAndSettings) {
			cacheLocation = getValidatedRequestedCacheLocation(requestCacheLocationForUser(hostLoginData));
		} else {
			cacheLocation = hostSettings.getAerobahnCacheLocation();
		}
		
		/* Choose the default location if none was retrieved */
		if ((cacheLocation == null) || (cacheLocation.isEmpty())) {
			// User's cache location defaults to %LOCAL_APPDATA%
			cacheLocation = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Launching client cleanup with the following hostname='" + hostname + "', base cache location='" + cacheLocation + "'");
		}
		
		/* Create the ClearCacheAction with the hostname and cache location to clear */
		return new ClearCacheAction(
				new DefaultSystemProperties(),
				cacheLocation,
				"Aerobahn", // Aerobahn cache folder under the base cache location
				hostname);
	}
	
	/**
	 * Applies the same appdir path rules as a locally entered cache location to a cache location received from the
	 * server. Returns null if the location does not meet them, so that the default location is used instead.
	 */
	private String getValidatedRequestedCacheLocation(String requestedCacheLocation) {
		// Null or empty is passed back unchanged, so the caller falls back to the default
		// location.
		if ((requestedCacheLocation == null) || requestedCacheLocation.isEmpty()) {
			return requestedCacheLocation;
		}
		try {
			String sanitizedCacheLocation = AppdirPathUtility.getSanitizedAppdirPath(requestedCacheLocation);
			if ((sanitizedCacheLocation != null)
					&& AppdirPathUtility.isCacheLocationValidWithoutPermissionCheck(sanitizedCacheLocation)) {
				return sanitizedCacheLocation;
			}
		} catch (Exception e) {
			log.error("An exception was thrown parsing the requested cache location='" + requestedCacheLocation + "': " + e.getMessage());
		}
		log.error("The requested cache location '" + requestedCacheLocation + "' is not valid. The default location will be used instead.");
		return null;
	}
	
	public String requestCacheLocationForUser(LoginData loginData) {

		String username = loginData.getUserName();
		// Without a username or URL no request is sent and the default location applies.
		if ((username == null) || username.isEmpty()) {
			return null;
		}
		
		String requestUrl = loginData.getAerobahnUrl();
		if ((requestUrl == null) || requestUrl.isEmpty()) {
			return null;
		}
		
		// Makes sure exactly one "/" joins the base URL and the request path, whether or not the
		// base already ends with one.
		if (!requestUrl.endsWith("/")) {
			requestUrl += "/";
		}
		requestUrl += AEROPATH_REQUEST_URI;

		try {
			return sendCacheLocationRequestForUser(requestUrl, username);
		} catch (Exception e) {
			log.error("An Exception was thrown while requesting the cache location:", e);
			
			return null;
		}
	}
	
	/**
	 * First attempt: uses the configured proxy and allows a single retry without it.
	 */
	public String sendCacheLocationRequestForUser(String requestUrl, String username) throws Exception {
		return sendCacheLocationRequestForUser(requestUrl, username, true, false);
	}
	
	/**
	 * Send a request to the server to obtain the users cache location
	 * 
	 * @param requestUrl the URL to send the request to
	 * @param username the username of the user in need of a cache location
	 * @return the cache location received in JSON from the server. null if none obtained or an exception occurred.
	 * @throws Exception 
	 */
	public String sendCacheLocationRequestForUser(String requestUrl, String username, boolean reattemptRequest, boolean ignoreProxy)
			throws Exception {
		HttpPost postRequest = new HttpPost(requestUrl);
		
		/* Add the username to the request body */
		List<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("username", username));
		postRequest.setEntity(new UrlEncodedFormEntity(params));

		CloseableHttpClient httpClient = null;
		
		try {
			// Proxy and certificate settings come from the settings manager, not from the proxy
			// fields of the LoginData.
			boolean usingClientCertificate = LauncherUtility.nullSafeIsUsingClientCertificate(settingsManager);
			String proxyHost = LauncherUtility.nullSafeGetProxyHostFromSettings(settingsManager);
			String proxyPort = LauncherUtility.nullSafeGetProxyPortFromSettings(settingsManager);
			
			/* Create the HTTP client, using the proxy settings unless they are to be ignored */
			if (!ignoreProxy && !StringUtility.nullOrEmpty(proxyHost) && !StringUtility.nullOrEmpty(proxyPort)) {
				httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(
						proxyHost,
						proxyPort,
						null,
						usingClientCertificate);
				
			} else if (ignoreProxy) {
				// Clear Proxy Settings
				httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(
						null,
						null,
						null,
						usingClientCertificate);
			} else {
				httpClient = HttpClientUtil.getHttpClient(usingClientCertificate);
			}

	
			CloseableHttpResponse response = httpClient.execute(postRequest);
			
			/* Ensure a response was retrieved */
			if (response == null) {
				log.error("No response was received when requesting the user's cache location. The default location will be used instead.");
				
				return null;
			}
			
			
			/* A status code other than 200 is logged, but the response body is still parsed */
			if (response.getStatusLine().getStatusCode() != 200) {
				log.error("Cache location request returned status code '" + response.getStatusLine().getStatusCode() + "' for server: '" + requestUrl + "'");
			} 
	
			/* Extract the response body as a String */
			try {
				String json = EntityUtils.toString(response.getEntity());
				
				/* The response must not be empty */
				if ((json == null) || json.isEmpty()) {
					return null;
				}
				
				/* Parse the JSON response */
				JsonParser parser = new JsonParser();
				// A malformed body or a body that is not a JSON object throws a Gson runtime
				// exception, not IOException or ParseException. It falls through to the outer
				// catch below and still yields null.
				JsonObject jsonObject = parser.parse(json).getAsJsonObject();
				
				/* Retrieve the relevant field from the parsed JSON */
				JsonElement cacheLocation = jsonObject.get("aerobahnCacheLocation");
				
				/* Verify that the JSON response was successfully parsed */
				if (cacheLocation != null) {
					// An explicit JSON null value throws here and also ends in the outer catch
					// with null. A missing field returns null through the else branch.
					return cacheLocation.getAsString();
				} else {
					// Information not parsed from JSON response
					return null;
				}
				
			} catch (IOException | ParseException e) {
				log.error("The following exception was thrown parsing the cache location request response. "
						+ "The default location will be used instead", e);
				
				return null;
			}
			
		} catch (ConnectException e) {
			// Retry once without the proxy settings, unless we retried already
			if (reattemptRequest && !ignoreProxy) {
				log.warn("The following exception occurred when requesting the user's cache location, so we'll try again with the proxy settings cleared", e);
				HttpClientUtil.clearProxySettings();
				// Retries once, and only after a ConnectException, with reattemptRequest false and
				// ignoreProxy true, so the recursion is at most one level deep. The retry builds
				// and closes its own client.
				return sendCacheLocationRequestForUser(requestUrl, username, false, true);
			} else {
				// Reached on the retried call, or when no retry was allowed. The proxy state is
				// reset before giving up and returning null.
				HttpClientUtil.resetProxyIntentionallyCleared();
				log.error("An exception was thrown while requesting the cache location. The default will be used instead.", e);
				return null;
			}
		} catch (Exception e) {
			log.error("An exception was thrown while requesting the cache location. The default will be used instead.", e);
			
			return null;	
		} finally {
			// Runs on every return path, including the early returns for a missing or unparsable
			// response.
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException ex) {
					log.error("Unable to close the HTTP Client due to the following exception: ", ex);
				}
			}
		}
	}
	
	/**
	 * Gets the hostname suitable for use in making requests to the Aerobahn services. This method will try to call 
	 * the configured Aerobahn server to get the hostname. If one could not be retrieved, then the hostname in the 
	 * login dialog is returned.
	 *
	 * @param siteHostname
	 *            the hostname associated with the Aerobahn server in the site configuration
	 * @param siteProtocol
	 *            the protocol (http:// or https://)
	 * @return
	 *            If the hostname can be retrieved from the server, that is returned. Otherwise, the value of 
	 *            {@code siteHostname} is returned.
	 */
	protected String getHostnameFromServerOrDefault(String siteHostname, String siteProtocol) {
		String hostname = null;

		// Call the hostname endpoint to get the hostname
		String hostnameEndpoint = siteProtocol + siteHostname + "/LoginServlet/hostname";
		
		if (log.isDebugEnabled()) {
			log.debug("Contacting hostname Endpoint: " + hostnameEndpoint);
		}
		
		HttpResponse hostnameResponse = aerobahnSettingsManager.requestHostnameAndReturnResponse(hostnameEndpoint, null, true, false);

		// A missing response or a non-200 status skips parsing and falls back to siteHostname.
		if (hostnameResponse != null) {
			if (hostnameResponse.getStatusLine().getStatusCode() == 200) {
				try {
					String hostnameJson = EntityUtils.toString(hostnameResponse.getEntity());

					if ((hostnameJson != null) && !hostnameJson.isEmpty()) {
						JsonObject jsonObject = new JsonParser().parse(hostnameJson).getAsJsonObject();
						// A body without a "hostname" field throws here. The catch below then
						// leaves hostname null, so the site hostname is used.
						hostname = jsonObject.get("hostname").getAsString();
					}
				} catch (Exception e) {
					log.error("An exception occurred while requesting the Aerobahn hostname from endpoint='" + hostnameEndpoint + "'", e);
					hostname = null;
				}
			}
		}
		
		if ((hostname == null) || hostname.isEmpty()) {
			hostname = siteHostname;
			log.warn("The hostname could not be requested from the aerobahn server, defaulting to the hostname from the dialog: " + hostname);
		}
		
		return hostname;
	}
	
	private LoginData createLoginData(AerobahnHostSettings hostSettings) {
		LoginData loginData = new LoginData();
		String protocol = (hostSettings.isHttps()) ?  "https://" : "http://";
		loginData.setUserName(hostSettings.getUsername());
		loginData.setAerobahnUrl(protocol + hostSettings.getHostname());
		
		if (hostSettings.getProxyPort() != null && hostSettings.getHostname() != null) {
			loginData.setProxyPort(hostSettings.getProxyPort().toString());
			loginData.setProxyHostname(hostSettings.getProxyHost());
		}
		
		loginData.setHttps(hostSettings.isHttps());
	
		if (hostSettings.getClientCertificateLocation() != null
				&& hostSettings.getClientCertificatePassword() != null){
			loginData.setUseClientCertificate(true);
			loginData.setClientCertificatePath(hostSettings.getClientCertificateLocation());
			// The stored password is Base64 text, decoded into bytes with the platform default
			// charset. Invalid Base64 throws IllegalArgumentException here.
			loginData.setClientCertificatePassword(new String(Base64.getDecoder().decode(hostSettings.getClientCertificatePassword())));
		}
		
		return loginData;
	}
	
	/**
	 * The list order is help button, text field, select button, clear button.
	 */
	public Collection<JComponent> getFocusableComponents() {
		return ListUtility.createList(new JComponent[] {cacheHelpButton,
				cacheLocationTextField,
				selectFileButton,
				clearCacheButton});
	}
}
