/*
 * Keeps a transparent painting component in the root pane's layered pane, on the palette layer,
 * over a target component, and hands its painting to the subclass's paint method. The listeners
 * for the target's bounds, visibility and hierarchy all lead to one update step. That step
 * re-attaches the layer to whichever layered pane now holds the target and copies the target's
 * bounds, converted into that pane's coordinates. The layer shows only after setVisible(true) and
 * only while the target is showing, and dispose removes both the listeners and the layer.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A layer painted over a target component. The layer sits in the target's layered pane, follows
 * the target's bounds and is painted by the subclass.
 */
public abstract class AbstractComponentDecorator {

    private final JComponent target;
    /**
     * This component only forwards paint calls, and it is what gets added to the layered pane, so
     * its bounds set the clip the subclass paints into.
     */
    private final JComponent painter = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            AbstractComponentDecorator.this.paint(g);
        }
    };
    private final ComponentListener boundsListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            update();
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            update();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            update();
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            update();
        }
    };
    /**
     * Hierarchy events fire when the target is added to or removed from a window, or when its
     * showing state changes, so the layer can follow it into a new root pane.
     */
    private final HierarchyListener hierarchyListener = e -> update();
    /**
     * This is the requested visibility and starts false, so a new decorator paints nothing until
     * setVisible(true) is called.
     */
    private boolean visible;

    public AbstractComponentDecorator(JComponent target) {
        this.target = target;
        target.addComponentListener(boundsListener);
        target.addHierarchyListener(hierarchyListener);
        // Runs once now in case the target is already in a window; otherwise the first hierarchy
        // event attaches the layer.
        update();
    }

    public JComponent getComponent() {
        return target;
    }

    /**
     * The area to paint, in the layer's own coordinates; it is the size of the target.
     */
    public Rectangle getDecorationBounds() {
        return new Rectangle(0, 0, target.getWidth(), target.getHeight());
    }

    public abstract void paint(Graphics g);

    public void setVisible(boolean visible) {
        this.visible = visible;
        update();
    }

    public void repaint() {
        painter.repaint();
    }

    public void dispose() {
        target.removeComponentListener(boundsListener);
        target.removeHierarchyListener(hierarchyListener);
        // The layer may never have been attached if the target had no root pane while this
        // decorator existed.
        if (painter.getParent() != null) {
            painter.getParent().remove(painter);
        }
        visible = false;
        // Repaints the target so the area the layer covered is redrawn without the decoration.
        target.repaint();
    }

    /**
     * Moves the layer into the target's layered pane, onto the target's bounds.
     */
    private void update() {
        JRootPane rootPane = SwingUtilities.getRootPane(target);
        // With no root pane yet, nothing is attached; the hierarchy listener calls this again once
        // the target joins a window.
        if (rootPane == null) {
            return;
        }
        JLayeredPane layeredPane = rootPane.getLayeredPane();
        // Adds the layer only when it is not already a child of this pane, so repeated events
        // never add it twice, while a move to another window re-parents it.
        if (painter.getParent() != layeredPane) {
            layeredPane.add(painter, JLayeredPane.PALETTE_LAYER);
        }
        // The target's bounds are relative to its parent, so they are converted into layered-pane
        // coordinates. For example, a target at (10,20) inside a panel placed at (5,5) in the pane
        // lands at (15,25).
        painter.setBounds(SwingUtilities.convertRectangle(target.getParent(), target.getBounds(), layeredPane));
        painter.setVisible(visible && target.isShowing());
        painter.repaint();
    }
}
