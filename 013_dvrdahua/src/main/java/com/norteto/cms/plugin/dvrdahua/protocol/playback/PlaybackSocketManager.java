package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.google.common.collect.Maps;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavMessageListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Playback socket connection creator
 *
 */
public class PlaybackSocketManager extends PlaybackDispatcher {
    private final DahuaSocketManager dsm;
    private final Map<Integer, String> connIDs;
    private final Map<Integer, DhavMessageListener> dhavListeners;

    /**
     * Constructor
     *
     * @param dsm DahuaSocketManager object
     */
    public PlaybackSocketManager(DahuaSocketManager dsm) {
        super(dsm);
        this.dsm = dsm;
        connIDs = Maps.newHashMap();
        dhavListeners = Maps.newHashMap();
    }

    /**
     * To add a stream
     *
     * @param connectionID new connection ID
     * @param channel      channel number
     * @param listener     callback object
     * @throws java.io.IOException
     */
    public void addStream(String connectionID, int channel, DhavMessageListener listener) throws IOException {

        if (!(dhavListeners.containsKey(channel))) {
            dsm.newPlaybackChannel(channel, openSckMsg(dsm.getSession(), connectionID))
                    .addMessageListener(listener);
            connIDs.put(channel, connectionID);
            dhavListeners.put(channel, listener);
        }
    }

    /**
     * To remove a stream
     *
     * @param channel channel number
     * @throws java.io.IOException
     */
    public void removeStream(int channel) throws IOException {

        if (dhavListeners.containsKey(channel)) {
            DhavMessageListener listener = dhavListeners.remove(channel);
            String connectionID = connIDs.remove(channel);
            dsm.removePlaybackChannel(channel)
                    .removeMessageListener(listener);
            closeSocket(dsm.idRequest(), channel, connectionID);
        }
    }

    /**
     * return connection ID associated to the channel
     *
     * @param channel channel number
     */
    public String getConnectionID(int channel) {
        return connIDs.get(channel);
    }

    public void reset() {
        dhavListeners.clear();
    }

    /**
     * Open socket message
     *
     * @param id           session id
     * @param connectionID connection ID
     * @return socket open packet
     */
    private ByteBuffer openSckMsg(int id, String connectionID) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("", String.valueOf(0));
        map.put("Method", "GetParameterNames");
        map.put("ParameterName", "Dahua.Device.Network.ControlConnection.AckSubChannel");
        map.put("SessionID", String.valueOf(id));
        map.put("ConnectionID", connectionID);
        ByteBuffer buff = buildBody(map);
        return generateRequest(buff);
    }
}
