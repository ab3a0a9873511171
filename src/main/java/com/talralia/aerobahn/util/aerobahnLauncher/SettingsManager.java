/*
 * Keeps the launcher's settings in one LauncherPreferences object and stores it as a single JSON
 * string under the user root node of java.util.prefs. Settings are loaded as soon as the object is
 * built: stored JSON is read back with Gson, and if there is none, the separate keys of the older
 * login-dialog format are turned into host entries instead. Each getter and setter works on the
 * shared launcherPreferences object, so changes stay in memory until savePreferences writes them
 * back, drops hosts without nicknames and deletes the migrated old keys.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the loading and saving of the preferences.
 * 
 */
public class SettingsManager {
   /**
    * Preference key holding the whole serialized LauncherPreferences; loadPreferences and
    * savePreferences both use this one key.
    */
   public static final String AEROBAHN_LAUNCHER_SETTINGS = "aerobahn.launcher.settings";
   /**
    * Gson with default settings, used to read and write LauncherPreferences.
    */
   private Gson                         gson                = new GsonBuilder()
         .create();
   /**
    * Starts as a fresh LauncherPreferences so that migration from the old format has an object to
    * add hosts to; a successful JSON load replaces it.
    */
   private LauncherPreferences          launcherPreferences = new LauncherPreferences();

   public SettingsManager() {
      loadPreferences();
   }

   /**
    * Loads the preferences, falling back to the old preferences format when no
    * launcher settings are stored.
    */
   public void loadPreferences() {

      Preferences userPrefs = Preferences.userRoot();
      String settingsJson = userPrefs.get(AEROBAHN_LAUNCHER_SETTINGS, "");
      // An absent key gives the empty default here, so the first run, and any run after the key is
      // removed, migrates from the old keys.
      if ((settingsJson == null) || settingsJson.isEmpty()) {
         attemptToLoadFromOldPreferences();
      } else {

         launcherPreferences = gson.fromJson(settingsJson,
               LauncherPreferences.class);
      }

   }

   /**
    * This will load the preferences from the old preferences format.
    */
   private void attemptToLoadFromOldPreferences() {
      Preferences userPrefs = Preferences.userRoot();
      // Each old value is read once and copied into every host it creates, so every migrated host
      // gets the same username, certificate, protocol and proxy.
      final String username = userPrefs.get("aerobahn.loginDialog.username",
            null);
      // With no stored server list the empty default splits into one empty string, so one host
      // with an empty hostname and nickname is added; savePreferences later drops it because its
      // nickname is empty.
      final String[] availableHosts = userPrefs.get(
            "aerobahn.loginDialog.availableServers", "").split("::");
      final String webProtocol = userPrefs.get("aerobahn.loginDialog.webProtocol",
            "http://");
      final String certPath = userPrefs.get(
            "aerobahn.loginDialog.clientCertificatePath", null);
      final String certPass = userPrefs.get(
            "aerobahn.loginDialog.clientCertificatePassword", null);
      final String proxyHost = userPrefs.get("aerobahn.loginDialog.proxyHostname",
            null);
      final String proxyPort = userPrefs.get("aerobahn.loginDialog.proxyPort",
            null);
      final String legacy = userPrefs.get("aerobahn.loginDialog.useLegacyLauncher",
            "FALSE");

      if (availableHosts.length > 0) {
         for (String host : availableHosts) {
            AerobahnHostSettings aerobahnHostSettings = new AerobahnHostSettings();
            aerobahnHostSettings.setHostname(host);
            aerobahnHostSettings.setNickname(host);
            aerobahnHostSettings.setUsername(username);
            aerobahnHostSettings
                  .setHttps("https://".equalsIgnoreCase(webProtocol));
            aerobahnHostSettings.setClientCertificateLocation(certPath);
            aerobahnHostSettings.setClientCertificatePassword(certPass);
            aerobahnHostSettings.setProxyHost(proxyHost);
            // The port is set only when the trimmed text is all digits, so a missing, blank or
            // non-numeric port leaves it unset rather than throwing.
            if ((proxyPort != null) && StringUtils.isNumeric(proxyPort.trim())) {
               aerobahnHostSettings.setProxyPort(Integer.parseInt(proxyPort.trim()));
            }
            // Boolean.valueOf is true only for "true" in any case, so the "FALSE" default and any
            // other text give false.
            aerobahnHostSettings.setLegacyConnection(Boolean.valueOf(legacy));

            launcherPreferences.addHost(aerobahnHostSettings);
         }
      }

      // set up the defaults
      launcherPreferences.setDefaultProxyHost(proxyHost);
      if ((proxyPort != null) && StringUtils.isNumeric(proxyPort.trim())) {
         launcherPreferences.setDefaultProxyPort(Integer.parseInt(proxyPort
               .trim()));
      }
      // ignore the default cert file and password
      final String currentHost = userPrefs.get("aerobahn.loginDialog.server",
            null);
      if (currentHost != null) {
         // Works as a nickname lookup because each migrated host has its nickname set to its
         // hostname.
         launcherPreferences.setCurrentHostByNickname(currentHost);
      }
   }

