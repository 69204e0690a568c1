// Stands in for the missing add-device dialog: --add-device key=value,... adds one device of any
// plugin through DeviceTreeEditor as the logged-in user; the program goes on running.
package com.norteto.cms.example;

import com.norteto.acl.api.User;
import com.norteto.cms.core.device.DeviceTreeEditor;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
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
        final PrintStream out = new PrintStream(env.getOutputStream(), true);
        RequestProcessor.getDefault().post(() -> {
            try {
                User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
                out.println("added " + Lookup.getDefault().lookup(DeviceTreeEditor.class).addConnectable(settings, user));
            } catch (Exception ex) {
                ex.printStackTrace(out);
            }
        });
    }
}
