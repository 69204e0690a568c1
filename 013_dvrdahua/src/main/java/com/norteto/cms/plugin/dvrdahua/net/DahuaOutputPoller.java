/*
 * Polls the output status from the describer and pushes it to the CMS callback. The Poller base
 * gets a 0 and a 1500 millisecond interval. Each fetch builds a map from output id to status.
 * useData hands every entry to the callback. A failure in either step is logged and reported to
 * the callback as a lost connection.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.util.thread.Poller;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that reads the output status from the describer and sets the status
 * into the {@link DeviceProvider.DeviceCallback} that represents the connection with the CMS.
 *
 */
public class DahuaOutputPoller extends Poller<Map<String, Output.Status>> {

	private static final Logger log = LoggerFactory.getLogger(DahuaOutputPoller.class);
	
	/** polling interval in milliseconds */
	private static final int INTERVAL = 1500; 
	
	private DahuaDescriber describer = null;
	private final DeviceProvider.DeviceCallback callback;

	public DahuaOutputPoller(DeviceProvider.DeviceCallback callback, DahuaDescriber describer) {
		super(0, INTERVAL, TimeUnit.MILLISECONDS);
		this.callback = Objects.requireNonNull(callback);
		this.describer = describer;
	}
	
	@Override
	protected Map<String, Output.Status> fetchData() throws IOException {

		Map<String, Output.Status> status;
		
		if (describer.fetchOutputStatus()) {
			// The map is sized to the describer's output count, and it is filled from
			// getOutputStatus once fetchOutputStatus has refreshed the statuses.
			status = new HashMap<>(describer.getOutputsCount());
			describer.getOutputsId().forEach(id -> status.put(id, describer.getOutputStatus(id)));
		}
		else {
			// When the refresh reports false, an empty map is returned, so useData pushes nothing
			// on that cycle.
			status = new HashMap<>();
		}
		
		return status;
	}

	@Override
	protected Map<String, Output.Status> onFetchingException(Exception e) {
		log.warn("error fetching output status", e);
		callback.connectionLost();
		// Returns null as the fetch result after reporting the lost connection.
		return null;
	}

	@Override
	protected void useData(Map<String, Output.Status> data) {
		data.forEach((id, status) -> callback.setOutputStatus(id, status));
	}

	@Override
	protected void onUsingException(Exception e, Map<String, Output.Status> data) {
		log.error("error setting output status", e);
		callback.connectionLost();
	}

}
