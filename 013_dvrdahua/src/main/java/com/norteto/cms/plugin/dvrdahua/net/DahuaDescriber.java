/*
 * Fetches the device's AlarmOut configuration over HTTP and caches, per output index, its id,
 * remote name and mode. fetchOutputStatus must run before the getters are meaningful; it clears
 * the three caches only after the request succeeds, so a failed fetch returns false and leaves the
 * earlier values in place. Each response line of the form text[index]text=value adds its index,
 * and Mode or Name lines also fill the status or name cache.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.device.api.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaDescriber {

	private static final Logger log = LoggerFactory.getLogger(DahuaOutputController.class);

	private static final String GET_CONFIG_ALARM_OUT_PATH = "/cgi-bin/configManager.cgi?action=getConfig&name=AlarmOut";

	private final HttpAPIClient httpAPIClient;

	private final String address, webport;

	private final List<String> outputsId;
	private final Map<String, String> outputsRemoteName;
	private final Map<String, String> outputsStatus;

	public DahuaDescriber(String address, Integer port, String username, String password) {
		this.httpAPIClient = new HttpAPIClient(address, port, username, password);
		this.address = address;
		this.webport = port.toString();
		this.outputsId = new ArrayList<>();
		this.outputsRemoteName = new HashMap<>();
		this.outputsStatus = new HashMap<>();
	}

	/**
	 * TODO: use in background
	 */
	public synchronized boolean fetchOutputStatus() {
		String result;
		try {
			result = httpAPIClient.doRequest(GET_CONFIG_ALARM_OUT_PATH);
		} catch (final Exception e) {
			log.warn("Error reading the outputs of the device {}:{}: {}", address, webport, e.getMessage());
			return false;
		}
		// \R splits on any line break, so both LF and CRLF responses work.
		final String[] resultLines = result.split("\\R");

		this.outputsId.clear();
		this.outputsRemoteName.clear();
		this.outputsStatus.clear();
		for (String l : resultLines) {

			if (l.contains("[") && l.contains("]") && l.contains("=")) {

				// The index is the text between the first '[' and the first ']' of the line.
				String idx = StringUtils.substringBetween(l, "[", "]").trim();
				// The value is the text between the first and second '=';
				// "table.AlarmOut[0].Mode=1" gives index "0" and value "1".
				String status = l.split("=", -1)[1].trim();

				// Keeps the indices in first-seen order with no duplicates.
				if (!this.outputsId.contains(idx)) {
					this.outputsId.add(idx);
				}

				if (l.contains(".Mode=")) {
					// Only the first Mode line for an index is kept, and likewise the first Name
					// line below.
					if (!this.outputsStatus.containsKey(idx)) {
						this.outputsStatus.put(idx, status);
					}
				} else if (l.contains(".Name=") && !this.outputsRemoteName.containsKey(idx)) {
					this.outputsRemoteName.put(idx, status);
				}

			}

		}

		return true;
	}

	public Integer getOutputsCount() {
		return this.outputsId.size();
	}

	public List<String> getOutputsId() {
		// Returns the cached list itself, whose contents change on the next fetch.
		return this.outputsId;
	}

	public Output.Status getOutputStatus(String outputId) {
		final String status = this.outputsStatus.get(outputId);
		if (status == null) {
			return Output.Status.UNKNOWN;
		}
		// "0" maps to OPEN and "1" to CLOSED; any other value, or no Mode line for the index,
		// gives UNKNOWN.
		switch (status) {
		case "0":
			return Output.Status.OPEN;
		case "1":
			return Output.Status.CLOSED;
		default:
			return Output.Status.UNKNOWN;
		}
	}

	public String getOutputRemoteName(String outputId) {
		return this.outputsRemoteName.get(outputId);
	}

}
