/*
 * Starts the launcher. A static initializer sets logging properties before the logger is created,
 * then points the SSL key and trust stores at Windows certificate stores. main installs
 * uncaught-exception handling and, on the EDT, builds the launcher and login dialog and shows it.
 * When update checks are enabled, a SwingWorker initializes the SSL context and runs
 * LauncherVersionManager off the EDT, storing its results in static fields that done() reads back
 * on the EDT to start an update before completing setup; otherwise setup is completed at once.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.EventQueue;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {

  private static final Log log;

  /**
   * Written by the worker's background thread and read in done(), which runs only after
   * doInBackground has returned.
   */
  private static boolean updateAvailable = false;
  private static String currentVersion;

  static {
    // Seconds since the epoch, set before the logger below is created.
    System.setProperty("current_time", String.valueOf(System.currentTimeMillis() / 1000));
    System.setProperty("log4j2.configurationFile", "log4j2.xml");
    System.setProperty("org.apache.commons.logging.LogFactory",
        "org.apache.commons.logging.impl.Log4jApiLogFactory");
    System.setProperty("org.ops4j.pax.logging.DefaultServiceLog.level", "WARN");

    // the logger is created only after the logging properties above are set
    log = LogFactory.getLog(Main.class);

    // "NONE" means no keystore file; the Windows-my and Windows-ROOT types use the Windows
    // personal and root certificate stores instead.
    System.setProperty("javax.net.ssl.keyStore", "NONE");
    System.setProperty("javax.net.ssl.keyStoreType", "Windows-my");
    System.setProperty("javax.net.ssl.trustStore", "NONE");
    System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
  }

  public static void main(final String[] args) {
    // Covers uncaught exceptions on any thread; the property below names the same handler class
    // for AWT event dispatch.
    Thread.setDefaultUncaughtExceptionHandler(new AerobahnLoginClient.ExceptionHandler());
    System.setProperty("sun.awt.exception.handler", AerobahnLoginClient.ExceptionHandler.class.getName());
    SettingsManager settingsManager = new SettingsManager();

    Runnable runnable = () -> {
      try {
        NetworkSettingsManager networkSettingsManager = new NetworkSettingsManager();
        AerobahnLauncher aerobahnLauncher = new AerobahnLauncher(settingsManager);
        AerobahnLoginClient dialog = new AerobahnLoginClient(aerobahnLauncher, settingsManager);
        aerobahnLauncher.setAerobahnLoginClient(dialog);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        // collapse the advanced options panel on load
        dialog.advancedOptionsPane.toggleVisibility(false);

        // Whenever the advanced options panel changes size, the dialog height follows its
        // preferred height while the width is kept.
        dialog.advancedOptionsPane.addComponentListener(new ComponentListener() {

          @Override
          public void componentResized(ComponentEvent e) {
            dialog.setSize(dialog.getWidth(), dialog.getPreferredSize().height);
          }

          @Override
          public void componentMoved(ComponentEvent e) {
          }

          @Override
          public void componentShown(ComponentEvent e) {
          }

          @Override
          public void componentHidden(ComponentEvent e) {
          }
        });

        dialog.setLocationRelativeTo(null);
        dialog.addWindowListener(new AerobahnLoginClient.LoginDialogClosingListener(dialog));
        dialog.setVisible(true);

        // bring the dialog to the front once it is shown
        EventQueue.invokeLater(() -> {
          dialog.toFront();
          dialog.repaint();
        });

        // With update checks off, the SSL context is not initialized here, since that only happens
        // in the worker branch below.
        if (!settingsManager.getCheckForUpdates()) {
          log.info("Skipping update check");
          EventDispatchThreadExecutionUtility.invokeNowOrLaterOnEDT(dialog::setupCompleted);
        }
        else {
          // Use a SwingWorker thread to perform the download
          SwingWorker worker = new SwingWorker<ImageIcon[], Void>() {
            // This is the method being executed in background (i.e. NOT on the EDT)
            @Override
            public ImageIcon[] doInBackground() {
              try {
                log.info("Initializing SSLContext");
                // A failure here is logged, and the update check still runs.
                networkSettingsManager.initializeSslContext(settingsManager, dialog);
                log.info("Finished Initializing SSLContext");
              }
              catch (Exception e) {
                log.error("An exception was thrown initializing the SslContext: ", e);
              }
              // Called from the background thread, not the EDT.
              dialog.updateCoverPanel("Checking for update");

              if (log.isDebugEnabled()) {
                log.debug("Checking for update with update site: " + settingsManager.getUpdateSite());
              }

              // Network access and directory checks happen here, which is why this runs inside
              // doInBackground.
              updateAvailable = LauncherVersionManager.checkForUpdate(settingsManager, settingsManager.getUpdateSite());
              currentVersion = LauncherVersionManager.getLauncherVersion();

              if (log.isDebugEnabled()) {
                log.debug("Currently on version " + currentVersion + ", checking for update, update available? "
                    + updateAvailable);
              }

              // The ImageIcon[] result is always null; done() relies only on the static fields.
              return null;
            }

            // here we handle the result of the computation back on the EDT
            @Override
            public void done() {
              // performUpdate runs before setupCompleted, and setupCompleted runs whether or not
              // an update was found.
              if (updateAvailable) {
                dialog.performUpdate();
              }

              dialog.setupCompleted();
            }
          };
          worker.execute();
        }
      }
      catch (Exception e) {
        // Catches failures while building or showing the dialog; work done later by the worker is
        // not covered by this handler.
        System.out.println("Oops:");
        e.printStackTrace();
        log.error("Exception: ", e);
      }
    };

    // Initialise and start GUI in EDT only if not already in it
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }
  }

}
