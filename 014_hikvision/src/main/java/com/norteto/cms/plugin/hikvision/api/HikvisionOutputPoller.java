/*
 * Polls the device's IO port status through the Poller base class, built with the arguments 0 and
 * 1500 ms. fetchData reads /ISAPI/System/IO/status and turns each output port into an entry from
 * port id to Status. useData passes on only the ids registered through setOutputIds to the
 * DeviceCallback. Both exception hooks log the error and report connectionLost to the callback.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.device.api.Output.Status;
import com.norteto.cms.device.spi.DeviceProvider.DeviceCallback;
import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.thread.Poller;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Poll Hikvision device for output status.
 *
 */
public class HikvisionOutputPoller extends Poller<Map<String, Status>> {
    private static final Logger log = LoggerFactory.getLogger(HikvisionOutputPoller.class);

    private static final int INTERVAL = 1500;
    private static final String SERVICES = "/ISAPI";
    private static final String SYSTEM_RESOURCES = SERVICES + "/System";
    @SuppressWarnings("hiding")
    private static final String IO_RESOURCES = SYSTEM_RESOURCES + "/IO";
    private static final String STATUS = IO_RESOURCES + "/status";
    private final DeviceCallback callback;
    private final HttpService httpService;
    private final Set<String> outputIds;

    /**
     * Both arguments are required; null fails here with NullPointerException.
     */
    public HikvisionOutputPoller(DeviceCallback callback, HttpService httpService) {
        super(0, INTERVAL, TimeUnit.MILLISECONDS);
        this.callback = Objects.requireNonNull(callback);
        this.httpService = Objects.requireNonNull(httpService);
        this.outputIds = new HashSet<>();
    }

    /**
     * Replaces the whole set, so ids left out of the new collection are no longer forwarded.
     */
    public void setOutputIds(Collection<String> outputIds) {
        this.outputIds.clear();
        this.outputIds.addAll(outputIds);
    }

    @Override
    protected Map<String, Status> fetchData() throws IOException {
        final Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(STATUS));
        final Map<String, Status> newStatus;

        if (doc != null) {
            final String ioPortStatusListPath = "/IOPortStatusList/IOPortStatus/";
            final String ioPortID = "ioPortID";
            final String ioPortType = "ioPortType";
            final String ioState = "ioState";
            // Parallel arrays, one entry per IOPortStatus element, paired by index.
            final String[] ids = XPathUtils.evaluateXPathArray(ioPortStatusListPath + ioPortID, doc, new String[0]);
            final String[] type = XPathUtils.evaluateXPathArray(ioPortStatusListPath + ioPortType, doc, new String[0]);
            final String[] state = XPathUtils.evaluateXPathArray(ioPortStatusListPath + ioState, doc, new String[0]);
            final String typeValue = "output";
            final String activeValue = "active";
            newStatus = new HashMap<>(ids.length);

            for (int i = 0; i < ids.length; ++i) {
                // Only ports of type "output" are kept; the state "active" maps to CLOSED and any
                // other state to OPEN, e.g. port 1 with state "inactive" becomes OPEN.
                if (typeValue.equals(type[i])) {
                    newStatus.put(ids[i], activeValue.equals(state[i]) ? Status.CLOSED : Status.OPEN);
                }
            }
        } else {
            // Something is wrong, but we have no exceptions, so we probably got an empty or corrupted XML.
            // The simplest solution is to assume there are no outputs.
            newStatus = new HashMap<>(0);
        }

        return newStatus;
    }

    @Override
    protected Map<String, Status> onFetchingException(Exception e) {
        log.warn("error fetching output status", e);
        callback.connectionLost();
        return null;
    }

    @Override
    protected void useData(Map<String, Status> data) {
        // Statuses for ids not registered through setOutputIds are dropped and logged at trace
        // level.
        data.forEach((id, status) -> {
            if (outputIds.contains(id)) {
                callback.setOutputStatus(id, status);
            } else {
                log.trace("output {} status discarded", id);
            }
        });
    }

    @Override
    protected void onUsingException(Exception e, Map<String, Status> status) {
        log.error("error setting output status", e);
        callback.connectionLost();
    }

}
