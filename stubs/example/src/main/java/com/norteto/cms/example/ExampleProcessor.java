// The README example: stands in for the missing front end (add-device dialog, discovery,
// backup and snapshot UI) that called these services.
package com.norteto.cms.example;

import com.norteto.acl.api.User;
import com.norteto.cms.core.backup.Backup;
import com.norteto.cms.core.connect.ConnectionManager;
import com.norteto.cms.core.device.DeviceTreeEditor;
import com.norteto.cms.core.device.Discoverer;
import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.cms.device.snapshotdownloader.SnapshotDownloader;
import com.norteto.cms.device.spi.DiscoveryProvider;
import com.norteto.cms.device.util.WorldUtils;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.LifecycleManager;
import org.openide.modules.Places;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.lookup.Lookups;

/**
 * {@code --example <mjpeg-port>} does, as the logged-in user and through the registered services,
 * what that front end would do, prints each result and exits. What it adds stays in the user
 * dir's world.
 */
public final class ExampleProcessor extends OptionProcessor {

    private static final Option EXAMPLE = Option.requiredArgument(Option.NO_SHORT_NAME, "example");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(EXAMPLE);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> values) throws CommandException {
        final String port = values.get(EXAMPLE)[0];
        runThenExit(env, out -> run(port, out));
    }

    /** Runs the example off the options thread, printing to env's output and what it throws, then exits. */
    static void runThenExit(Env env, Example example) {
        final PrintStream out = new PrintStream(env.getOutputStream(), true);
        RequestProcessor.getDefault().post(() -> {
            try {
                example.run(out);
            } catch (Exception ex) {
                ex.printStackTrace(out);
            } finally {
                LifecycleManager.getDefault().exit();
            }
        });
    }

    interface Example {
        void run(PrintStream out) throws Exception;
    }

    private static void run(String port, PrintStream out) throws Exception {
        User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
        DeviceTreeEditor editor = Lookup.getDefault().lookup(DeviceTreeEditor.class);
        Map<String, String> settings = new HashMap<>();
        settings.put("type", "mjpeg");
        settings.put("url", "http://127.0.0.1:" + port + "/video.mjpg");
        settings.put("username", "admin");
        settings.put("password", "admin");

        // add, probe, remove (DeviceTreeEditor)
        Connectable probe = editor.probeConnectable(settings, user);
        out.println("probe: connected=" + probe.isConnected());
        ConnectionManager.getDefault().disposeLater(probe);
        Device camera = (Device) editor.addConnectable(settings, user);
        Device extra = (Device) editor.addConnectable(settings, user);
        editor.removeDevice(extra.getId(), user);
        out.println("added " + camera.getId() + ", added and removed " + extra.getId());

        // discovery (Discoverer)
        int before = WorldUtils.deviceOrPanelList().size();
        Discoverer.getInstance().start(null);
        while (Discoverer.getInstance().isRunning()) Thread.sleep(500);
        out.println("discovery: " + Lookup.getDefault().lookupAll(DiscoveryProvider.class).size()
                + " providers, " + (WorldUtils.deviceOrPanelList().size() - before) + " devices added");

        // snapshot of the live picture (SnapshotDownloader)
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(1);
        VideoStream stream = camera.getChannels().get(0).getLiveVideoStream();
        stream.addVideoStreamListener(new VideoStreamAdapter() {
            @Override
            public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
                byte[] b = new byte[data.remaining()];
                data.duplicate().get(b);
                frames.offer(b);
            }
        });
        stream.start();
        byte[] jpeg = frames.poll(20, TimeUnit.SECONDS);
        stream.stop();
        out.println("live frame: " + (jpeg == null ? "none" : jpeg.length + " bytes"));
        if (jpeg != null) {
            out.println("snapshot: " + SnapshotDownloader.getInstance().saveMedia(jpeg, "snapshot.jpg", new Date()));
        }

        // backup and restore (Backup)
        Backup backup = Lookup.getDefault().lookup(Backup.class);
        File dir = new File(Places.getUserDirectory(), "backups");
        dir.mkdirs();
        String saved = await(out, "backup", cb -> backup.save(dir.getPath(), "example", "secret".toCharArray(), cb));
        String zip = saved.substring(saved.indexOf('\n') + 1);
        await(out, "restore with a wrong password", cb -> backup.restore(zip, "wrong".toCharArray(), cb));
        await(out, "restore", cb -> backup.restore(zip, "secret".toCharArray(), cb));
    }

    private static String await(PrintStream out, String what, Consumer<Backup.BackupCallback> call) throws InterruptedException {
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        call.accept((message, ok) -> result.offer(message));
        String message = result.poll(60, TimeUnit.SECONDS);
        out.println(what + ": " + message);
        return message;
    }

}
