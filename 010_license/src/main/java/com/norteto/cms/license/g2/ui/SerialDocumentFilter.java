/*
 * Caps how much text the serial field accepts, upper-cases it and drops characters outside A-Z and
 * 2-7, then regroups what remains in fours separated by dashes.
 */
package com.norteto.cms.license.g2.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class SerialDocumentFilter extends DocumentFilter {
    /**
     * Checked against the document before regrouping, dashes included; 16 characters plus 3 dashes
     * fill it exactly.
     */
    private final static int MAXL = 19;
    
    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // Insertions and removals both go through replace, so one place cleans and reformats the
        // text.
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        replace(fb, offset, length, "", null);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (text == null) text = "";
        
        text = text.toUpperCase().replaceAll("[^A-Z2-7]", "");
        
        int l = fb.getDocument().getLength();
        // The current length counts existing dashes; an edit past the limit is rejected whole, not
        // truncated.
        if (l+text.length()-length>MAXL)
            throw new BadLocationException("too much text", offset);
        
        fb.replace(offset, length, text, attrs);
        format(fb);
    }

    private void format(FilterBypass fb) throws BadLocationException {
        // elimina i trattini vecchi
        for (int i=fb.getDocument().getLength()-1; i>=0; i--) {
            if (fb.getDocument().getText(i, 1).equals("-")) {
                fb.remove(i, 1);
            }
        }
        
        // inserisce i nuovi trattini
        for (int i=12; i>0; i-=4) {
            if (fb.getDocument().getLength()>i)
                fb.insertString(i, "-", null);
        }
    }
    
    
}
