/*
 * Registers a listener on the connection socket for the playback answer type, then sends an
 * AddObject request for a passive control connection with the current session id. When an answer
 * carrying ConnectionID arrives, the listener removes itself and passes the trimmed id and the
 * requested channel to the callback.
 */
package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.util.net.BinaryUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the device, on the connection socket, for the connection id of a new playback socket. The
 * answer is read by the connection socket's poller.
 */
public class ConnectionIdProvider extends PlaybackDispatcher {

    private final DahuaSocketManager dsm;

    public ConnectionIdProvider(DahuaSocketManager dsm) {
        super(dsm);
        this.dsm = dsm;
    }

    public void requestConnId(final int channel, final ConnectionIdCallback callback) {
        // The listener is added before the request is written, so an early answer cannot be
        // missed.
        dsm.addMessageListener(new DahuaMessageListener() {
            @Override
            public boolean doesMatterMe(int type) {
                return type == BinaryUtils.parseLeInt(DahuaConsts.PB_ANSW_TYPE, 0);
            }

            @Override
            public void handleMessage(ByteBuffer msg) {
                // The text runs from byte 24 to the end of the backing array and is read as
                // US-ASCII.
                String text = new String(msg.array(), 24, msg.capacity() - 24, StandardCharsets.US_ASCII);
                String id = StringUtils.substringBetween(text, "ConnectionID:", "\r\n");
                // Answers of this type without a ConnectionID line leave the listener registered
                // for the next one.
                if (id != null) {
                    dsm.removeMessageListener(this);
                    callback.openStream(channel, id.trim());
                }
            }
        });
        // Insertion order is kept, so the body lists Method, ParameterName and SessionID in that
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Method", "AddObject");
        map.put("ParameterName", "Dahua.Device.Network.ControlConnection.Passive");
        map.put("SessionID", String.valueOf(dsm.getSession()));
        dsm.writeAsynch(generateRequest(buildBody(map)));
    }

    public interface ConnectionIdCallback {
        void openStream(int channel, String connId);
    }
}
