package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Playback parameters provider
 *
 */
public class PlaybackParametersProvider implements JsonResponseListener.CallbackJson {
    private final Date startTime;
    private final ParametersListener listener;
    private final JsonSender sender;
    private int objId;

    /**
     * Constructor
     *
     * @param channel DVR channel
     * @param startTime start playback time
     * @param dsm  DahuaSocketManager object
     * @param listener playback  parameter listener callback object
     */
    public PlaybackParametersProvider(int channel, Date startTime, DahuaSocketManager dsm, ParametersListener listener) {
        this.startTime = startTime;
        this.listener = listener;
        sender = new JsonSender(channel, dsm, this);
    }

    public void startSearch() {
        sender.startSearch();
    }

    @Override
    public void readMsg(Map<String, Object> map) {
        Object res = map.get("result");
        if (res instanceof Integer){
            objId = (Integer)map.get("result");
            sender.findMsg(objId, startTime);
        }
        else if (res instanceof Boolean){
            if (!map.containsKey("params")) {
                sender.findNextMsg(objId);
            }
            else{
                Map<String, Object> params = (Map<String, Object>)map.get("params");
                List<Map<String, Object>> infos = (List<Map<String, Object>>)params.get("infos");
                sender.closeAndDestroyMsg(objId);
                // nothing recorded from the start time: the listener, which takes the first entry, is not called
                if (infos != null && !infos.isEmpty()) {
                    int channel = (Integer)infos.get(0).get("Channel");
                    listener.getParameters(channel, infos);
                }
            }
        }
    }

    /**
     * Callback
     */
    public interface ParametersListener{
        public void getParameters(int channel, List<Map<String, Object>> packList);
    }
}