   /**
    * Deletes the old login-dialog keys read during migration, so they no longer sit beside the
    * JSON key once the settings are saved in the new format.
    */
   private void clearOldPreferences() {
      Preferences userPrefs = Preferences.userRoot();

      userPrefs.remove("aerobahn.loginDialog.username");
      userPrefs.remove("aerobahn.loginDialog.availableServers");
      userPrefs.remove("aerobahn.loginDialog.webProtocol");
      userPrefs.remove("aerobahn.loginDialog.clientCertificatePath");
      userPrefs.remove("aerobahn.loginDialog.clientCertificatePassword");
      userPrefs.remove("aerobahn.loginDialog.proxyHostname");
      userPrefs.remove("aerobahn.loginDialog.proxyPort");
      userPrefs.remove("aerobahn.loginDialog.useLegacyLauncher");

   }

   /**
    * Saves the properties to preferences.
    */
   public void savePreferences() {
      Preferences userPrefs = Preferences.userRoot();
      // Loops over a copy because removeHost changes the preferences' own list, which this loop
      // must not iterate while it is being changed.
      List<AerobahnHostSettings> hostList = new ArrayList<AerobahnHostSettings>(
            launcherPreferences.getHostList());
      // clean out any hosts without nicknames.
      for (AerobahnHostSettings aerobahnHostSettings : hostList) {
         // A nickname that is null or empty counts as missing, since hosts are found by nickname.
         if ((aerobahnHostSettings.getNickname() == null)
               || aerobahnHostSettings.getNickname().isEmpty()) {
            launcherPreferences.removeHost(aerobahnHostSettings);
         }
      }
      if (launcherPreferences != null) {
         String json = gson.toJson(launcherPreferences);
         userPrefs.put(AEROBAHN_LAUNCHER_SETTINGS, json);
         // the settings are stored in the new format, so the migrated old keys can go
         clearOldPreferences();
      } else if (userPrefs.get(AEROBAHN_LAUNCHER_SETTINGS, null) != null) {
         // With no preferences object, any stored JSON is removed, so the next load falls back to
         // the old-format keys.
         userPrefs.remove(AEROBAHN_LAUNCHER_SETTINGS);
      }

   }

   public void setUpdateSite(String updateSite) {
      launcherPreferences.setUpdateSite(updateSite);
   }

   public void clearDefaultProxySettings() {
      launcherPreferences.setDefaultProxyHost(null);
      launcherPreferences.setDefaultProxyPort(null);

   }

   public void clearDefaultCertificateSettings() {
      launcherPreferences.setDefaultClientCertificateFile(null);
      launcherPreferences.setDefaultClientCertificatePassword(null);
   }

   public void setDefaultProxySettings(String host, Integer port) {
      launcherPreferences.setDefaultProxyHost(host);
      launcherPreferences.setDefaultProxyPort(port);
   }

   public AerobahnHostSettings getCurrentHost() {
      // The preferences store the current host as a nickname, and this turns it into the matching
      // settings object.
      return launcherPreferences.getHostForNickName(launcherPreferences
            .getCurrentHost());
   }

   /**
    * Simply sets the nick name of the current host. Will create a new host with
    * good initial values if this host is not yet found.
    * 
    * @param nickname
    */
   public void setCurrentHost(String nickname) {
      // Order matters: generateNewHost copies from the host that is current before this call, so
      // the new host starts with the settings of the previously selected host.
      AerobahnHostSettings newHost = getHostForNickName(nickname);
      if (newHost == null) {
         newHost = generateNewHost(nickname);
         launcherPreferences.addHost(newHost);
      }
      launcherPreferences.setCurrentHost(newHost);
   }

