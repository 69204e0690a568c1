package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.plugin.dvrdahua.event.Event;
import com.norteto.cms.plugin.dvrdahua.event.EventListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaHttpClient;

import java.util.Date;
import java.util.Map;

public class DahuaNotifierProvider implements NotifierProvider, EventListener {

    private NotifierCallback callback;
    private DahuaHttpClient httpClient;
    private final String address;
    private final int webport;
    private final String username;
    private final String password;
    private final ConnectionListener connectionListener;
    private volatile boolean running;

    public DahuaNotifierProvider(String address, int webport, String username, String password, ConnectionListener connectionListener) {
        this.address = address;
        this.webport = webport;
        this.username = username;
        this.password = password;
        this.connectionListener = connectionListener;
    }

    @Override
    public void initialize(NotifierCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // Set before connecting, so a drop reported while connecting is still passed on.
        running = true;
        httpClient = new DahuaHttpClient(address, webport, username, password, this);
        if (!httpClient.connect(this::disconnected)) {
            running = false;
            connectionListener.connectionLost();
        } else {
            httpClient.getRequest();
        }
    }

    @Override
    public void stop() {
        running = false;
        httpClient.dispose();
    }

    private void disconnected() {
        if (running) {
            connectionListener.connectionLost();
        }
    }

    @Override
    public void pushEvent(String eventString, Date statusDate) {
        Event event = new Event.EventBuilder(eventString, statusDate).build();
        // Strings the builder cannot turn into an event are ignored.
        if (event == null) {
            return;
        }
        // fire event start
        if (event.isStarted()) {
            fire(event.getSourceType(), event.getIdSource(), event.getTimestamp(),
                    event.getEventType() + "_START", event.getMedia());
        } // fire event end
        else if (event.hasEnd()) {
            fire(event.getSourceType(), event.getIdSource(), event.getTimestamp(),
                    event.getEventType() + "_END", event.getMedia());
        }
    }

    private void fire(SourceType sourceType, int id, Date instant, String source,
            Map<String, String> details) {
        // Without a source type, the overload that takes no source type or id is used, so the id
        // is discarded.
        if (sourceType != null) {
            callback.fire(sourceType, id, instant, source, details);
        } else {
            callback.fire(instant, source, details);
        }
    }
}
