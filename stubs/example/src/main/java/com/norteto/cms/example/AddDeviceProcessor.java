// Stands in for the missing add-device dialog: --add-device key=value,... adds one device of any
// plugin through DeviceTreeEditor as the logged-in user, logs it and prints the outcome; the
// program goes on running.
package com.norteto.cms.example;

import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.core.device.DeviceEditException;
import com.norteto.cms.core.device.DeviceTreeEditor;
import com.norteto.cms.device.api.Connectable;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/** {@code --add-device type=dvrdahua,address=127.0.0.1,port=37777,webport=8080,username=admin,password=admin} */
public final class AddDeviceProcessor extends OptionProcessor {

    private static final Option ADD = Option.requiredArgument(Option.NO_SHORT_NAME, "add-device");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(ADD);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> values) throws CommandException {
        final Map<String, String> settings = new HashMap<>();
        for (String kv : values.get(ADD)[0].split(",")) {
            settings.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        PrintStream out = new PrintStream(env.getOutputStream(), true);
        User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
        try {
            Connectable added = Lookup.getDefault().lookup(DeviceTreeEditor.class).addConnectable(settings, user);
            ActivityLoggers.getDefaultWebLogger().logActivity("systemstruct.newdevice", user, added, null);
            out.println("added " + added);
        } catch (DeviceEditException ex) {
            out.println("refused: " + ex.getErrorMessage()
                    + (Objects.equals(ex.getMessage(), ex.getErrorMessage()) ? "" : " " + ex.getMessage()));
        } catch (RuntimeException ex) { // a plugin that fails on the settings
            out.println("refused: " + ex);
        }
    }
}
