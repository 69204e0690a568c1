/*
 * Reports every channel as recorded across the whole requested range, without asking the device.
 * The map is keyed by channel position 0 to n-1, not by channel id.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.StorageTimelineProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DahuaApiStorageTimelineProvider implements StorageTimelineProvider {

    private final String[] channelsId;
    
    public DahuaApiStorageTimelineProvider (String[] channelsId, ConnectionListener listener){
        this.channelsId = channelsId;
    }
    
    @Override
    public Map<Integer, List<StorageInterval>> getIntervals(Date start, Date end) {
        List<StorageInterval> lst = new ArrayList<>();        
        lst.add(StorageInterval.dates(start, end));
        Map<Integer, List<StorageInterval>> dahuaIntervals = Maps.newHashMap();
        for (int i = 0; i < channelsId.length; i++) {
            // All keys share one list instance holding a single start-to-end interval, so changing
            // the list through one key changes it for all of them.
            dahuaIntervals.put(i, lst);
        }
        return dahuaIntervals;
    }
    
}
