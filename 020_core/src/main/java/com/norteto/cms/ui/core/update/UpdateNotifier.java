/*
 * Checks an update server once, two minutes after scheduling, and shows a dialog with the link it
 * returns. schedule starts a timer that runs CheckUpdate, which calls checkUpdate; that builds a
 * query URL from the bundle's server address, the branding, the version and an optional license
 * key, then reads the reply's first line. Any failure yields null, and no dialog appears.
 */
package com.norteto.cms.ui.core.update;

import com.norteto.cms.ui.core.about.SystemInformation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

public class UpdateNotifier {

    private static final String SERVER_URL = NbBundle.getMessage(UpdateNotifier.class, "ServerURL");
    /**
     * Delay in milliseconds: 2 * 60 * 1000 = 120000, i.e. two minutes.
     */
    private static final long WAIT_TIME = 2 * 60 * 1000;

    private URL serverUrl() throws MalformedURLException {
        // The exception thrown here is caught in checkUpdate, so an empty server address just
        // means no update is offered.
        if (SERVER_URL.isEmpty()) {
            throw new UnsupportedOperationException("No update server URL for this application");
        }
        StringBuilder builder = new StringBuilder(SERVER_URL);
        builder.append("?model=").append(getModel());
        builder.append("&version=").append(getVersion());
        // The key parameter is added only when the system property is set.
        if (getLicenseKey() != null) {
            builder.append("&key=").append(getLicenseKey());
        }
        return new URL(builder.toString());
    }

    /**
     * Asks the update server for a newer version; the first line of the
     * reply is the link to the update.
     */
    public URL checkUpdate() {
        try {
            URL url = serverUrl();
            try (InputStream stream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line = reader.readLine();
            
            // An empty reply makes readLine return null, so this throws and the method returns
            // null.
            URL link = new URL(line);
            String protocol = link.getProtocol();
            // Only web links are returned; schemes such as file or ftp fall through to null.
            if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                return link;
            }
            }
        } catch (Exception ex) {
            // no server, no reply or no valid link: no update is offered
        }
        return null;
    }

    private String getModel() {
        return NbBundle.getBranding();
    }

    private String getVersion() {
        return new SystemInformation().getVersionNumber();
    }

    private String getLicenseKey() {
        return System.getProperty("com.norteto.cms.license.key");
    }

    public static void schedule() {
        // A daemon timer does not keep the JVM alive at shutdown.
        Timer timer = new Timer(true);
        timer.schedule(new CheckUpdate(), WAIT_TIME);
    }

    private static class CheckUpdate extends TimerTask {

        @Override
        public void run() {
            UpdateNotifier update = new UpdateNotifier();
            URL url = update.checkUpdate();
            if (url != null) {
                UpdateNotifierPanel panel = new UpdateNotifierPanel();
                panel.setLink(url);
                DialogDescriptor descriptor = panel.createDialogDescriptor();
                DialogDisplayer.getDefault().notify(descriptor);
            }
        }

    }
}
