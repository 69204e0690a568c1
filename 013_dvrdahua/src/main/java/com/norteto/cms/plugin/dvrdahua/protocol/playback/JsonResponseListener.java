/*
 * Listens for the JSON answer type and acts only on the message whose little-endian short at
 * buffer offset 0 equals the low 16 bits of its id. That message removes the listener from the
 * connection channel. Its body, from byte 24 on, is then parsed into a map and handed to the
 * callback.
 */
package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.util.net.BinaryUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Waits for the JSON answer with the request's id (header bytes 8-9), then hands it on once. */
public class JsonResponseListener implements DahuaMessageListener {

    private static final Logger log = LoggerFactory.getLogger(JsonResponseListener.class);

    private final DahuaSocketManager dsm;
    private final CallbackJson callback;
    private final int id;

    public JsonResponseListener(DahuaSocketManager dsm, CallbackJson callback, int id) {
        this.dsm = dsm;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public boolean doesMatterMe(int type) {
        return type == BinaryUtils.parseLeInt(DahuaConsts.PB_ANSW_JSON_TYPE, 0);
    }

    @Override
    public void handleMessage(ByteBuffer msg) {
        // Example: id 0x12345 keeps its low half 0x2345 and matches a message starting with bytes
        // 45 23.
        if (BinaryUtils.parseLeShort(msg.array(), 0) != (id & 0xFFFF)) {
            return;
        }
        // The listener is removed before parsing, so a body that fails to parse still ends the
        // wait; in that case the callback is never called.
        dsm.getConnectionChannel().removeMessageListener(this);
        try {
            Map<String, Object> map = new ObjectMapper().readValue(msg.array(), 24, msg.capacity() - 24, Map.class);
            // A null callback simply consumes the answer.
            if (callback != null) {
                callback.readMsg(map);
            }
        } catch (IOException e) {
            log.warn("Error parsing JSON answer: {}", e.getMessage());
        }
    }

    public interface CallbackJson {
        void readMsg(Map<String, Object> map);
    }
}
