package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fades out the component its associated with
 *
 */
public class CoverPanel extends AbstractComponentDecorator {

    private static final Log log = LogFactory.getLog(CoverPanel.class.getName());

    private boolean showProgress;
    private boolean showSubtext;
    private String text, subtext;
    private Double percent = 0.0;

    /**
     * Create the CoverPanel
     *
     * @param target The Swing component to gray out
     */
    public CoverPanel(JComponent target, String text, boolean showProgress, boolean showSubtext) {
        super(target);
        this.text = text;
        this.showProgress = showProgress;
        this.showSubtext = showSubtext;
    }

    /**
     * Paint the panel
     *
     * @param g The graphics
     */
    @Override
    public void paint(Graphics g) {
        if (log.isDebugEnabled()) {
            log.debug("Painting save panel");
        }

        //Draw the grey rectangle
        Color bg = getComponent().getBackground();
        // An alpha of 150 out of 255 gives a translucent wash in the component's own background
        // colour, so the covered component stays faintly visible.
        g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 150));

        Rectangle r = getDecorationBounds();
        g.fillRect(r.x, r.y, r.width, r.height);

        //Draw the text
        g.setColor(Color.BLACK);
        g.setFont(g.getFont().deriveFont(Font.BOLD,24));

        // The three modes are exclusive. Subtext mode takes priority, and the progress text shows
        // only when showSubtext is false.
        if (showSubtext == true) {
            String lineText = text;

            // lineText holds the same characters as the attributed string, so its indexes match
            // the measurer positions checked in the loop below.
            if ((subtext != null) && (!subtext.isEmpty())) {
                lineText = lineText + "\n" + subtext;
            }

            // Declare AttributedString object
            AttributedString attributedString;

            // If no subtext provided set only title message
            if ((subtext == null) || (subtext.isEmpty())) {
                attributedString = new AttributedString(text);
                attributedString.addAttribute(TextAttribute.FONT, new Font("Dialog",Font.BOLD, 26));
            } else {
                // Otherwise set title and subtext with different fonts and font sizes

                attributedString = new AttributedString(text + "\n" + subtext);
                attributedString.addAttribute(TextAttribute.FONT, new Font("Dialog",Font.BOLD, 26), 0, text.length());

                // len is text.length() + 1, the index just past the "\n". For example, text
                // "Saving" (6) and subtext "wait" (4) give lineText length 11 and len 7, so the 14
                // pt font covers indexes 7 to 11.
                int len = lineText.length() - subtext.length();

                // Subtext is drawn in a smaller font than the title
                attributedString.addAttribute(TextAttribute.FONT, new Font("Dialog",Font.BOLD, 14), len, len + subtext.length());
            }

            int paragraphStart, paragraphEnd;
            FontRenderContext fontRenderContext;
            LineBreakMeasurer lineMeasurer;

            Graphics2D g2d = (Graphics2D) g;

            // Get an iterator to use for operations like
            // getBeginIndex and getEndIndex
            AttributedCharacterIterator paragraph = attributedString.getIterator();

            paragraphStart = paragraph.getBeginIndex();
            paragraphEnd = paragraph.getEndIndex();
            fontRenderContext = g2d.getFontRenderContext();
            lineMeasurer = new LineBreakMeasurer(paragraph, fontRenderContext);
            // Lines start a third of the way across, so they wrap at the two thirds that remain.
            float breakWidth = r.width * 2 / 3.0F;
            // The first line starts a third of the way down. Each line moves down by its ascent
            // before drawing, and by descent plus leading after.
            float drawPosY = r.y + r.height / 3.0F;

            // Start measuring at the beginning of the paragraph.
            lineMeasurer.setPosition(paragraphStart);

            while (lineMeasurer.getPosition() < paragraphEnd) {

                int limit;
                // nextOffset gives the width-based wrap point. The scan below cuts the line
                // earlier at the first newline, so the subtext starts on its own line. The newline
                // stays in the earlier line (limit = i + 1).
                int next = lineMeasurer.nextOffset(breakWidth);
                limit = next;

                // Break the line after a newline character
                if (limit <= lineText.length()) {

                    for (int i = lineMeasurer.getPosition(); i < next; i++) {
                        char c = lineText.charAt(i);
                        if (c == '\n') {
                            limit = i + 1;
                            break;
                        }
                    }
                }

                TextLayout textLayout = lineMeasurer.nextLayout(breakWidth, limit, false);

                float drawPosX = r.x + r.width / 3.0F;

                // Move y-coordinate by the ascent of the layout.
                drawPosY += textLayout.getAscent();

                // Draw the TextLayout at (drawPosX, drawPosY).
                textLayout.draw(g2d, drawPosX, drawPosY);

                // Move y-coordinate in preparation for next layout.
                drawPosY += textLayout.getDescent() + textLayout.getLeading();
            }
        } else if (showProgress) {
            // Two decimals are shown in the default locale, so 42.5 becomes "42.50", or "42,50" in
            // locales that use a decimal comma. A "%" is appended, so percent is meant on a 0–100
            // scale.
            String percentAsString = String.format("%.2f",percent);
            g.drawString(text + "(" + percentAsString + "%)", r.x + r.width / 3, r.y + r.height/2);
        } else {
            g.drawString(text, r.x + r.width / 3, r.y + r.height / 2);
        }
    }

    /**
     * Neither setter repaints. A new value appears on the next paint of the decoration.
     */
    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }
}
