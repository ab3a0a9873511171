/*
 * Mutable holder for the values needed to log in and launch: server URL and protocol flag,
 * credentials, proxy host and port, client certificate path and password, a session id, and
 * advanced options such as cache location, extra parameters, memory sizes, display flags and a
 * date format index. Setters store values as given, without validation or conversion, and
 * getWebProtocol derives the scheme prefix from the https flag.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

public class LoginData {
  private String aerobahnUrl;
  private String userName;
  private String password;
  private boolean useLegacyLogin;
  /**
   * Same as Java's default, so a new instance never forces a login until setForceLogin(true) is
   * called.
   */
  private boolean forceLogin = false;
  private String proxyHostname;
  /**
   * Kept as text with no parsing or range check here, so any string, including an empty one, is
   * stored unchanged.
   */
  private String proxyPort;
  private boolean useClientCertificate;
  /**
   * Stays null until setSessionId is called.
   */
  private String sessionId;
  private boolean https;
  private String clientCertificatePath;
  /**
   * Held as a plain String in the same way as the login password.
   */
  private String clientCertificatePassword;
  //advanced options
  private String aerobahnCacheLocation;
  /**
   * Stored as one raw string; nothing here splits or checks it.
   */
  private String additionalParams;
  /**
   * Memory sizes are free text alongside minMem; no format or ordering between them is enforced.
   */
  private String maxMem;
  private String minMem;
  private boolean highResolutionDisplay;
  private boolean displayTimesInTheAirportLTZ;
  private boolean aeroahnAlwaysOnTop;
  private boolean highlightEditableFields;
  /**
   * Defaults to 0 when never set; no bounds check is made against any list of formats.
   */
  private int dateFormatIndex;
  private boolean useSysAdminSettings;

  public String getAerobahnUrl() {
    return aerobahnUrl;
  }

  public void setAerobahnUrl(String aerobahnUrl) {
    this.aerobahnUrl = aerobahnUrl;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean isUseLegacyLogin() {
    return useLegacyLogin;
  }

  public void setUseLegacyLogin(boolean useLegacyLogin) {
    this.useLegacyLogin = useLegacyLogin;
  }

  public boolean isForceLogin() {
    return forceLogin;
  }

  public void setForceLogin(boolean forceLogin) {
    this.forceLogin = forceLogin;
  }

  public String getProxyHostname() {
    return proxyHostname;
  }

  public void setProxyHostname(String proxyHostname) {
    this.proxyHostname = proxyHostname;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
  }

  /**
   * Reads the same field as isUseClientCertificate, so the two getters always agree.
   */
  public boolean useClientCertificate() {
    return useClientCertificate;
  }

  public void setUseClientCertificate(boolean useClientCertificate) {
    this.useClientCertificate = useClientCertificate;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() { return sessionId; }

  public boolean isHttps() {
    return https;
  }

  public void setHttps(boolean https) {
    this.https = https;
  }

  public String getWebProtocol() {
    if (isHttps()) {
      return "https://";
    } else {
      return "http://";
    }
  }

  public String getClientCertificatePath() {
    return clientCertificatePath;
  }

  public void setClientCertificatePath(String clientCertificatePath) {
    this.clientCertificatePath = clientCertificatePath;
  }

  public String getClientCertificatePassword() {
    return clientCertificatePassword;
  }

  public void setClientCertificatePassword(String clientCertificatePassword) {
    this.clientCertificatePassword = clientCertificatePassword;
  }

  /**
   * Second accessor for useClientCertificate, in the is-prefixed bean form.
   */
  public boolean isUseClientCertificate() {
    return useClientCertificate;
  }

  public String getAerobahnCacheLocation() {
    return aerobahnCacheLocation;
  }

  public void setAerobahnCacheLocation(String aerobahnCacheLocation) {
    this.aerobahnCacheLocation = aerobahnCacheLocation;
  }

  public String getAdditionalParams() {
    return additionalParams;
  }

  public void setAdditionalParams(String additionalParams) {
    this.additionalParams = additionalParams;
  }

  public String getMaxMem() {
    return maxMem;
  }

  public void setMaxMem(String maxMem) {
    this.maxMem = maxMem;
  }

  public String getMinMem() {
    return minMem;
  }

  public void setMinMem(String minMem) {
    this.minMem = minMem;
  }

  public boolean isHighResolutionDisplay() {
    return highResolutionDisplay;
  }

  public void setHighResolutionDisplay(boolean highResolutionDisplay) {
    this.highResolutionDisplay = highResolutionDisplay;
  }

  public boolean isDisplayTimesInTheAirportLTZ() {
    return displayTimesInTheAirportLTZ;
  }

  public void setDisplayTimesInTheAirportLTZ(boolean displayTimesInTheAirportLTZ) {
    this.displayTimesInTheAirportLTZ = displayTimesInTheAirportLTZ;
  }

  public boolean isAeroahnAlwaysOnTop() {
    return aeroahnAlwaysOnTop;
  }

  public void setAeroahnAlwaysOnTop(boolean aeroahnAlwaysOnTop) {
    this.aeroahnAlwaysOnTop = aeroahnAlwaysOnTop;
  }

  public boolean isHighlightEditableFields() {
    return highlightEditableFields;
  }

  /**
   * Booleans in this class all start false until their setters are called.
   */
  public void setHighlightEditableFields(final boolean highlightEditableFields) {
    this.highlightEditableFields = highlightEditableFields;
  }

  public int getDateFormatIndex() {
    return dateFormatIndex;
  }

  public void setDateFormatIndex(int dateFormatIndex) {
    this.dateFormatIndex = dateFormatIndex;
  }

  public boolean isUseSysAdminSettings() {
    return useSysAdminSettings;
  }

  public void setUseSysAdminSettings(boolean useSysAdminSettings) {
    this.useSysAdminSettings = useSysAdminSettings;
  }
}
