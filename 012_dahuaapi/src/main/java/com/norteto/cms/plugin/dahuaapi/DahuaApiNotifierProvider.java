/*
 * Delivers device events to the notifier callback by keeping a rolling set of event pollers on the
 * device's HTTP API. start() schedules a new poller every 30 seconds on a shared scheduler, and
 * each launch stops the oldest pollers once more than three are running. Each received line is
 * split into three fields. Valid events are passed through a shared collapser and fired with a
 * media map, which for motion events carries the channel's upload flag. A connection error stops
 * all polling; a lost connection also tells the device's connection listener.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiConsts;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiEventPoller;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiUtils;
import com.norteto.util.http.netty.HttpClient;
import com.norteto.util.thread.ActionSimplifier;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the NotifierProvider SPI for the Dahua device.
 */
public class DahuaApiNotifierProvider implements NotifierProvider {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiNotifierProvider.class);
    private static final int POLLER_NUMBER = 3; // maximum number of pollers kept running
    private static final int POLLER_START_INTERVAL = 30; // seconds
    /**
     * Static, so one instance serves every provider; Event.equals includes the outer provider, so
     * events of different devices never compare equal here. The comparator returns KEEP_OLD for
     * every pair.
     */
    private static final ActionSimplifier<Event, Void> EVENT_COLLAPSER =
        new ActionSimplifier<>(1L, TimeUnit.SECONDS, (stored, action, param) ->
            ActionSimplifier.ComparationResult.KEEP_OLD);

    private final HttpClient httpClient;
    private final ConnectionListener deviceConnectionListener; // does not change
    /**
     * Capacity is one above the limit because startNewPoller adds the new poller before trimming.
     */
    private final Queue<DahuaApiEventPoller> pollers; // oldest poller at the head, new ones pushed at the tail
    private NotifierProvider.NotifierCallback callback;
    /**
     * Null until setMotionEventsUploadConfig is called; a motion event arriving earlier throws
     * NullPointerException in getMotionEventUploadConfig.
     */
    private Map<String, Boolean> motionEventsUpload;
    /**
     * Null means stopped; start() and stop() use it as the running flag.
     */
    private ScheduledFuture<?> scheduledLauncher; // access synchronized by this

    DahuaApiNotifierProvider(HttpClient httpClient, ConnectionListener deviceConnectionListener) {
        pollers = new ArrayDeque<>(POLLER_NUMBER + 1);
        this.httpClient = httpClient;
        this.deviceConnectionListener = deviceConnectionListener;
    }

    public void setMotionEventsUploadConfig(Map<String, Boolean> motionEventsUpload) {
        this.motionEventsUpload = motionEventsUpload;
    }

    // -------------------------------------------------------------------------
    // NotifierProvider methods
    // -------------------------------------------------------------------------

    @Override
    public void initialize(NotifierProvider.NotifierCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void start() {
        // Checked only when assertions are enabled.
        assert httpClient != null && deviceConnectionListener != null;
        if (scheduledLauncher == null) {
            log.debug("starting poller scheduler...");
            // The first poller starts at once and then one every 30 s: at t=0, 30 and 60 s there
            // are three; at t=90 s a fourth is added and the one from t=0 is stopped.
            scheduledLauncher = DahuaApiPluginResources.SCHEDULER.scheduleAtFixedRate(
                this::startNewPoller, 0, POLLER_START_INTERVAL, TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void stop() {
        if (scheduledLauncher != null) {
            log.debug("stopping poller scheduler and all pollers...");
            // A launch already waiting for this lock is interrupted; its Thread.interrupted()
            // check then returns without adding a poller to the cleared queue.
            scheduledLauncher.cancel(true); // param: mayInterruptIfRunning
            scheduledLauncher = null;
            pollers.forEach(DahuaApiEventPoller::stop);
            pollers.clear();
        }
    }

    // -------------------------------------------------------------------------
    // private methods
    // -------------------------------------------------------------------------

    private synchronized void startNewPoller() {
        if (Thread.interrupted()) {
            return;
        }
        log.trace("starting new poller...");
        DahuaApiEventPoller poller = new DahuaApiEventPoller(httpClient, new EventPollerCallback());
        pollers.add(poller); // synchronized (this) in this method avoid concurrent access
        // Started before any old poller is removed, so for a moment POLLER_NUMBER + 1 pollers run.
        poller.start();
        while (pollers.size() > POLLER_NUMBER) { // synchronized (this) in this method avoid concurrent access
            log.trace("stopping old poller...");
            pollers.remove().stop();
        }
        log.trace("poller number: {}", pollers.size());
    }

    // -------------------------------------------------------------------------

    private void onConnectionError(String error) {
        log.error("error opening event connection (events not available): " + error);
        // Stops the scheduler and every poller, including the one reporting; events stay off until
        // start() is called again.
        stop();
    }

    private void onConnectionLost(String error) {
        log.warn("broken event connection (connection lost): " + error);
        stop();
        // The listener is told only after all pollers have been stopped.
        deviceConnectionListener.connectionLost();
    }

    // -------------------------------------------------------------------------

    private boolean getMotionEventUploadConfig(String channelId) {
        assert channelId != null;
        // Channels missing from the map fall back to the constant default.
        return motionEventsUpload.containsKey(channelId) ?
            motionEventsUpload.get(channelId) : DahuaApiConsts.EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE;
    }

    // -------------------------------------------------------------------------

    private void fireEvent(int channelId, String code, String action) {
        Event event = new Event(channelId, code, action);
        log.trace("new {}", event);
        // httpClient is final, so this branch is fixed at construction; with a null client, events
        // fire at once without collapsing.
        if (httpClient != null) {
            EVENT_COLLAPSER.execute(event, null, event::fire); // equal events within 1 second are collapsed
        } else {
            event.fire();
        }
    }

    /**
     * The date is taken at creation, not at firing. equals and hashCode ignore the date, so two
     * events that differ only in time count as equal for collapsing.
     */
    private class Event {

        private final int channelIdx;
        private final String code;
        private final String action;
        private final Date date;

        Event(int channelIdx, String code, String action) {
            this.channelIdx = channelIdx;
            this.code = code;
            this.action = action;
            this.date = new Date();
        }

        void fire() {
            log.trace("firing {}", this);
            SourceType sourceType = DahuaApiConsts.Events.getSourceType(code);
            String type = DahuaApiConsts.Events.encodeEvent(code, action);
            // The channel index, as a string, is the key for the upload lookup; the image URI is
            // always empty here.
            Map<String, String> media = mediaMap(code, String.valueOf(channelIdx), date, "");
            // A code with no source type is fired as a device-level event, without a channel
            // index.
            if (sourceType == null) {
                callback.fire(date, type, media); // storage faults have no channel or sensor
            } else {
                callback.fire(sourceType, channelIdx, date, type, media);
            }
        }

        private DahuaApiNotifierProvider getOuter() {
            return DahuaApiNotifierProvider.this;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().
                append(getOuter()).
                append(channelIdx).
                append(code).
                append(action).
                toHashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            Event other = (Event) obj;
            return new EqualsBuilder().
                append(getOuter(), other.getOuter()).
                append(this.channelIdx, other.channelIdx).
                append(this.code, other.code).
                append(this.action, other.action).
                isEquals();
        }

        @Override
        public String toString() {
            return "Event{" + "channelIdx=" + channelIdx + ", code=" + code + ", action=" + action +
                ", date=" + date + '}';
        }

    }

    private Map<String, String> mediaMap(String code, String channelId, Date date, String imageUri) {
        Map<String, String> mediaMap = Maps.newHashMap();
        // Case-insensitive: "VideoMotion" matches; other codes get only messageType and message.
        Boolean motionEvent = code.equalsIgnoreCase("MOTION") || code.equalsIgnoreCase("VMD")
            || code.equalsIgnoreCase("VIDEOMOTION");
        if (motionEvent) {
            // The snapshot value is the channel id followed by the date's toString().
            mediaMap.put("snapshot", channelId + " " + date);
            mediaMap.put("uploadEvent", String.valueOf(getMotionEventUploadConfig(channelId)));
        }
        mediaMap.put("messageType", code);
        mediaMap.put("message", imageUri);
        return mediaMap;
    }

    @VisibleForTesting
    void parseEvents(String rawEventCodes) {
        String[] codes = Arrays.stream(rawEventCodes.split(";")).
            map(e -> DahuaApiUtils.parseResponse(e, true)).
            toArray(String[]::new);
        if (codes.length == 3 && DahuaApiConsts.Events.isEventValid(codes[0], codes[1]) &&
                StringUtils.isNumeric(codes[2])) {
            fireEvent(Integer.parseInt(codes[2]), codes[0], codes[1]);
        }
    }

    /**
     * One is created per poller and forwards that poller's lines and connection failures to this
     * provider.
     */
    private class EventPollerCallback implements DahuaApiEventPoller.PollerCallback {
        @Override
        public void lineReceived(String line) {
            parseEvents(line);
        }

        @Override
        public void connectionError(String error) {
            DahuaApiNotifierProvider.this.onConnectionError(error);
        }

        @Override
        public void connectionLost(String error) {
            DahuaApiNotifierProvider.this.onConnectionLost(error);
        }
    }

}
