/*
 * Periodically reads the state of every alarm output through the describer's blocking
 * fetchOutputStatus and pushes each entry to the device callback. A failure, whether fetching or
 * applying, is logged and reported as a lost connection.
 */
package com.norteto.cms.plugin.dahuaapi.api;

import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.util.thread.Poller;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaApiOutputPoller extends Poller<Map<String, Output.Status>> {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiOutputPoller.class);

    private static final int INTERVAL = 1500;

    private DahuaApiDescriber describer = null;

    private final DeviceProvider.DeviceCallback callback;

    public DahuaApiOutputPoller(final DeviceProvider.DeviceCallback pollerCallback,
                            final DahuaApiDescriber describer) {
        // Passed an initial delay of 0 and a period of INTERVAL, which is 1500, in milliseconds.
        super(0, INTERVAL, TimeUnit.MILLISECONDS);
        this.callback = Objects.requireNonNull(pollerCallback);
        this.describer = describer;
    }

    @Override
    protected Map<String, Output.Status> fetchData() throws Exception {
        // The describer must already know the output count and ids, or the returned map is empty.
        return describer.fetchOutputStatus();
    }

    @Override
    protected Map<String, Output.Status> onFetchingException(Exception ex) {
        log.warn("error fetching output status", ex);
        callback.connectionLost();
        // Returns null after reporting the lost connection.
        return null;
    }

    @Override
    protected void useData(final Map<String, Output.Status> data) {
        data.forEach((key, value) -> callback.setOutputStatus(key, value));
    }

    @Override
    protected void onUsingException(Exception ex, final Map<String, Output.Status> data) {
        log.error("error setting output status", ex);
        callback.connectionLost();
    }
}
