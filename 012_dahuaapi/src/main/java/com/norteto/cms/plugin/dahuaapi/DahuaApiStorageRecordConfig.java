/*
 * Holds, for each channel, the recording mode of its main and sub streams, plus a flag for when
 * the whole config could not be read. init must list a channel before any get or set for it, and
 * it seeds both streams with STOP.
 */
package com.norteto.cms.plugin.dahuaapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DahuaApiStorageRecordConfig {

    public enum STREAM_TYPE{
        MAIN, SUB, UNKNOWN
    }
    
    public enum STORAGE_RECORD_TYPE{
        AUTO, MANUAL, STOP
    }
    
    private boolean notAvailable;
    private final Map<String, STORAGE_RECORD_TYPE[]> cfgMap;
    
    public DahuaApiStorageRecordConfig(){
        this.notAvailable = false;
        this.cfgMap = new HashMap<>();
    }
    
    public void init(List<String> channelsList){
        channelsList.stream().forEach(ch -> {
            // put replaces any existing entry, so calling init again resets those channels to
            // STOP.
            STORAGE_RECORD_TYPE[] rTypes = cfgMap.put(ch, new STORAGE_RECORD_TYPE[]{STORAGE_RECORD_TYPE.STOP, STORAGE_RECORD_TYPE.STOP});
        });
    }
    
    public STORAGE_RECORD_TYPE getStorageRecordType(String channelId, STREAM_TYPE streamType){
        assert(!notAvailable);
        // Indexes by ordinal, MAIN 0 and SUB 1; UNKNOWN (ordinal 2) falls outside the two-slot
        // array, and a channel not passed to init gives a NullPointerException.
        return cfgMap.get(channelId)[streamType.ordinal()];
    }
    
    public boolean isNotAvailable(){
        return notAvailable;
    }

    public void setNotAvailable(boolean notAvailable) {
        this.notAvailable = notAvailable;
    }
  

    public void setStorageRecordType(String channelId, STREAM_TYPE streamType, STORAGE_RECORD_TYPE storageRecordType) {
        // Needs the same preconditions as the getter: the channel must have been passed to init,
        // and the stream type must be MAIN or SUB.
        cfgMap.get(channelId)[streamType.ordinal()] = storageRecordType;
    }
    
    
}
