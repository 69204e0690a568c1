/*
 * Folds the three DocumentListener callbacks into one anyChange() hook for subclasses that only
 * need to know the text changed.
 */
package com.norteto.cms.license.g2.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

abstract public class SimpleDocumentAdapter implements DocumentListener {

    /**
     * Receives no event, so subclasses read the current text themselves.
     */
    abstract protected void anyChange();

    @Override
    public void changedUpdate(DocumentEvent de) {
        anyChange();
    }

    @Override
    public void insertUpdate(DocumentEvent de) {
        anyChange();
    }

    @Override
    public void removeUpdate(DocumentEvent de) {
        anyChange();
    }
}
