/*
 * Chooses how the startup login is checked, from the arguments and the login system property, and
 * records in a system property whether the GUI is off.
 */
package com.norteto.cms.core.startup;

import com.norteto.cms.core.startup.login.CliLoginValidator;
import com.norteto.cms.core.startup.login.GuiLoginValidator;
import com.norteto.cms.core.startup.login.LoginValidator;
import com.norteto.cms.core.startup.login.NoLoginValidator;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CmdLineParser {

    private static final String NO_GUI_ARG = "--nogui";
    private static final String LOGIN_PROP = "login";
    private static final Pattern LOGIN_REGEX = Pattern.compile("(\\w*):(\\w*)");

    /**
     * Parse the arguments stored in a String[].
     *
     * @param args - arguments to parse
     */
    public LoginValidator parse(String[] args) {
        // Any position counts, and --nogui wins over a login property, which is then left set.
        if (Arrays.asList(args).contains(NO_GUI_ARG)) {
            System.setProperty("com.norteto.cms.nogui", "true");
            return new NoLoginValidator();
        }
        System.setProperty("com.norteto.cms.nogui", "false");
        if (System.getProperty(LOGIN_PROP) != null) {
            // Whole-value match: admin:secret gives user admin and password secret, while a:b:c or
            // a name with a hyphen falls through to the GUI prompt.
            Matcher matcher = LOGIN_REGEX.matcher(System.getProperty(LOGIN_PROP));
            if (matcher.matches()) {
                // Removed once parsed, so later readers of the JVM properties no longer see the
                // credentials.
                System.clearProperty(LOGIN_PROP);
                return new CliLoginValidator(matcher.group(1), matcher.group(2));
            }
        }
        return new GuiLoginValidator();
    }
}
