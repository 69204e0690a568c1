/*
 * Scans reader output for the first line starting with six dashes and returns the line right after
 * it.
 */
package com.norteto.cms.core.startup.derby;

import java.io.BufferedReader;
import java.io.IOException;

class LineAfter {

    private final String dashes = "------";

    private final BufferedReader reader;

    public LineAfter(BufferedReader reader) {
        this.reader = reader;
    }

    public String findLineAfterDashes() throws IOException {
        String line;
        while	((line = reader.readLine()) != null) {
            if (line.startsWith(dashes)) {
                line = reader.readLine();
                break;
            }
        }
        // Null when no dash line appears or when the dash line is the last one.
        return line;
    }
}
