/*
 * Offers the user a cache cleanup in a small dialog. Clear Cache runs the supplied
 * ClearCacheAction and maps its ClientCleanupResult to one of four messages. That message is shown
 * in a modal option pane on the event dispatch thread, and the dialog then closes itself. Cancel
 * closes the dialog without running the action. The action is fixed at construction and is the
 * dialog's only collaborator. initComponents builds the layout once and packs it to its preferred
 * size.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.saabsensis.aerobahn.clientCleanup.ClearCacheAction;
import com.saabsensis.aerobahn.clientCleanup.ClientCleanupResult;
import com.talralia.aerobahn.util.aerobahnLauncher.util.EventDispatchThreadExecutionUtility;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a dialog for handling client cleanup.
 *
 */
public class LauncherClientCleanupDialog extends JDialog {
    /**
     * Used only when showing the cleanup result fails.
     */
    private static final Log log = LogFactory.getLog(LauncherClientCleanupDialog.class);

    /** The success message. */
    private static final String SUCCESS_MESSAGE = "Cache cleared.  Please try to log in"
            + " again.";

    /** The Aerobahn Cache location access failure message. */
    private static final String AB_CACHE_FAILURE_MESSAGE = "Cleared only the Java Cache. The Aerobahn Cache Location"
            + " is not accessible or does not exist.";

    /** The Java Cache clear failure message. */
    private static final String JAVA_CACHE_FAILURE_MESSAGE = "Cleared only the Aerobahn Cache.  The Java Cache cannot be"
            + " cleared.<br>Please try to clear the cache from your Java control panel.<br>If you are unable to clear"
            + " the Java cache through the Java control panel, contact Example Systems, Inc. Customer Service.";

    /**
     * Other failure message. Both the Aerobahn Cache Location and
     * Java Cache locations have access and/or clear failures.
     */
    private static final String AB_AND_JAVA_CACHE_FAILURE_MESSAGE = "The Aerobahn Cache Location is not accessible or"
            + " does not exist.<br><br>The Java Cache cannot be cleared. Please try to clear the cache from your Java"
            + " control panel.<br>If you are unable to clear the Java Cache through the Java control panel, contact"
            + " Example Systems, Inc. Customer Service.";
    /**
     * The client cleanup display message.
     */
    private static final String CLIENT_CLEANUP_DISPLAY_MESSAGE = "Start-up problems"
            + " can be corrected by clearing the Java cache and the Aerobahn cache"
            + ". Aerobahn can take longer than usual to start up the first time"
            + " after you clear the cache. This is a one-time event.<br>Click Clear"
            + " Cache to start.";


    /** The content panel. */
    private JPanel contentPanel;

    /** The clear cache action to use. */
    private ClearCacheAction clearCacheAction;

    /**
     * Creates a <code>LauncherClientCleanupDialog</code> with the given
     * attributes.
     *
     * @param window the window
     * @param clearCacheAction the ClearCacheAction to use when handling
     *                         cache clear requests.
     */
    public LauncherClientCleanupDialog(Window window,
            ClearCacheAction clearCacheAction) {
        // Document modality blocks the owner's window hierarchy while cleanup is offered.
        super(window, "Client Cleanup", ModalityType.DOCUMENT_MODAL);
        // Stored before initComponents; the Clear Cache listener reads this field only when
        // clicked.
        this.clearCacheAction = clearCacheAction;
        initComponents();
    }

