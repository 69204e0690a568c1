/*
 * Manages one Brickcom camera connection from a settings map, which getSettings can write back in
 * the same keys. initialize must run before connect because connect and the ping task use the
 * stored callback. connect resolves the host and sends one HTTP POST with Basic credentials. If
 * the reply is 200, it schedules the same probe every 10 seconds on a scheduler shared by all
 * instances. The first failed probe cancels that schedule and reports connectionLost, and
 * disconnect also cancels it.
 */
package com.norteto.cms.plugin.brickom;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.LiveVideoCookie;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.rtsp.common.RtspStreamProvider;
import com.norteto.util.http.HttpClientUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrickcomDeviceProvider implements DeviceProvider {

    private final String address;
    private final String webport;
    private final String username;
    private final String password;
    private DeviceCallback callback;

    /**
     * One static thread for all instances, so health checks from every device run one after
     * another and a slow probe delays the others.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by the synchronized start and stop methods; null means no periodic check is
     * scheduled.
     */
    private ScheduledFuture<?> pingHandle;
    private InetAddress addr;
    
    private static final Logger log = LoggerFactory.getLogger(BrickcomDeviceProvider.class);
    private String USER_AGENT;

    /**
     * A missing webport defaults to "80"; other missing keys stay null and reach the URL and
     * credentials as the text "null".
     */
    public BrickcomDeviceProvider(Map<String, String> map) {
        this.address = map.get("address");
        this.webport = map.get("webport") != null ? map.get("webport") : "80";
        this.username = map.get("username");
        this.password = map.get("password");
    }

    @Override
    public void initialize(DeviceCallback callback) {
        this.callback = callback;

        callback.addContent(new LiveVideo());
    }

    @Override
    public Map<String, String> getSettings() {
        Map<String, String> map = new HashMap<String, String>(4);
        map.put("type", BrickcomPlugin.NAME);
        map.put("address", address);
        map.put("webport", webport);
        map.put("username", username);
        map.put("password", password);
        return map;
    }

    @Override
    public String getDefaultName() {
        return NbBundle.getMessage(BrickcomDeviceProvider.class, "DefaultName");
    }

    @Override
    public Device.Status connect(boolean force) {
        // The single channel is declared before any outcome is known, so it is set even when
        // connect returns a failure status.
        callback.changeChannelsSize(1);
        try {
            addr = InetAddress.getByName(address);
        } catch (UnknownHostException ex) {
            // A host name that cannot be resolved is reported as INCOMPATIBLE, not UNREACHABLE.
            return Device.Status.INCOMPATIBLE;
        }

        try {
            if (check()) {
                // startCheck does nothing when a check is already scheduled, so repeated
                // successful connects do not stack tasks.
                startCheck();
                return Device.Status.SUCCESS;
            } else {
                return Device.Status.UNREACHABLE;
            }
        } catch (IOException e) {
            return Device.Status.UNREACHABLE;
        }
    }

    @Override
    public void disconnect() {
        stopCheck();
    }

    /**
     * Try an HTTP connection to the server.
     *
     * @return boolean {@code true} if the server replied with 200-OK.
     * @throws IOException
     */
    private boolean check() throws IOException {
        final String url = String.format("http://%s:%s", address, webport);
        HttpPost httppost = new HttpPost(url);
        byte[] encode = Base64.encodeBase64((username + ":" + password).getBytes());
        httppost.setHeader("Authorization", "Basic " + new String(encode));

        HttpClient httpclient = HttpClientUtils.getThreadSafeClient();
        HttpResponse response = httpclient.execute(httppost);
        final int statusCode = response.getStatusLine().getStatusCode();
        // Consuming the body releases the connection to the shared client; any status other than
        // 200, including redirects or 401, counts as failure.
        response.getEntity().consumeContent();
        if (statusCode == 200) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized void stopCheck() {
        if (pingHandle != null) {
            // cancel(false) lets a probe already running finish; clearing the handle lets a later
            // startCheck schedule again.
            pingHandle.cancel(false);
            pingHandle = null;
        }
    }

    private synchronized void startCheck() {
        if (pingHandle == null) {
            Runnable pingTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!check()) {
                            // Cancelling before the callback stops the schedule from probing
                            // again, so one lost connection is reported once.
                            stopCheck();
                            callback.connectionLost();
                        }
                    } catch (IOException ex) {
                        stopCheck();
                        callback.connectionLost();
                    }
                }
            };
            // The first probe runs 10 seconds after connect, and each later one 10 seconds after
            // the previous one ends.
            this.pingHandle =
                    scheduler.scheduleWithFixedDelay(pingTask, 10, 10, TimeUnit.SECONDS);
        }
    }

    private class LiveVideo implements LiveVideoCookie {

        @Override
        public VideoStreamProvider getVideoStreamProvider(int channel) {
            // Every channel number maps to the same /channel1 path on the camera address, reusing
            // the stored credentials.
            String url = "rtsp://" + address + "/channel1";
            return new RtspStreamProvider(url, username, password, callback);
        }
    }
    
}
