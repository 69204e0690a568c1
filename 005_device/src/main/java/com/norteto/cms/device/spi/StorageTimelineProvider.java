package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.StorageInterval;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provider that provides storage timeline for provided input date and time
 * interval.
 *
 */
public interface StorageTimelineProvider {

    /**
     * Returns storage intervals for provided input date and time.
     *
     * @param beginDate begin date of the search
     * @param endDate end date of the search
     * @return map of storage intervals for each resource supported by this provider
     */
    Map<Integer, List<StorageInterval>> getIntervals(Date beginDate, Date endDate);
}
