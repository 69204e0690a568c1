/*
 * Reports recorded intervals for each configured channel over a time range by querying the
 * stored-records service once per channel. Map keys are positions in the channel array, not
 * channel ids. A failed query reports a lost connection instead of throwing.
 */
package com.norteto.cms.plugin.hikvision;

import com.google.common.collect.Maps;
import com.norteto.cms.device.api.StorageInterval;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.StorageTimelineProvider;
import com.norteto.cms.plugin.hikvision.api.HikvisionStoredRecords;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

public class HikvisionStorageTimelineProvider implements StorageTimelineProvider {

    private final String[] channelsId;
    private final HikvisionStoredRecords storedRec;
    private final ConnectionListener connectionListener;

    public HikvisionStorageTimelineProvider(String[] channels, HikvisionStoredRecords storedRec, ConnectionListener l) {
        this.storedRec = storedRec;
        this.connectionListener = l;
        this.channelsId = channels;
    }

    @Override
    public Map<Integer, List<StorageInterval>> getIntervals(Date from, Date to) {
        Map<Integer, List<StorageInterval>> intervalsMap = Maps.newHashMap();
        try {
            // The first failure ends the loop, so the returned map holds only the channels queried
            // before it; with three channels and a failure on the second, only key 0 is present.
            for (int i = 0 ; i < channelsId.length ; i++) {
                intervalsMap.put(i, storedRec.getRecStatusChanges(channelsId[i], from, to));
            }
        } catch (TransformerException | IOException | ParseException e) {
            connectionListener.connectionLost();
        }
        return intervalsMap;
    }

}
