/*
 * Paints the set image stretched to the component's current width and height, so its proportions
 * follow the component's; with a null image this class draws nothing.
 */
package com.norteto.util.swing.imagecomponent;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Draws one image scaled to the component's size.
 */
public class ImageComponent extends JComponent {

    private Image image;

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
