/*
 * Decides whether the launcher should update itself by comparing its own version with the one
 * published at an update site. getLauncherVersion lazily reads the first line of
 * launcher_version.txt from the classpath into the shared static currentVersion and the
 * "launcher.version" system property. checkForUpdate requires a writable working directory,
 * removes a leftover getdownTmp directory, then fetches the remote version file, retrying once
 * with the proxy cleared and restoring proxy settings if that also fails. It stores the remote
 * version in availableVersion, returns false when a stored preference declines exactly that
 * version, and otherwise leaves the decision to isAvailableVersionGreaterThan, which compares
 * dot/hyphen-separated numeric segments and ranks SNAPSHOT below a release.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.lib.networkutilities.HttpClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LauncherVersionManager {
  private static final Log log = LogFactory.getLog(LauncherVersionManager.class.getName());

  /**
   * Preferences key whose value is compared case-insensitively with the remote version; when the
   * key is absent "NIL" is used, which never matches a valid version.
   */
  public static final String LAST_CHECKED_PREFERENCE_STRING = "aerobahn.launcher.lastUpdateCheckDenied";

  /**
   * Character class of backslash, dot and hyphen, so "1.2-SNAPSHOT.3" splits into 1, 2, SNAPSHOT,
   * 3.
   */
  private static final String SPLIT_REGEX = "[\\\\.-]";

  /**
   * Accepts forms such as "1.10.2", "1.2-SNAPSHOT" and "1.2-SNAPSHOT.3"; both versions are trimmed
   * before being matched against it.
   */
  private static final String VERSION_STRING_REGEX = "[0-9]+(\\.[0-9]+)*(-SNAPSHOT(\\.[0-9]*)?)?";

  /**
   * Null until launcher_version.txt has been read successfully; if reading fails it stays null and
   * every getLauncherVersion call tries again.
   */
  public static String currentVersion = null;
  /**
   * Set by checkForUpdate only after a non-empty remote response is parsed, so it keeps the value
   * from the last such check.
   */
  public static String availableVersion = null;

  private LauncherVersionManager() {
  }

  /**
   * An empty resource makes readLine return null, and the resulting NullPointerException from trim
   * is caught by the generic handler and logged, leaving currentVersion null.
   */
  private static void setLauncherVersion() {

    URL launcherVersion = AerobahnLoginClient.class.getClassLoader().getResource("launcher_version.txt");
    if (launcherVersion != null) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(launcherVersion.openStream()))) {
        // We only support the format version on the first line of the launcher_version.txt file
        String line = reader.readLine();
        System.setProperty("launcher.version", line.trim());
        currentVersion = line.trim();
      }
      catch (Exception ex) {
        log.error("Exception while trying to access launcher_version.txt, the launcher version will not be displayed: ", ex);
      }
    }
    else {
      log.error("Unable to find launcher_version.txt, the launcher version will not be displayed");
    }
  }

  /**
   * Returns true only when an update should be offered; along the way it may delete getdownTmp,
   * change proxy state and system properties, and set availableVersion.
   */
  public static boolean checkForUpdate(SettingsManager settingsManager, String updateUrl) {

    boolean canUpdate = true;
    String currentDirPath = System.getProperty("user.dir");
    File currentDir = new File(currentDirPath);
    try {
      // A missing or non-writable working directory, or any exception while checking it, ends the
      // check with false before any network access.
      if (!currentDir.exists() || !Files.isWritable(currentDir.toPath())) {
        canUpdate = false;
      }
    }
    catch (Exception e) {
      log.error("An exception was thrown while checking if the user has permissions to update: ", e);
      canUpdate = false;
    }

    if (!canUpdate) {
      log.info("The current user does not have the permissions to update, skipping update check");
      return false;
    }

    // Failure to delete the leftover directory is only logged; the version check still runs.
    File prevUpdateFile = new File(currentDir, "getdownTmp");
    if (prevUpdateFile.exists()) {
      try {
        FileUtils.deleteDirectory(prevUpdateFile);
      }
      catch (IOException e) {
        log.error("Unable to delete the getdownTmp directory when checking for updates ", e);
      }
    }

    boolean retryWithProxyCleared = false;
    // This local shadows the static field; calling getLauncherVersion also loads the static copy
    // if needed.
    String currentVersion = getLauncherVersion();
    String response = null;
    try {
      // Get initial response from remote file updating with settings
      response = Utility.getRemoteFileContents(settingsManager, updateUrl + "/aerobahnLauncher/launcher_version.txt",
          false, true);

      // If initial response was not a success, then retry read with proxy cleared
      if (response == null || response.isEmpty() || response.startsWith("ERROR")) {
        log.error("Unsuccessful response attempting to update launcher. We'll re-try with the proxy settings cleared: '"
            + response + "'");
        // Remembered so the failure branch below knows the proxy was cleared and must restore it.
        retryWithProxyCleared = true;

        response = Utility.getRemoteFileContents(settingsManager, updateUrl + "/aerobahnLauncher/launcher_version.txt",
            true, true);
      }
    }
    catch (Exception e) {
      // An exception leaves response at its last assigned value (null or the first failing
      // response), so control reaches the failure branch below.
      log.error("Unexpected exception thrown attempting to update launcher. Resetting proxy settings to settings", e);
    }

    // Null, empty or "ERROR"-prefixed responses, after the optional retry, all yield false.
    if (response == null || response.isEmpty() || response.startsWith("ERROR")) {
      log.error("No update available, response: " + response);

      // Reset proxy settings after failed update
      if (retryWithProxyCleared) {
        // Host and port are read from the settings before HttpClientUtil's proxy state is cleared;
        // the JVM proxy properties are overwritten only when both are non-empty and otherwise keep
        // their current values.
        String settingsProxyHost = settingsManager.getDefaultProxyHost();
        String settingsProxyPort =
            settingsManager.getDefaultProxyPort() == null ? null : settingsManager.getDefaultProxyPort().toString();

        HttpClientUtil.clearProxySettings();
        HttpClientUtil.resetProxyIntentionallyCleared();
        log.info("Resetting proxy settings after unsuccessful update. Settings: " + settingsProxyHost + ":"
            + settingsProxyPort);

        // Also update system props proxy
        if (settingsProxyHost != null && !settingsProxyHost.isEmpty() && settingsProxyPort != null
            && !settingsProxyPort.isEmpty()) {
          System.setProperty("http.proxyHost", settingsProxyHost);
          System.setProperty("http.proxyPort", settingsProxyPort);

          System.setProperty("https.proxyHost", settingsProxyHost);
          System.setProperty("https.proxyPort", settingsProxyPort);
        }
      }

      return false;
    }

    // Only the first line counts: a response of "2.4.1\nnotes" gives an available version of
    // "2.4.1".
    String[] remoteTextContents = response.trim().split("\n");
    if (remoteTextContents.length == 0
        || com.saabsensis.lib.utilities.Utility.isNullOrEmpty(remoteTextContents[0])) {
      log.error("Not update due to invalid available version response: '" + response + "'");
      return false;
    }

    availableVersion = remoteTextContents[0];
    // If the user has an open pref to avoid updating this up specific version, then abort
    String lastCheckDenied =
        Preferences.userRoot().get(LAST_CHECKED_PREFERENCE_STRING, "NIL");
    // A user who declined version 2.4.1 is not offered 2.4.1 again, but a later 2.4.2 no longer
    // matches and is checked normally.
    if (lastCheckDenied.equalsIgnoreCase(availableVersion)) {
      return false;
    }

    return isAvailableVersionGreaterThan(availableVersion, currentVersion);
  }

  /**
   * Invalid or empty available versions never trigger an update, while an empty or invalid current
   * version always does; e.g. "1.10" vs "1.9" compares 1 = 1, then 10 > 9, giving true.
   */
  public static boolean isAvailableVersionGreaterThan(String availableVersion, String currentVersion) {
    if (availableVersion == null || availableVersion.isEmpty()) {
      return false;
    }
    if (!availableVersion.trim().matches(VERSION_STRING_REGEX)) {
      log.warn("Not updating due to invalid available version: " + availableVersion);
      return false;
    }

    if (currentVersion == null || currentVersion.isEmpty()) {
      return true;
    }
    if (!currentVersion.trim().matches(VERSION_STRING_REGEX)) {
      log.warn("Not updating due to invalid current version: " + currentVersion);
      return true;
    }

    String[] availableParts = availableVersion.trim().split(SPLIT_REGEX);
    String[] currentParts = currentVersion.trim().split(SPLIT_REGEX);

    int maxLength = Math.max(availableParts.length, currentParts.length);
    for (int i = 0; i < maxLength; i++) {

      // A missing segment becomes 0 via nullSafeGetInt, so "1.2" vs "1.2.1" compares 0 < 1 at the
      // third segment and returns false.
      String available = i < availableParts.length ? availableParts[i] : null;
      String current = i < currentParts.length ? currentParts[i] : null;

      // if one version contains snapshot we take the snapshot to be
      // lesser.
      if (!"SNAPSHOT".equals(available) && !"SNAPSHOT".equals(current)) {
        int availablePart = nullSafeGetInt(available);
        int currentPart = nullSafeGetInt(current);
        if (availablePart > currentPart) {
          return true;
        }
        if (availablePart < currentPart) {
          return false;
        }
        continue;
      }

      // If both contain "SNAPSHOT" (i.e. same up to this point)
      // then we take available to be NOT greater than current. If
      // only one contains "SNAPSHOT" then we take the one without it
      // to be the greater (e.g. 1.1-SNAPSHOT will not be greater
      // than 1.1 and 1.1 will be greater than 1.1-SNAPSHOT)
      if ("SNAPSHOT".equals(available) && "SNAPSHOT".equals(current)) {
        return false;
      }
      // Reached at the first SNAPSHOT segment, so later segments are never compared: "1.2" vs
      // "1.2-SNAPSHOT" gives true, the reverse false, and "1.2-SNAPSHOT.5" vs "1.2-SNAPSHOT.3"
      // gives false.
      return !"SNAPSHOT".equals(available);

    }
    // Every segment was equal, so equal versions never count as an update.
    return false;
  }

  /**
   * Synchronized so concurrent callers do not read the resource at the same time; it returns null
   * while the version cannot be loaded.
   */
  public static synchronized String getLauncherVersion() {
    if (currentVersion == null) {
      setLauncherVersion();
    }
    return currentVersion;
  }

  /**
   * Null, empty, non-numeric or out-of-int-range text such as "99999999999" all map to 0.
   */
  private static int nullSafeGetInt(String input) {
    if (input == null || input.isEmpty()) {
      return 0;
    }
    try {
      return Integer.parseInt(input);
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

}
