/*
 * Builds a fixed-size help dialog that explains what may be typed into the cache location setting.
 * It shows a header with a logo, numbered instructions, a bordered two-column table of environment
 * variables with their usual default paths, two notes and a close button. The constructor sets
 * document modality against the given owner and then calls initComponents, which assembles the
 * whole component tree in one pass. Nothing changes after that. The close button hides and
 * disposes the dialog, and main opens it against an unshown frame for a quick visual check.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog window (JDialog) showing help for the Aerobahn Cache Location setting.
 * This dialog provides information about the environment variables available
 * to a user, their default values and an explanation on how to use them in the
 * 'Cache Location' field of the User Settings Dialog.
 *
 */
public class CacheLocationHelpDialog extends JDialog {

    /**
     * Used only to record, at debug level, a failure to load the close button image before the
     * button falls back to text.
     */
    private static final Log log = LogFactory.getLog(CacheLocationHelpDialog.class);

    /**
     * Constructor works to set dialog modality
     * and calls the initComponents method to
     * populate the dialog with all elements.
     *
     * @param window   specified window for dialog modal type to be connected to
     */
    public CacheLocationHelpDialog(Window window) {
        // DOCUMENT_MODAL blocks input to the owner and to the other windows under its top-level
        // ancestor while the help is open, but leaves unrelated top-level windows usable.
        super(window, "Aerobahn Settings Help", ModalityType.DOCUMENT_MODAL);
        // Runs after super so the title and modality are already in place when the components are
        // built.
        initComponents();
    }

