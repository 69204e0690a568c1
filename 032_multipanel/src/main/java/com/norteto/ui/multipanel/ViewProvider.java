package com.norteto.ui.multipanel;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.util.Lookup;

/** One view of the multipanel. A change event asks the multipanel to redraw border and text. */
public interface ViewProvider {

    JComponent getComponent();

    String getOverlayText();

    Color getBorderColor();

    /** The content exposed by {@link MultipanelTopComponent#getSelectionLookup()} while selected. */
    Lookup getLookup();

    /** True when the border color wins over the selection color. */
    default boolean forceBorderColor() {
        return false;
    }

    default void addChangeListener(ChangeListener listener) {
    }

    default void removeChangeListener(ChangeListener listener) {
    }
}
