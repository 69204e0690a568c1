package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.util.net.BinaryUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests sender
 *
 */
public final class JsonSender {
    private static final Logger log = LoggerFactory.getLogger(JsonSender.class);
    private final int channel;
    private final DahuaSocketManager dsm;
    private final JsonResponseListener.CallbackJson receiver;

    /**
     * Constructor
     *
     * @param channel  channel
     * @param dsm      DahuaSocketManager object
     * @param receiver callback object
     */
    JsonSender(int channel, DahuaSocketManager dsm, JsonResponseListener.CallbackJson receiver) {
        this.channel = channel;
        this.dsm = dsm;
        this.receiver = receiver;
    }

    /**
     * To send a message
     *
     * @param id       id of the packet
     * @param packet   request message
     * @param callback callback object
     */
    private void send(int id, ByteBuffer packet, JsonResponseListener.CallbackJson callback) {
        JsonResponseListener jrl = new JsonResponseListener(dsm, callback, id);
        dsm.getConnectionChannel().addMessageListener(jrl);
        dsm.writeAsynch(packet);
    }

    /**
     * To begin a search
     */
    public void startSearch() {
        int id = dsm.idRequest();
        send(id, msg(id, "mediaFileFind.factory.create", null, dsm.getSession()), this.receiver);
    }

    /**
     * To search elements
     *
     * @param object object id
     * @param date   start date
     */
    public void findMsg(int object, Date date) {
        int id = dsm.idRequest();
        String stDate = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(date);

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        Map<String, Object> queryObject = new LinkedHashMap<String, Object>();

        queryObject.put("Channel", channel);
        queryObject.put("Dirs", new ArrayList<String>(Arrays.asList("")));
        queryObject.put("EndTime", "");
        queryObject.put("Flags", new ArrayList<String>(Arrays.asList("*")));
        queryObject.put("StartTime", stDate);
        queryObject.put("Types", new ArrayList<String>(Arrays.asList("")));
        queryObject.put("VideoStream", "Main");

        params.put("condition", queryObject);

        send(id, msg(id, "mediaFileFind.findFile", object, params, dsm.getSession()), this.receiver);
    }

    /**
     * To require the next element
     *
     * @param object object id
     */
    public void findNextMsg(int object) {
        int id = dsm.idRequest();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("count", 1);
        params.put("object", object);
        params.put("this", object);

        send(id, msg(id, "mediaFileFind.findNextFile", object, params, dsm.getSession()), this.receiver);
    }

    /**
     * To close the request of next packet
     *
     * @param object object id
     */
    public void closeAndDestroyMsg(int object) {
        int id = dsm.idRequest();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("this", object);
        send(id, msg(id, "mediaFileFind.close", object, params, dsm.getSession()), null);
        int destroyId = dsm.idRequest();
        send(destroyId, msg(destroyId, "mediaFileFind.destroy", object, null, dsm.getSession()), null);

    }

    /**
     * To generate a Json message
     *
     * @param id      id of the package
     * @param method  call method
     * @param params  parameters to send
     * @param session session id
     * @return Json message
     */
    private ByteBuffer msg(int id, String method, Map<String, Object> params, int session) {
        return msg(id, method, -1, params, session);
    }

    /**
     * To generate a Json message
     *
     * @param id      id of the package
     * @param method  call method
     * @param object  object id
     * @param params  parameters to send
     * @param session session id
     * @return Json message
     */
    private ByteBuffer msg(int id, String method, int object, Map<String, Object> params, int session) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("", id);
        map.put("method", method);
        if (object > -1)
            map.put("object", object);
        map.put("params", params);
        map.put("session", session);
        ByteBuffer body = mapToJson(map);
        return generateMsg(buildHeader(id, session, body.capacity()), body);
    }

    /**
     * To convert a Map in Json
     *
     * @param map Map to convert
     * @return the Json representing the map
     */
    private ByteBuffer mapToJson(Map<String, Object> map) {
        try {
            ObjectWriter writer = new ObjectMapper().writer(new CustomPrettyPrinter());
            byte[] json = writer.writeValueAsBytes(map);
            json = ArrayUtils.addAll(json, new byte[]{});
            return ByteBuffer.wrap(json);
        } catch (JsonProcessingException e) {
            log.warn("Error parsing JSON in writing: {}", e);
            return null;
        }
    }

    /**
     * To generate a Json packet
     *
     * @param header Json header
     * @param json   Json byte
     * @return Json packet
     */
    private ByteBuffer generateMsg(ByteBuffer header, ByteBuffer json) {
        assert header != null;
        assert json != null;
        ByteBuffer msg = ByteBuffer.allocate(header.capacity() + json.capacity());
        msg.put(header);
        msg.put(json);
        msg.flip();
        return msg;
    }

    /**
     * To build a Json header
     *
     * @param id            id of the packet
     * @param sessionId     session id
     * @param jsonBodyLen   length of the json body
     * @return Json header
     */
    private ByteBuffer buildHeader(int id, int sessionId, int jsonBodyLen) {
        byte[] rtStub = Arrays.copyOf(DahuaConsts.PB_REQ_JSON_TYPE, 32);

        byte[] id2BytesLe = new byte[2];
        byte[] ses4BytesLe = new byte[4];
        byte[] len4BytesLe = new byte[4];

        BinaryUtils.serializeLeShort(id, id2BytesLe, 0);
        BinaryUtils.serializeLeInt(sessionId, ses4BytesLe, 0);
        BinaryUtils.serializeLeInt(jsonBodyLen, len4BytesLe, 0);

        ByteBuffer data = ByteBuffer.wrap(rtStub);
        data.position(4);
        data.put(len4BytesLe);
        data.put(id2BytesLe);

        data.position(16);
        data.put(len4BytesLe);
        data.position(24);
        data.put(ses4BytesLe);

        data.position(data.limit());
        data.flip();
        return data;
    }

    /**
     * To format Json
     */
    private final class CustomPrettyPrinter implements PrettyPrinter {

        @Override
        public void writeRootValueSeparator(JsonGenerator jgen) throws IOException {
            jgen.writeRaw(' ');
        }

        @Override
        public void writeStartObject(JsonGenerator jgen) throws IOException {
            jgen.writeRaw("{ ");
        }

        @Override
        public void writeObjectFieldValueSeparator(JsonGenerator jgen) throws IOException {
            jgen.writeRaw(" : ");
        }

        @Override
        public void writeEndObject(JsonGenerator jgen, int nrOfEntries) throws IOException {
            jgen.writeRaw(" }");
        }

        @Override
        public void writeObjectEntrySeparator(JsonGenerator jgen) throws IOException {
            jgen.writeRaw(", ");
        }

        @Override
        public void writeStartArray(JsonGenerator jgen) throws IOException {
            jgen.writeRaw("[ ");
        }

        @Override
        public void writeArrayValueSeparator(JsonGenerator jgen) throws IOException {
            jgen.writeRaw(", ");
        }

        @Override
        public void writeEndArray(JsonGenerator jgen, int nrOfValues) throws IOException {
            jgen.writeRaw(" ]");
        }

        @Override
        public void beforeArrayValues(JsonGenerator jgen) throws IOException, JsonGenerationException {

        }

        @Override
        public void beforeObjectEntries(JsonGenerator jgen) throws IOException, JsonGenerationException {

        }
    }
}