    /**
     * Method creates all pieces of the dialog
     */
    private void initComponents() {

        // Places the dialog at screen position 100,100 with a fixed 700 by 500 size; the 630 px
        // button row and the 172 + 264 = 436 px table fit within this width, so changing it means
        // rechecking those numbers.
        setBounds(100, 100, 700, 500);
        // With resizing disabled, the fixed bounds above are the only size the layout has to
        // handle.
        setResizable(false);

        // Contains all sub-panels making up the dialog contents
        JPanel contentPane = new JPanel();
        // Y_AXIS stacks the header panel above the body panel in the order they are added.
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

        /*
            Background panel overriding JPanel
         */
        JPanel headerPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // The default background is painted first, so the images below are drawn over it
                // rather than being cleared afterwards.
                super.paintComponent(g);
                try {
                    // The leading slash makes the lookup absolute from the classpath root, even
                    // though getClass() here is the anonymous panel subclass.
                    BufferedImage img = ImageIO.read(getClass().getResource("/biggerBackground.png"));
                    g.drawImage(img, 0, 0, null);
                    // A second copy is drawn 100 px to the right, so it overlaps and extends the
                    // first one across the header.
                    g.drawImage(img, 100, 0, null);
                } catch (IOException ex) {
                    // A failed read only prints the trace, and the logo is then shown over the
                    // plain panel background.
                    ex.printStackTrace();
                }
            }
        };
        // LEFT flow keeps the logo label at the header's left edge.
        headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        headerPanel.setPreferredSize(new Dimension(200, -150));
        // One size is reused for every label font below, so changing it here rescales all of the
        // dialog's text together.
        int universalFontSize = 12;

        /* Resource path, load and add to label */
        URL bgUrl = getClass().getResource("/top_logo.gif");
        // ImageIcon loads the GIF from the classpath URL, and the label then takes the icon's
        // size.
        Icon bgHeaderImage = new ImageIcon(bgUrl);
        JLabel logoImg = new JLabel(bgHeaderImage);

        headerPanel.add(logoImg);
        contentPane.add(headerPanel);

        /*
            Title label settings:
         */
        JLabel titleLabel = new JLabel();
        // Later labels copy only this font's family through getFont().getName(), so changing the
        // family here changes every label.
        titleLabel.setFont(new Font("Verdana", Font.PLAIN, universalFontSize));
        // The bold look comes from the strong tag in the HTML, while the Font itself stays plain.
        titleLabel.setText("<html><strong>Aerobahn Cache Location Help</strong></html>");

        // Key panel contains all main components
        // Comp 1: titleLabel
        // Comp 2: firstLineLbl
        // Comp 3: secondLineLbl
        // Comp 4: thirdLineLbl
        // Comp 5: fourthLineLbl
        // Comp 6: fifthLineLbl
        // Comp 7: variableTablePanel
        // Comp 8: notesTablePanel
        // Comp 9: btnHolderPanel

        JPanel titlePanel = new JPanel();
        // A left-aligned FlowLayout starts a new row only when the current row has no room, which
        // is what puts the long instruction lines, the table, the notes and the button row on
        // separate rows.
        titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        titlePanel.add(titleLabel);

        // Explanation messages rendered in new JLabel
        JLabel firstLineLbl = new JLabel();
        firstLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        // The br splits the first sentence inside one label, which keeps the label narrower than
        // the 700 px dialog.
        firstLineLbl.setText("<html>Choose a location for Aerobahn to store its data.  The Aerobahn Cache Location setting accepts the text<br>" +
                " of a file path or one of the listed environment variables in the table below.</html>");
        JLabel secondLineLbl = new JLabel();
        secondLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        secondLineLbl.setText("To use one of the variables: ");
        titlePanel.add(firstLineLbl);
        titlePanel.add(secondLineLbl);

        JLabel thirdLineLbl = new JLabel();
        thirdLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        // &emsp inserts an em space that indents the numbered steps.
        thirdLineLbl.setText("<html>&emsp 1. Copy the variable next to the default location where Aerobahn should store its data</html>");
        titlePanel.add(thirdLineLbl);

        JLabel fourthLineLbl = new JLabel();
        fourthLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        fourthLineLbl.setText("<html>&emsp 2. Paste the copied variable into the Aerobahn Cache Location field in the User Settings dialog box</html>");
        titlePanel.add(fourthLineLbl);

        JLabel fifthLineLbl = new JLabel();
        fifthLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        fifthLineLbl.setText("<html>&emsp 3. Click Save when all User Settings are configured<html>");
        titlePanel.add(fifthLineLbl);

        // Create panel with sub-table components displaying variable information
        JPanel variableTablePanel = new JPanel();
        // GridBagLayout copies the constraints on each add, so the single tbc object can be
        // changed between adds to step to the next cell.
        variableTablePanel.setLayout(new GridBagLayout());
        GridBagConstraints tbc = new GridBagConstraints();

        // This one 1 px black border is shared by every cell and draws the table's grid; no insets
        // are set on the cells, so neighbouring borders touch.
        Border border = BorderFactory.createLineBorder(Color.BLACK, 1);

        // Every row follows the same pattern: add a cell, gridx++ for the second column, then
        // gridx = 0 and gridy++ for the next row. This gives 2 columns by 5 rows, a header row
        // plus four variables.
        tbc.gridx = 0;
        tbc.gridy = 0;

        JLabel variableLbl = new JLabel();
        // Every left cell is 172 by 23 and every right cell 264 by 23, which keeps the columns
        // aligned; a width change must be made in all five rows.
        variableLbl.setPreferredSize(new Dimension(172, 23));
        variableLbl.setText("<html>Variable</html>");
        variableLbl.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, universalFontSize));
        variableLbl.setBorder(border);

        variableTablePanel.add(variableLbl, tbc);
        tbc.gridx++;

        JLabel defaultLocLbl = new JLabel();
        defaultLocLbl.setPreferredSize(new Dimension(264, 23));
        defaultLocLbl.setText("<html>Default Location</html>");
        defaultLocLbl.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, universalFontSize));
        defaultLocLbl.setBorder(border);

        variableTablePanel.add(defaultLocLbl, tbc);
        tbc.gridx = 0;
        // The first data row is gridy 1, back in column 0.
        tbc.gridy++;

        JLabel localAppVarLbl = new JLabel();
        localAppVarLbl.setPreferredSize(new Dimension(172, 23));
        localAppVarLbl.setText("<html>%LOCALAPPDATA%</html>");
        localAppVarLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        localAppVarLbl.setBorder(border);

        variableTablePanel.add(localAppVarLbl, tbc);
        tbc.gridx++;

        JLabel localAppPathLbl = new JLabel();
        localAppPathLbl.setPreferredSize(new Dimension(264, 23));
        // The Java escapes produce single backslashes on screen, and em italicises the user name
        // placeholder.
        localAppPathLbl.setText("<html>C:\\Users\\<em>UserName</em>\\AppData\\Local</html>");
        localAppPathLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        localAppPathLbl.setBorder(border);

        variableTablePanel.add(localAppPathLbl, tbc);
        tbc.gridx = 0;
        tbc.gridy++;

        JLabel homePathVarLbl = new JLabel();
        homePathVarLbl.setPreferredSize(new Dimension(172, 23));
        homePathVarLbl.setText("<html>%HOMEPATH%</html>");
        homePathVarLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        homePathVarLbl.setBorder(border);

        variableTablePanel.add(homePathVarLbl, tbc);
        tbc.gridx++;

        JLabel homepathPathLbl = new JLabel();
        homepathPathLbl.setPreferredSize(new Dimension(264, 23));
        homepathPathLbl.setText("<html>\\Users\\<em>UserName</em></html>");
        homepathPathLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        homepathPathLbl.setBorder(border);

        variableTablePanel.add(homepathPathLbl, tbc);
        tbc.gridx = 0;
        tbc.gridy++;

        JLabel programFilesVarLbl = new JLabel();
        programFilesVarLbl.setPreferredSize(new Dimension(172, 23));
        programFilesVarLbl.setText("<html>%ProgramFiles%</html>");
        programFilesVarLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        programFilesVarLbl.setBorder(border);

        variableTablePanel.add(programFilesVarLbl, tbc);
        tbc.gridx++;

        JLabel programFilesPathLbl = new JLabel();
        programFilesPathLbl.setPreferredSize(new Dimension(264, 23));
        programFilesPathLbl.setText("<html>%SystemDrive%\\Program Files</html>");
        programFilesPathLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        programFilesPathLbl.setBorder(border);

        variableTablePanel.add(programFilesPathLbl, tbc);
        tbc.gridx = 0;
        tbc.gridy++;

        JLabel programDataVarLbl = new JLabel();
        programDataVarLbl.setPreferredSize(new Dimension(172, 23));
        programDataVarLbl.setText("<html>%ProgramData%</html>");
        programDataVarLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        programDataVarLbl.setBorder(border);

        variableTablePanel.add(programDataVarLbl, tbc);
        tbc.gridx++;

        JLabel programDataPathLbl = new JLabel();
        programDataPathLbl.setPreferredSize(new Dimension(264, 23));
        programDataPathLbl.setText("<html>C:\\ProgramData<html>");
        programDataPathLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        programDataPathLbl.setBorder(border);

        variableTablePanel.add(programDataPathLbl, tbc);

        tbc.insets = new Insets(5, 0, 5, 0);
        tbc.gridx = 0;
        tbc.gridy++;

        /*
            Button panel
         */
        JPanel btnHolderPanel = new JPanel();
        btnHolderPanel.setLayout(new BorderLayout());
        // The preferred width of 630 px sits inside the 700 px dialog and gives the button row a
        // fixed 40 px height.
        btnHolderPanel.setPreferredSize(new Dimension(630, 40));

        JButton closeBtn = new JButton();
        try {
            // The close icon is read as an image; if this throws IOException, the catch below
            // switches to a text button.
            Image img = ImageIO.read(getClass().getResource("/close_button.gif"));
            closeBtn.setIcon(new ImageIcon(img));
            // The background colour from Utility is applied only when the icon has loaded.
            closeBtn.setBackground(Utility.BACKGROUND_COLOR);
        } catch (IOException ex) {
            log.debug("An IOException occurred while trying to set the button close icon: " + ex);
            // An IOException therefore leaves a text button reading Close rather than an empty
            // button.
            closeBtn.setText("Close");
        }


        // Container to hold all notes,
        // placed inside titlePanel below the variable table
        JPanel notesTablePanel = new JPanel();
        notesTablePanel.setLayout(new GridBagLayout());
        GridBagConstraints ngbc = new GridBagConstraints();
        // The WEST anchor left-aligns each note inside its grid cell instead of centring it.
        ngbc.anchor = GridBagConstraints.WEST;

        ngbc.gridx = 0;
        ngbc.gridy = 0;

        JLabel sixthLineLbl = new JLabel();
        sixthLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        sixthLineLbl.setText("<html>Note: <em>'UserName'</em> varies by user.<html>");
        notesTablePanel.add(sixthLineLbl, ngbc);

        ngbc.gridy++;
        // The 5 px top and bottom insets are set after the first note is added, so they space only
        // the second note.
        ngbc.insets = new Insets(5, 0, 5, 0);

        JLabel seventhLineLbl = new JLabel();
        seventhLineLbl.setFont(new Font(titleLabel.getFont().getName(), Font.PLAIN, universalFontSize));
        seventhLineLbl.setText("<html>If the Aerobahn Cache Location setting is left blank, <strong>%LOCALAPPDATA%</strong> will be used.<html>");
        notesTablePanel.add(seventhLineLbl, ngbc);

        // Listener attached to closeBtn
        closeBtn.addActionListener((e) -> {
            // The button delegates to closeDialog, the same path used to dismiss the help.
            closeDialog();
        });

        // Panel used to nest closeBtn panel and center
        JPanel centerHolderPanel = new JPanel();
        centerHolderPanel.add(closeBtn);
        // In BorderLayout's CENTER a bare button would stretch across the full row. Wrapping it in
        // a default FlowLayout panel keeps the button at its natural size and centred.
        btnHolderPanel.add(centerHolderPanel, BorderLayout.CENTER);

        // These three are added after the instruction labels, so they follow them in flow order;
        // reordering these adds reorders the dialog.
        titlePanel.add(variableTablePanel);
        titlePanel.add(notesTablePanel);
        titlePanel.add(btnHolderPanel);

        // The body goes below the header in the Y-axis content pane.
        contentPane.add(titlePanel);

        // Add contentPane to the JDialog
        add(contentPane);
    }

    /**
     * Method sets the help dialog to not visible and disposes
     */
    private void closeDialog() {
        this.setVisible(false);
        // Hiding first removes the dialog from the screen at once, and dispose then releases its
        // native window resources.
        this.dispose();
    }

    public static void main(String [] args) {
        // The owner frame is never shown; it only gives the dialog a parent for document modality.
        CacheLocationHelpDialog helpDialog = new CacheLocationHelpDialog(new JFrame());
        // The window's own close control then disposes the dialog the same way the close button
        // does.
        helpDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Because the dialog is modal, this call blocks until the dialog is hidden.
        helpDialog.setVisible(true);
    }


}
