package com.norteto.ui.zones.api;

import java.awt.Color;
import java.beans.PropertyChangeListener;

import org.openide.nodes.Node;

/**
 * Colour and alarm state a node offers for drawing its zone; changes fire the properties "arm"
 * (colour) and "alarm".
 */
public interface ColorCookie extends Node.Cookie {

    Color getColor();

    boolean inAlarm();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
