/*
 * Makes three HTTP requests for login: a POST of the username and password as a form, a GET for
 * the hostname, and a GET of the text at the host URL plus /getdown/clientVersion.txt. When a
 * request gets a non-200 status (and, for the version request, also when it throws) and
 * reattemptRequest is set, the method calls HttpClientUtil.clearProxySettings and calls itself
 * with reattemptRequest false and ignoreProxy true, so it retries at most once. Status text goes
 * to the LoginStatusUpdater before requests and retries, and IO failures and bad status codes come
 * back as null.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class AerobahnSettingsManager {
	
	private static final Log log = LogFactory.getLog(AerobahnSettingsManager.class);
	
	/**
	 * statusUpdater must not be null here, unlike in the hostname request. ignoreProxy only
	 * changes the status text; the fluent Request call never receives it. The method returns null
	 * for a null response, for a non-200 status once retries are used up, or for an IOException,
	 * because response is still null when execute throws.
	 */
	public HttpResponse requestUserSettingsAndReturnResponse(String theUsername, String thePassword, String endpoint, LoginStatusUpdater statusUpdater, boolean reattemptRequest, boolean ignoreProxy) {
		HttpResponse response = null;
		try {
			String updateMessage = "Requesting the user settings...";
			if (ignoreProxy) {
				updateMessage = updateMessage + " (ignoring proxy)";
			}
			statusUpdater.setStatus(updateMessage);
			response = Request.Post(endpoint)
				.bodyForm(Form.form()
				.add("username", theUsername)
				.add("password", thePassword)
				.build()).execute().returnResponse();
			
			if (response == null) {
				if (log.isDebugEnabled()) {
					log.debug("The Response was null when attempting to get the SysAdmin user settings from: " + endpoint);
				}
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() != 200) {
				// Any non-200 code triggers the single retry; the recursive call passes false, so
				// a second failure returns null.
				if (reattemptRequest) {
					log.warn("Received a " + response.getStatusLine().getStatusCode() + " response code for " + endpoint + ", so we'll try again with the proxy settings cleared");
					statusUpdater.setStatus("Request Timed Out... Clearing Proxy Settings");
					HttpClientUtil.clearProxySettings();
					return requestUserSettingsAndReturnResponse(theUsername, thePassword, endpoint, statusUpdater, false, true);
				}
				if (log.isDebugEnabled()) {
					log.debug("The Response from: " + endpoint + "did not return the status code 200 and instead returned: " + response.getStatusLine().getStatusCode());
				}
				return null;
			}
			
		} catch (IOException e) {
			log.error("Unable to get the SysAdmin user settings due to the following exception: " + e);
		}
		
		return response;
	}
	
	/**
	 * Same flow as the settings request but with a plain GET, and a null statusUpdater is allowed,
	 * which just skips the status messages.
	 */
	public HttpResponse requestHostnameAndReturnResponse(String endpoint, LoginStatusUpdater statusUpdater, boolean reattemptRequest, boolean ignoreProxy) {
		HttpResponse response = null;
		try {
			if (statusUpdater != null) {
				String updateMessage = "Requesting the hostname...";
				if (ignoreProxy) {
					updateMessage = updateMessage + " (ignoring proxy)";
				}
				statusUpdater.setStatus(updateMessage);
			}
	            response = Request.Get(endpoint).execute().returnResponse();
	            if (response == null) {
	            	if (log.isDebugEnabled()) {
	            		log.debug("The Response was null when attempting to get the hostname from: " + endpoint);
	            	}
	            	return null;
	            }
	            if (response.getStatusLine().getStatusCode() != 200) {
	            	if (reattemptRequest) {
	            		log.warn("Received a " + response.getStatusLine().getStatusCode() + " response code for " + endpoint + ", so we'll try again with the proxy settings cleared");
	            		if (statusUpdater != null) {
	            			statusUpdater.setStatus("Request Timed Out... Clearing Proxy Settings");
	            		}
	            		HttpClientUtil.clearProxySettings();
	            		return requestHostnameAndReturnResponse(endpoint, statusUpdater, false, true);
	            	}
	            	if (log.isDebugEnabled()) {
	            		log.debug("The Response from: " + endpoint + "did not return the status code 200 and instead returned: " + response.getStatusLine().getStatusCode());
	            	}
	            	return null;
	            }
	            
		} catch (IOException e) {
			log.error("Unable to get the hostname from the server due to the following exception: " + e);
		}
		
		return response;
	}
	
	/**
	 * Allows one retry without the proxy and turns any exception that escapes it into null.
	 */
	public String requestAerobahnServerVersion(LoginData loginData, LoginStatusUpdater statusUpdater) {
		try {
			return requestAerobahnServerVersionAndReturnResponse(loginData, statusUpdater, true, false);
		} catch (Exception e) {
			log.error("An exception was thrown requesting the Aerobahn Server Version.");
		}
		return null;
	}
	
	
	public String requestAerobahnServerVersionAndReturnResponse(LoginData loginData, LoginStatusUpdater statusUpdater, boolean reattemptRequest, boolean ignoreProxy) {
		HttpGet httpGet = new HttpGet(loginData.getAerobahnUrl() + "/getdown/clientVersion.txt");
		
		// ignoreProxy is passed on to LauncherUtility.createHttpClient, unlike the other two
		// requests, where it only changes the status text.
		CloseableHttpClient httpClient = LauncherUtility.createHttpClient(loginData, ignoreProxy);
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(httpGet);
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					// A 200 response with no entity returns null without a retry; this
					// IOUtils.toString overload reads the body with the platform default charset.
					return IOUtils.toString(httpEntity.getContent());
				}
			} else if (reattemptRequest && !ignoreProxy) {
				log.warn("Received a " + (response != null ? response.getStatusLine().getStatusCode() : -1) + " response code for " + loginData.getAerobahnUrl() + 
						", so we'll try again with the proxy settings cleared");
            			HttpClientUtil.clearProxySettings();
            			if (statusUpdater != null) {
            				statusUpdater.setStatus("Invalid Login Response... Clearing Proxy Settings");
            			}
            			return requestAerobahnServerVersionAndReturnResponse(loginData, statusUpdater, false, true);
			}
		} catch (Exception e) {
			log.warn("Exception thrown requesting aerobahn server version:", e);
			// An exception, such as a connect failure, gets the same single retry as a bad status.
			if (reattemptRequest && !ignoreProxy) {
	            		HttpClientUtil.clearProxySettings();
	            		if (statusUpdater != null) {
	            			statusUpdater.setStatus("Request Timed Out... Clearing Proxy Settings");
	            		}
	            		return requestAerobahnServerVersionAndReturnResponse(loginData, statusUpdater, false, true);
			}
		}
		finally {
			// Runs after any recursive retry has returned, so the first client stays open until
			// the retry has finished; close errors are swallowed so they cannot replace the
			// result.
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (Exception e) {
					// close failures are ignored
				}
			}
		}
		
		return null;
	}

}
