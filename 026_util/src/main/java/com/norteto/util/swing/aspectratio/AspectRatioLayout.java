/*
 * Lays each child over the whole inner area of the container, scaled as large as fits while
 * keeping the proportions of its preferred size, and centred; children are not tiled, so several
 * children overlap.
 */
package com.norteto.util.swing.aspectratio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Gives each child the largest centred size that fits the container and keeps the aspect ratio
 * of the child's preferred size.
 */
public class AspectRatioLayout implements LayoutManager {

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // The preferred size takes the largest width and the largest height over all children,
        // which may come from different children, and adds the insets.
        Dimension d = new Dimension();
        for (Component c : parent.getComponents()) {
            Dimension p = c.getPreferredSize();
            d.width = Math.max(d.width, p.width);
            d.height = Math.max(d.height, p.height);
        }
        Insets in = parent.getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;
        return d;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        for (Component c : parent.getComponents()) {
            Dimension p = c.getPreferredSize();
            int cw = w, ch = h;
            if (p.width > 0 && p.height > 0) {
                // The smaller ratio limits the scale. For example, a 400x300 area and a 200x100
                // preferred size give min(2.0, 3.0) = 2.0, so the child is 400x200 at offset (0,
                // 50). A zero preferred side skips scaling and the child fills the area.
                double scale = Math.min((double) w / p.width, (double) h / p.height);
                cw = (int) (p.width * scale);
                ch = (int) (p.height * scale);
            }
            c.setBounds(in.left + (w - cw) / 2, in.top + (h - ch) / 2, cw, ch);
        }
    }
}
