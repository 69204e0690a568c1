// The README example for the Dahua HTTP API device: stands in for the missing front end that added
// the device and used its live events, output actions and recordings.
package com.norteto.cms.example;

import com.norteto.acl.api.User;
import com.norteto.cms.core.device.DeviceTreeEditor;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.NotifierEvent;
import com.norteto.cms.device.api.NotifierListener;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.cms.device.api.VideoStream;
import com.norteto.cms.device.api.VideoStreamAdapter;
import com.norteto.cms.device.api.VideoStreamListener;
import com.norteto.cms.device.spi.OutputControlCookie;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * {@code --example-dahuaapi <webport>} adds a Dahua HTTP API device at 127.0.0.1 (admin/admin) as the
 * logged-in user, prints its description, switches output 1 and waits for its polled status, prints
 * the events of 8 s, one live frame of channel 2, and plays back channel 1 from 10 minutes ago with a
 * pause, then exits.
 */
public final class DahuaApiExampleProcessor extends OptionProcessor {

    private static final Option EXAMPLE = Option.requiredArgument(Option.NO_SHORT_NAME, "example-dahuaapi");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(EXAMPLE);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> values) throws CommandException {
        final String port = values.get(EXAMPLE)[0];
        ExampleProcessor.runThenExit(env, out -> run(port, out));
    }

    private static void run(String port, PrintStream out) throws Exception {
        User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
        Map<String, String> settings = new HashMap<>();
        settings.put("type", "dahuaapi");
        settings.put("address", "127.0.0.1");
        settings.put("webport", port);
        settings.put("username", "admin");
        settings.put("password", "admin");
        Device d = (Device) Lookup.getDefault().lookup(DeviceTreeEditor.class).addConnectable(settings, user);
        out.println("added " + d.getId() + ": " + d.getConnectionStatus() + ", model " + d.getModelName() + ", serial "
                + d.getSerialNumber() + ", channels " + d.getChannels() + ", sensors " + d.getSensors());

        BlockingQueue<NotifierEvent> events = new LinkedBlockingQueue<>();
        NotifierListener listener = events::offer;
        d.getNotifier().addNotifierListener(listener);

        Thread.sleep(2000); // the first output poll
        Output output = d.getOutput("1");
        Output.Status before = output.getStatus();
        d.getLookup().lookup(OutputControlCookie.class).getOutputControlProvider("1")
                .doAction(before == Output.Status.CLOSED ? Output.Action.DO_OPEN : Output.Action.DO_CLOSE);
        for (int i = 0; i < 50 && output.getStatus() == before; i++) {
            Thread.sleep(200);
        }
        out.println("output " + output + ": " + before + " -> " + output.getStatus());

        Thread.sleep(8000);
        d.getNotifier().removeNotifierListener(listener);
        for (NotifierEvent e : events) {
            out.println("event " + e.getType() + " from " + e.getSource() + " at " + e.getTimestamp());
        }

        BlockingQueue<Date> frames = new LinkedBlockingQueue<>();
        VideoStreamListener onFrame = new VideoStreamAdapter() {
            @Override
            public void dataReceived(ByteBuffer data, String codec, Date timestamp) {
                frames.offer(timestamp);
            }
        };
        VideoStream live = d.getChannels().get(1).getLiveVideoStream();
        live.addVideoStreamListener(onFrame);
        live.start();
        out.println("live frame of " + d.getChannels().get(1) + " at " + frames.poll(20, TimeUnit.SECONDS));
        live.stop();

        frames.clear();
        StorageChannel storage = d.getChannels().get(0).getStorageChannel();
        VideoStream playback = storage.getLiveVideoStream();
        playback.addVideoStreamListener(onFrame);
        playback.start();
        PlaybackControl control = storage.getPlaybackControl();
        Date at = new Date(System.currentTimeMillis() - 600_000);
        control.jump(at);
        control.play();
        out.println("playback from " + at + ": frame at " + frames.poll(20, TimeUnit.SECONDS));
        Thread.sleep(2000);
        control.pause();
        Thread.sleep(3000);
        frames.clear();
        control.play();
        out.println("paused 3 s, played on: frame at " + frames.poll(20, TimeUnit.SECONDS));
        playback.stop();
    }

}
