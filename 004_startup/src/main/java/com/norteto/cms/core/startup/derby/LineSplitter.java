/*
 * Turns a space-separated format template into an argument list, splitting only on the template's
 * own spaces, so spaces inside filled-in values stay intact.
 */
package com.norteto.cms.core.startup.derby;

import java.util.Arrays;
import java.util.List;

class LineSplitter {

    private static final char SEP = '\0';

    private final String template;

    LineSplitter(String template) {
        this.template = template;
    }

    public List<String> format(Object ... args) {
        // Example: "-cp %s" with "a b" yields ["-cp", "a b"].
        String spaced = template.replace(' ', SEP);
        String filled = String.format(spaced, args);
        String[] split = filled.split(String.valueOf(SEP));
        return Arrays.asList(split);
    }
}
