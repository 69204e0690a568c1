/*
 * Builds a map of labelled rectangles from the XML once in the constructor. It paints the enabled
 * or disabled image at its natural size, so mouse coordinates equal image pixels, and turns mouse
 * events into label callbacks for the registered listeners. A press remembers its label, so the
 * matching release reports that label wherever the mouse is by then, while a click is located
 * afresh. While disabled, presses and clicks find no shape and nothing is reported.
 */
package com.norteto.util.swing.imagemap;

import com.norteto.util.xml.XmlUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Shows an image (another one while disabled) and reports presses, releases and clicks on the
 * labelled rectangles read from an XML of the form
 * {@code <shapes><shape label="x" coords="x1,y1,x2,y2"/></shapes>} (image pixels).
 */
public class ImageMapComponent extends JComponent {

    private final Image enabledImage;
    private final Image disabledImage;
    private final Map<String, Rectangle> shapes = new LinkedHashMap<>();
    private final List<ImageMapShapeListener> listeners = new CopyOnWriteArrayList<>();
    private String pressed;

    public ImageMapComponent(Image enabledImage, Image disabledImage, InputStream shapesXml) {
        this.enabledImage = enabledImage;
        this.disabledImage = disabledImage;
        try {
            for (Element e : XmlUtils.children(XmlUtils.xmlDocument(shapesXml).getDocumentElement(), "shape")) {
                final String[] c = e.getAttribute("coords").split(",");
                // Each coords value gives two corners as x1,y1,x2,y2. For example, "10,20,50,40"
                // gives a 40x20 rectangle at (10,20). Fewer than four numbers, or values that are
                // not numbers, throw from the constructor.
                final int x1 = Integer.parseInt(c[0].trim()), y1 = Integer.parseInt(c[1].trim());
                // A repeated label replaces the earlier rectangle but keeps the earlier label's
                // position in iteration order.
                shapes.put(e.getAttribute("label"), new Rectangle(x1, y1,
                        Integer.parseInt(c[2].trim()) - x1, Integer.parseInt(c[3].trim()) - y1));
            }
        } catch (IOException ex) {
            // XML that cannot be read or parsed becomes an unchecked exception, so the constructor
            // declares none.
            throw new IllegalArgumentException(ex);
        }
        setPreferredSize(new Dimension(enabledImage.getWidth(null), enabledImage.getHeight(null)));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressed = isEnabled() ? shapeAt(e.getX(), e.getY()) : null;
                if (pressed != null) {
                    listeners.forEach(l -> l.mouseShapesPressed(pressed));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                final String label = pressed;
                pressed = null;
                if (label != null) {
                    listeners.forEach(l -> l.mouseShapesReleased(label));
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                final String label = isEnabled() ? shapeAt(e.getX(), e.getY()) : null;
                if (label != null) {
                    listeners.forEach(l -> l.mouseShapesClicked(label));
                }
            }
        });
    }

    public void addImageMapShapesListener(ImageMapShapeListener l) {
        listeners.add(l);
    }

    /**
     * Shapes are tested in insertion order, so where rectangles overlap, the one declared first
     * wins.
     */
    private String shapeAt(int x, int y) {
        for (Map.Entry<String, Rectangle> s : shapes.entrySet()) {
            if (s.getValue().contains(x, y)) {
                return s.getKey();
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.drawImage(isEnabled() ? enabledImage : disabledImage, 0, 0, this);
    }
}
