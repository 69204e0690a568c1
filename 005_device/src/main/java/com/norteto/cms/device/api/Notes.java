package com.norteto.cms.device.api;

import java.awt.Point;

/**
 * Bean-like class that stores Notes: {@code String text} and
 * {@code Point Coordonnate} of the window. <br> Notes are device and device
 * channels annotations.
 *
 */
public class Notes {

    /**
     * Text and the position of the notes dialog. Neither value is checked for null.
     */
    private final String text;
    private final Point coordDialog;

    public Notes(String text, Point coordDialog) {
        this.text = text;
        this.coordDialog = coordDialog;
    }

    public String getText() {
        return text;
    }

    public Point getCoordDialog() {
        return coordDialog;
    }
}
