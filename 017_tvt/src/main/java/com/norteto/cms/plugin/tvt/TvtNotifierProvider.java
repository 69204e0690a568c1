/*
 * Passes device events on to a notifier callback. start subscribes this object to the event
 * decoder of the current connection and stop unsubscribes it; both do nothing when there is no
 * connection. Decoder events arrive through the two fire methods, which stamp each event with the
 * local time of receipt. Events are forwarded only after initialize has supplied a callback; until
 * then they are dropped.
 */
package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;

import java.util.Date;

public class TvtNotifierProvider implements NotifierProvider, TvtEventDecoder.TVTEventListener {
    private final TvtDeviceProvider tvtDeviceProvider;
    private NotifierCallback callback;

    public TvtNotifierProvider(TvtDeviceProvider tvtDeviceProvider) {
        this.tvtDeviceProvider = tvtDeviceProvider;
    }

    @Override
    public void initialize(NotifierCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        // The decoder is taken from the connection current at this moment, so start does nothing
        // before the first connect.
        TvtEventDecoder videoEventDecoder = getVideoEventDecoder();
        if (videoEventDecoder != null) {
            videoEventDecoder.addListener(this);
        }
    }

    @Override
    public void stop() {
        TvtEventDecoder videoEventDecoder = getVideoEventDecoder();
        if (videoEventDecoder != null) {
            videoEventDecoder.removeListener(this);
        }
    }

    @Override
    public void fire(SourceType sourceType, int sourceId, String content) {
        if (callback != null) {
            // The timestamp is the time of receipt here, not a time reported by the device.
            callback.fire(sourceType, sourceId, new Date(), content, null);
        }
    }

    @Override
    public void fire(SourceType sourceType, String sourceName, String content) {
        if (callback != null) {
            callback.fire(sourceType, sourceName, new Date(), content, null);
        }
    }

    private TvtEventDecoder getVideoEventDecoder() {
        TvtConnection connection = tvtDeviceProvider.getConnection();
        // Returns null both when there is no connection and when the connection returns no
        // decoder, so callers check only once.
        return connection != null ? connection.getVideoEventDecoder() : null;
    }
}