    /**
     * Initializes the components.
     */
    private void initComponents() {
        JLabel titleLabel = new JLabel("Aerobahn Client Cleanup");
        // deriveFont keeps the label's default font family and makes it bold at 18 points.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18));
        // Wrapping the text in html lets the label wrap it to the width GroupLayout assigns and
        // turns the br into a line break.
        JLabel textLabel = new JLabel("<html>" + CLIENT_CLEANUP_DISPLAY_MESSAGE
                + "</html>");
        textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        textLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        JButton clearCacheButton = new JButton("Clear Cache");
        clearCacheButton.addActionListener((e) -> {
            // Swing calls listeners on the event dispatch thread, and the action runs
            // synchronously here, so the dialog stays unresponsive until clearCacheActionPerformed
            // returns.
            clearCacheAndShowResult();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener((e) -> {
            // Cancel only closes the dialog; no cleanup is attempted.
            closeDialog();
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(clearCacheButton);
        buttonPanel.add(cancelButton);
        contentPanel = new JPanel();
        GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        // Automatic gaps add spacing between components and around the container edges, so the
        // groups below need no explicit gaps.
        layout.setAutoCreateGaps(true);

        // All three components sit in one centred parallel group; the text label is at least 400,
        // preferably 400 and at most 450 px wide.
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(titleLabel)
                .addComponent(textLabel, 400, 400, 450)
                .addComponent(buttonPanel));

        // Components stack top to bottom, with the text label 100 to 150 px tall and 125 px
        // preferred.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(titleLabel)
                .addComponent(textLabel, 100, 125, 150)
                .addComponent(buttonPanel));


        setContentPane(contentPanel);

        // pack sizes the dialog from the GroupLayout preferred sizes, so there are no fixed bounds
        // to keep in step.
        pack();
    }

    /**
     * Performs the clear cache action and displays the results in a modal
     * dialog.
     */
    public void clearCacheAndShowResult() {
        // clear cache
        ClientCleanupResult result = clearCacheAction
                .clearCacheActionPerformed();

        // show results on the EDT to prevent concurrency issues
        try {
            // The result is computed before this point and captured by the lambda. Parenting each
            // option pane to this dialog makes it modal over the dialog.
            EventDispatchThreadExecutionUtility.invokeAndWaitOnEDT(() -> {
                // ONLY_CLEARED_JAVA_CACHE pairs with the message about the other cache, and
                // ONLY_CLEARED_AEROBAHN_CACHE with the Java cache message. Any other value,
                // including null, since SUCCESS.equals(null) is false, falls to the combined
                // failure message.
                if (ClientCleanupResult.SUCCESS.equals(result)) {
                    JOptionPane.showMessageDialog(this, SUCCESS_MESSAGE,
                            "Cache cleared",
                            JOptionPane.INFORMATION_MESSAGE);
                } else if (ClientCleanupResult.ONLY_CLEARED_JAVA_CACHE
                        .equals(result)) {
                    JOptionPane.showMessageDialog(this,
                            AB_CACHE_FAILURE_MESSAGE,
                            "Unable to clear cache",
                            JOptionPane.WARNING_MESSAGE);
                } else if (ClientCleanupResult.ONLY_CLEARED_AEROBAHN_CACHE
                        .equals(result)) {
                    JOptionPane.showMessageDialog(this,
                            JAVA_CACHE_FAILURE_MESSAGE,
                            "Unable to clear cache",
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    // other failures
                    JOptionPane.showMessageDialog(this,
                            AB_AND_JAVA_CACHE_FAILURE_MESSAGE,
                            "Unable to clear cache",
                            JOptionPane.WARNING_MESSAGE);

                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            // If the wait is interrupted or the display throws, the error is logged and the dialog
            // still closes below.
            log.error("Exception thrown displaying client cleanup results: ", e);
            e.printStackTrace();
        }
        // close this dialog
        closeDialog();
    }

    /**
     * Closes the dialog
     */
    public void closeDialog() {
        setVisible(false);
        // Hides the dialog and then releases it; this method is public, so outside code can close
        // the dialog the same way.
        dispose();
    }


    /**
     * Used for testing the dialog.
     *
     * @param args
     */
    public static void main(String [] args) {
        // Opens the dialog against an unshown frame to check the layout; no clear cache action is
        // supplied.
        LauncherClientCleanupDialog clientCleanupDialog
                = new LauncherClientCleanupDialog(new JFrame(), null);
        // The window's close control disposes the dialog just as Cancel does.
        clientCleanupDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        clientCleanupDialog.setVisible(true);
    }
}
