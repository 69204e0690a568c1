/*
 * Checks which login validator the parser returns. --nogui gives no login and sets the nogui
 * property, and a name:password login property gives a command-line validator whose check decides
 * start-up. Any other login value falls back to the GUI login.
 */
package com.norteto.cms.core.startup;

import com.norteto.cms.core.startup.login.CliLoginValidator;
import com.norteto.cms.core.startup.login.GuiLoginValidator;
import com.norteto.cms.core.startup.login.LoginValidator;
import com.norteto.cms.core.startup.login.NoLoginValidator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class CmdLineParserTest {

    @Test
    public void commandLineChoosesTheLoginAndBundleCredentialsDecide() throws Exception {
        File home = Files.createTempDirectory("cms").toFile();
        File cluster = new File(home, "cms-core");
        cluster.mkdir();
        // Sets up a fake install under one temporary folder, with platform and cms-core cluster
        // paths and a user directory.
        System.setProperty("netbeans.dirs", new File(home, "platform") + File.pathSeparator + cluster);
        System.setProperty("netbeans.user", new File(home, "user").getPath());

        assertTrue(new CmdLineParser().parse(new String[]{"--nogui"}) instanceof NoLoginValidator);
        assertEquals("true", System.getProperty("com.norteto.cms.nogui"));

        // The admin pair is accepted, and its user name is handed on in a property.
        System.setProperty("login", "admin:admin");
        LoginValidator cli = new CmdLineParser().parse(new String[0]);
        assertTrue(cli instanceof CliLoginValidator);
        assertNull("the password does not stay in the properties", System.getProperty("login"));
        assertEquals("false", System.getProperty("com.norteto.cms.nogui"));
        assertTrue(cli.canStartApp());
        assertEquals("admin", System.getProperty("com.norteto.acl.ui.user"));

        // A wrong password still gives a validator, but that validator refuses to start the
        // program.
        System.setProperty("login", "admin:wrong");
        assertFalse(new CmdLineParser().parse(new String[0]).canStartApp());

        System.setProperty("login", "not a login");
        assertTrue(new CmdLineParser().parse(new String[0]) instanceof GuiLoginValidator);
    }
}