   private AerobahnHostSettings generateNewHost(String hostname) {
      // Built from the current host's settings, with only hostname and nickname then changed, both
      // set to the given name.
      AerobahnHostSettings settings = new AerobahnHostSettings(launcherPreferences.getHostForNickName(launcherPreferences.getCurrentHost()));
      settings.setHostname(hostname);
      settings.setNickname(hostname);
      return settings;
   }

   public Collection<AerobahnHostSettings> getSavedHosts() {
      // Returns a new list, so callers adding to or removing from it do not change the stored
      // hosts.
      return new ArrayList<AerobahnHostSettings>(
            launcherPreferences.getHostList());
   }

   public AerobahnHostSettings getHostForNickName(String nickname) {
      return launcherPreferences.getHostForNickName(nickname);
   }

   public void addHost(AerobahnHostSettings newSettings) {
      // Like every other change made here, this stays in memory until savePreferences runs.
      launcherPreferences.addHost(newSettings);
   }

   public void removeHost(String nickname) {
      // Removes by nickname; savePreferences also removes any host whose nickname is empty.
      launcherPreferences.removeHostByNickName(nickname);
   }

   public String getUpdateSite() {
      return launcherPreferences.getUpdateSite();

   }

   public boolean getCheckForUpdates() {
      return launcherPreferences.isCheckForUpdates();
   }
   
   public void setCheckForUpdates(boolean checkForUpdates) {
      launcherPreferences.setCheckForUpdates(checkForUpdates);
   }

   public String getDefaultProxyHost() {
      return launcherPreferences.getDefaultProxyHost();
   }

   public Integer getDefaultProxyPort() {
      return launcherPreferences.getDefaultProxyPort();
   }

   public String getDefaultClientCertificateFile() {
      return launcherPreferences.getDefaultClientCertificateFile();
   }

   public void setDefaultClientCertificateFile(
         String defaultClientCertificateFile) {
      launcherPreferences
            .setDefaultClientCertificateFile(defaultClientCertificateFile);
   }

   public String getDefaultClientCertificatePassword() {
      return launcherPreferences.getDefaultClientCertificatePassword();
   }

   public void setDefaultClientCertificatePassword(
         String defaultClientCertificatePassword) {
      launcherPreferences
            .setDefaultClientCertificatePassword(defaultClientCertificatePassword);
   }
   
   public boolean isAerobahnLoginPortalEnabled(){
      // Reads the single sign-on flag; setSingleSignOnEnabled is its matching setter.
      return launcherPreferences.isSingleSignOnEnabled();
   }
   
   public void setSingleSignOnEnabled(boolean loginPortalEnabled){
      launcherPreferences.setSingleSignOnEnabled(loginPortalEnabled);
   }
   
   public String getLoginPortalHostname(){
      return launcherPreferences.getLoginPortalHostname();
   }
   
   public void setLoginPortalHostname(String loginPortalHostname){
      launcherPreferences.setLoginPortalHostname(loginPortalHostname);
   }
   
   public boolean useIdentityProviderForLogin(){
      return launcherPreferences.isUseIdentityProviderForLogin();
   }
   
   public void setUseIdentityProviderForLogin(boolean useIdentityProviderForLogin){
      launcherPreferences.setUseIdentityProviderForLogin(useIdentityProviderForLogin);
   }
   
   public String getSingleSignOnAerobahnUsername(){
      return launcherPreferences.getSingleSignOnAerobahnUsername();
   }
   
   public void setSingleSignOnAerobahnUsername(String singleSignOnAerobahnUsername){
      launcherPreferences.setSingleSignOnAerobahnUsername(singleSignOnAerobahnUsername);
   }
      
   public String getSingleSignOnIdentityProvider(){
      // Gives the identity provider stored in the preferences under the single sign-on name.
      return launcherPreferences.getIdentityProvider();
   }

   public void setSingleSignOnIdentityProvider(String identityProvider) {
      launcherPreferences.setIdentityProvider(identityProvider);
   }
}
