// Stands in for the missing caller of SettingsCookie: --set-port <device name>=<port> changes the
// port of a device in the world through its plugin and prints the outcome.
package com.norteto.cms.example;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceOrPanel;
import com.norteto.cms.device.spi.SettingsCookie;
import com.norteto.cms.device.util.WorldUtils;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;

/** {@code --set-port "TVT device=6037"} */
public final class SetPortProcessor extends OptionProcessor {

    private static final Option SET_PORT = Option.requiredArgument(Option.NO_SHORT_NAME, "set-port");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(SET_PORT);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> values) throws CommandException {
        String arg = values.get(SET_PORT)[0];
        String name = arg.substring(0, arg.lastIndexOf('='));
        int port = Integer.parseInt(arg.substring(arg.lastIndexOf('=') + 1));
        PrintStream out = new PrintStream(env.getOutputStream(), true);
        for (DeviceOrPanel dp : WorldUtils.deviceOrPanelList()) {
            if (dp instanceof Device && ((Device) dp).getName().equals(name)) {
                SettingsCookie cookie = ((Device) dp).getLookup().lookup(SettingsCookie.class);
                if (cookie == null) {
                    out.println(name + " has no port setting");
                    return;
                }
                try {
                    cookie.getSettingsProvider().setPort(port);
                    out.println(name + ": port set to " + port);
                } catch (Exception ex) {
                    out.println(name + ": port not set: " + ex);
                }
                return;
            }
        }
        out.println("no device named " + name);
    }
}
