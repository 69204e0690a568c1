package com.norteto.util.swing.imagemap;

/** Told the label of the shape under the mouse of an {@link ImageMapComponent}. */
public interface ImageMapShapeListener {

    void mouseShapesClicked(String label);

    void mouseShapesPressed(String label);

    void mouseShapesReleased(String label);
}
