package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509KeyManager;
import com.saabsensis.lib.networkutilities.ssl.CompositeX509TrustManager;
import com.saabsensis.lib.networkutilities.ssl.SSLSocketFactoryUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class Utility {

	private static final Log log = LogFactory.getLog(Utility.class);

	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	
	public static final int DEFAULT_MIN_PROXY_PORT = 1;
	/**
	 * These are the bounds of a valid TCP port number.
	 */
	public static final int DEFAULT_MAX_PROXY_PORT = 65535;

	public static final int DEFAULT_MAX_MEM = 8192;
	public static final int DEFAULT_MIN_MEM = 128;

	public static final String[] DATE_OPTIONS = {"MM/DD/YYYY", "MM-DD-YYYY", "MM.DD.YYYY", "MMM/DD/YYYY", "MMM-DD-YYYY",
			"MMM.DD.YYYY", "DD/MM/YYYY", "DD-MM-YYYY", "DD.MM.YYYY", "DD/MMM/YYYY",
			"DD-MMM-YYYY", "DD.MMM.YYYY", "YYYY/MM/DD", "YYYY-MM-DD", "YYYY.MM.DD",
			"YYYY/MMM/DD", "YYYY-MMM-DD", "YYYY.MMM.DD"};

	public static final String[] VARIABLES = {"%LOCALAPPDATA%", "%HOMEPATH%", "%ProgramFiles%", "%ProgramData%"};

	public static final Color BACKGROUND_COLOR = new Color(245, 244, 235);

	public static String getRemoteFileContentsIgnoringCertificate(SettingsManager settingsManager, String strRequest, boolean ignoreProxy) {
		return getRemoteFileContents(settingsManager, strRequest, ignoreProxy, true);
	}

	public static String getRemoteFileContents(SettingsManager settingsManager, String strRequest, boolean ignoreProxy) {
		return getRemoteFileContents(settingsManager, strRequest, ignoreProxy, false);
	}

	/**
	 * Attempts to get the contents of the specified request. If the request
	 * fails while using the proxy, it will be tried again with the proxy
	 * settings cleared.
	 *
	 * @param strRequest the request to attempt
	 * @param ignoreProxy does not get the content by proxy, if the request
	 * fails, no attempt will be be made to get the content by proxy.
	 * @param ignoreCertificate if set to true, the client certificate won't be used.  This is useful for when a client certificate has been provided but the server doesn't need it.
	 * @return the contents of the specified request.
	 */
	@SuppressWarnings("deprecation")
	public static String getRemoteFileContents(SettingsManager settingsManager, String strRequest, boolean ignoreProxy, boolean ignoreCertificate) {
		StringBuilder response = new StringBuilder();
		CloseableHttpClient httpClient = null;

		try {

			// Get the client cert and the password to go with it
			boolean useClientCert = (ignoreCertificate) ? false : useClientCertificate(settingsManager);
			if (useClientCert) {

				String pw = getDecodedClientCertificatePassword(settingsManager.getDefaultClientCertificatePassword(),
						settingsManager.getDefaultClientCertificateFile());
				CompositeX509KeyManager compositeX509KeyManager = new CompositeX509KeyManager(new ArrayList<>());
				CompositeX509TrustManager compositeX509TrustManager = new CompositeX509TrustManager(new ArrayList<>());
				try {
					KeyStore keyStore = SSLSocketFactoryUtility.getKeyStore(settingsManager.getDefaultClientCertificateFile(), pw);
					if (keyStore != null) {
						// pw is non-null here because useClientCert is true only when both the
						// password and the certificate file are non-empty.
						X509KeyManager keyManager = SSLSocketFactoryUtility.getKeyManager("SunX509", keyStore, pw.toCharArray());
						if (keyManager != null) {
							// add to our list of key/trust managers
							compositeX509KeyManager.addKeyManager(keyManager);
						}
					}

					SSLContext sslContext = SSLSocketFactoryUtility.createSSLContext("", "", compositeX509KeyManager, compositeX509TrustManager);
					if (sslContext != null) {
						// modifying the default java libs sslcontext to the one just created.  From then on any sent ssl sockets will use our sslcontext
						SSLContext.setDefault(sslContext);
						if (log.isDebugEnabled()) {
							log.debug("Just set up the SSL socket factory for updates.");
						}
					}
				}
				catch (Throwable t) {
					log.error("Unable to initialize keystore/trust manager, the update will be attempted without a certificate:", t);
					// Falling back to no client certificate lets the update proceed; the flag is
					// passed on to the HTTP client built below.
					useClientCert = false;
				}
			}

			HttpGet httpGet = new HttpGet(strRequest);
			BasicCookieStore cookieStore = new BasicCookieStore();
			// The proxy is used only when the host is non-empty, the port is positive and the
			// caller has not asked to bypass it.
			if (settingsManager.getDefaultProxyHost() != null && !settingsManager.getDefaultProxyHost().isEmpty() && settingsManager.getDefaultProxyPort() != null && settingsManager.getDefaultProxyPort() > 0 && !ignoreProxy) {
				httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(settingsManager.getDefaultProxyHost(), settingsManager.getDefaultProxyPort().toString(), cookieStore, useClientCert);
			} else {
				if (ignoreProxy) {
					// The proxy-bypass path passes no proxy and no cookie store, so cookieStore is
					// unused here.
					httpClient = HttpClientUtil.getSslHttpClientWithProxyAndCookieStore(null, null, null, useClientCert);
				} else {
					httpClient = HttpClientUtil.getHttpClientWithCookieStore(useClientCert, cookieStore);
				}
			}
			// Cookies are ignored on this request whichever client was built.
			httpGet.setConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).build());
			CloseableHttpResponse getResponse = httpClient.execute(httpGet);
			if (getResponse.getStatusLine().getStatusCode() != 200) {
				if (!ignoreProxy) {
					log.warn("Received a " + getResponse.getStatusLine().getStatusCode() + " while attempting update, "
							+ "so we'll try again with the proxy settings cleared");
					HttpClientUtil.clearProxySettings();
					// The retry passes ignoreProxy as true, so it takes the other branch on
					// failure and recursion stops after one extra attempt.
					return getRemoteFileContents(settingsManager, strRequest, true, ignoreCertificate);
				} else {
					return "ERROR: Servlet returned status code " + getResponse.getStatusLine().getStatusCode();
				}
			}
			String text = EntityUtils.toString(getResponse.getEntity());
			getResponse.close();
			response.append(text);
		} catch (ClientProtocolException ex) {
			log.warn("The update host: " + settingsManager.getUpdateSite() + " was invalid, no changes will be made");
		} catch (Exception ex) {
			if (!ignoreProxy) {
				log.warn("The following exception occurred while checking for updates, "
						+ "so we'll try again with the proxy settings cleared", ex);
				HttpClientUtil.clearProxySettings();
				// Same single retry as for a non-200 status, but used when the request throws;
				// ClientProtocolException is caught above and is not retried.
				return getRemoteFileContents(settingsManager, strRequest, true, ignoreCertificate);
			} else {
				log.warn("Unexpected exception while checking for updates, no changes will be made:", ex);
			}
		} finally {
			// A failure while closing is ignored so that it cannot replace the result or exception
			// of the request.
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (IOException ignored) {
			}
		}

		// Callers get null for a failed or empty fetch, but a string starting with "ERROR:" for a
		// non-200 status once the proxy is already bypassed.
		return (response == null || response.toString().isEmpty()) ? null : response.toString();
	}


	/**
	 * Gets the protocol either http or https then add :// to
	 * the end of it and return results.
	 * @param urlString aerobahn server url that you would
	 * like to look for the protocol at the beginning of.
	 * @return the protocol that was found at the beginning.
	 */
	public static String getProtocol(String urlString) {
		return (urlString.startsWith("https")) ? HTTPS : HTTP;
	}


	/**
	 * Gets the host from a given url, if a directory location is specified
	 * it will strip it off.
	 * @param urlString aerobahn server url that you would like to look for
	 * the host at the beginning of.
	 * @return the host that was found at the beginning.
	 */
	public static String getAerobahnHost(String urlString) {
		String host;

		// Strip protocol off of the url
		host = urlString.replace(HTTP, "").replace(HTTPS, "");

		int index = host.indexOf('/');
		// index > 0 leaves a string that starts with '/' unchanged.
		if (index > 0) {
			host = host.substring(0, host.indexOf('/'));
		}

		return host;
	}


	public static String getJreArchitectureVersion(){

		String jreArchitecture = System.getProperty("sun.arch.data.model");
		// The property may be absent or hold another value, in which case null is returned.
		if("32".equals(jreArchitecture) || "64".equals(jreArchitecture)){

			return jreArchitecture + "-bit";
		}

		log.error("The JRE Architecture property was not 32, or 64, but was: \"" + jreArchitecture + "\". "
				+ "The JRE version will not be displayed");
		return null;
	}

	public static String getDecodedClientCertificatePassword(String clientCertificatePassword, String clientCertificateFile){

		if(!com.saabsensis.lib.utilities.Utility.isNullOrEmpty(clientCertificateFile)
				&& !com.saabsensis.lib.utilities.Utility.isNullOrEmpty(clientCertificatePassword))
		{
			// The stored password is Base64 text, decoded with the platform default charset; input
			// that is not valid Base64 throws IllegalArgumentException.
			return new String(Base64.getDecoder().decode(clientCertificatePassword));
		}
		return null;
	}


	/**
	 * Looks at the settings manager and determines if the client cert
	 * password exists and if the client cert file location exists.
	 *
	 * @param settingsManager manages the settings for the application.
	 * @return if the client certificate password exists and the
	 * certificate file exists, return true.
	 */
	public static boolean useClientCertificate(SettingsManager settingsManager){

		return !com.saabsensis.lib.utilities.Utility.isNullOrEmpty(settingsManager.getDefaultClientCertificatePassword()) &&
				!com.saabsensis.lib.utilities.Utility.isNullOrEmpty(settingsManager.getDefaultClientCertificateFile());
	}


	/**
	 * Moves the component to the proper location such that the
	 * component is placed on the screen that contains the location.
	 *
	 * @param location The location that the component would like to be displayed at.
	 * @param component component that to be displayed.
	 */
	public static void positionComponent(Point location, Component component) {
		component.setLocation(getOnScreenLocationForComponent(location, component));
	}


	/**
	 * Determines the proper location for a component such that the
	 * component is placed on the screen that contains the location.
	 *
	 * @param location The location that the component would like to be displayed at.
	 * @param component component that to be displayed.
	 * @return the updated location so that the screen is on the proper screen.
	 */
	public static Point getOnScreenLocationForComponent(Point location, Component component){

		GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] graphicsDevices = graphicsEnvironment.getScreenDevices();

		int xOffsetNeeded = 0;
        int yOffsetNeeded = 0;


        // This defaults to the primary screen at the origin and is used when no screen contains
        // the location.
        Rectangle displayExtents = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        for (int j = 0; j < graphicsDevices.length; j++) {
            GraphicsDevice gd = graphicsDevices[j];
            GraphicsConfiguration graphicsConfiguration = gd.getDefaultConfiguration();
            Rectangle screenBounds = graphicsConfiguration.getBounds();
            // If overlapping screens both contain the location, the last one in the device array
            // wins.
            if(screenBounds.contains(location)){

                Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);

                // Restrict to the usable desktop area (excluding the screen
                // insets) of the screen that contains the location.
                displayExtents =  new Rectangle(screenBounds.x + screenInsets.left, screenBounds.y + screenInsets.top, screenBounds.width - (screenInsets.right + screenInsets.left), screenBounds.height - (screenInsets.bottom + screenInsets.top));
            }
        }

		// The component is shifted left by its overflow past the right edge. For example, with
		// extents (0,0,1920,1040), a component 400 wide at x=1700 overflows by 180 and moves to
		// x=1520.
		if ((component.getBounds().width + location.x) > (displayExtents.x + displayExtents.width)) {
            xOffsetNeeded = (component.getBounds().width + location.x) - (displayExtents.x + displayExtents.width);
        }

        if ((component.getBounds().height + location.y) > (displayExtents.y + displayExtents.height)) {
            yOffsetNeeded = (component.getBounds().height + location.y) - (displayExtents.y + displayExtents.height);
        }

        // If that shift would cross the left edge, the offset is set so the resulting x is that
        // edge.
        if ((location.x - xOffsetNeeded) < displayExtents.getX()) {
            xOffsetNeeded = location.x - displayExtents.x;
        }

        if ((location.y - yOffsetNeeded) < displayExtents.getY()) {
            yOffsetNeeded = location.y - displayExtents.y;
        }

		return new Point(location.x - xOffsetNeeded, location.y - yOffsetNeeded);
	}


	/**
	 * Centers the "window" over the "component" so that the midpoint of the "window" and
	 * the midpoint of the "component" will be the same.
	 * @param component The component to center on.
	 * @param window The window to be centered over the "component".
	 */
	public static void centerWindowOverComponent(Component component, Window window) {
		Dimension componentSize = component.getSize();
		Dimension windowSize = window.getSize();
		// getLocationOnScreen throws IllegalComponentStateException if the component is not
		// showing.
		Point componentLocation = component.getLocationOnScreen();

		int x;
		if(componentSize.width > windowSize.width) {
			// Both branches equal componentLocation.x + (componentWidth - windowWidth) / 2. For
			// example, an 800-wide component and a 300-wide window give x + 250, while a 200-wide
			// component gives x - 50.
			x = (int) (componentLocation.x + ((componentSize.width - windowSize.width) / 2));
		} else {
			x = (int) (componentLocation.x - ((windowSize.width - componentSize.width) / 2));
		}

		int y;
		if(componentSize.height > windowSize.height) {
			y = (int) (componentLocation.y + ((componentSize.height - windowSize.height) / 2));
		} else {
			y = (int) (componentLocation.y - ((windowSize.height - componentSize.height) / 2));
		}

		Point windowLocation = new Point(x, y);
		// The result is still clamped to the screen that contains the computed point.
		positionComponent(windowLocation, window);

	}

	public static void centerWindowOverPoint(Point point, Window window){
		Dimension windowSize = window.getSize();
		// For example, a 400x300 window centred on (1000,500) is placed at (800,350) before
		// clamping.
		Point windowLocation = new Point((point.x - (int)(windowSize.width / 2.)), (point.y - (int)(windowSize.height / 2.)));
		positionComponent(windowLocation, window);
	}

	/**
	 * Centers a component on the screen. By default, it will center it on the primary screen.
	 * However, if the absolute flag is passed as false, it will center it half way.
	 * @param c The component that will be centered.
	 * @param absolute Whether to center it on the entire screen (true)
	 *                 or half way between the origin and the screen (false).
	 */
	public static void centerOnScreen(Component c, boolean absolute) {
		int width = c.getWidth();
		int height = c.getHeight();
		// Only the primary screen size is used, so on multi-screen setups this centres on the
		// primary screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screenSize.width / 2 - width / 2);
		int y = (screenSize.height / 2 - height / 2);
		if(!absolute) {
			// For example, with a 1920x1080 screen and a 400x300 component, the absolute position
			// (760,390) becomes (380,195).
			x /= 2;
			y /= 2;
		}
		c.setLocation(x, y);
	}

	/**
	 * Attempts to parse the input string to an integer. If there is a number
	 * format exception then it returns false.
	 * @param input what should be used to create an integer
	 * @return whether the input can be converted to a integer
	 */
	public static boolean isNumber(String input){
		try{
			// Null, blank input and values outside the int range all return false. For example,
			// "2147483648" returns false while "-5" and "+5" return true.
			Integer.parseInt(input);
			return true;
		} catch(NumberFormatException ex){
			return false;
		}
	}

	/**
	 * Displays a JOptionPane saying that minimum amount of memory must
	 * be smaller than the maximum amount of memory.
	 * @param parentComp parent component of the JOptionPane
	 */
	public static void displayRangeError(Component parentComp){

		// No comparison is made here; the caller decides when the range is invalid.
		JOptionPane.showMessageDialog(
				parentComp, "The Minimum Memory must be less than the Maximum Memory", "Error Message", JOptionPane.ERROR_MESSAGE);
	}
}
