/*
 * Sets one alarm output of the device over HTTP by writing its AlarmOut Mode setting. OPEN sends
 * "0" and CLOSED sends "1", the same values DahuaDescriber reads back. Any other status sends
 * nothing and returns false.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.device.api.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaOutputController {

	private static final Logger log = LoggerFactory.getLogger(DahuaOutputController.class);

	private static final String SET_OUT_STATUS_PATH = "/cgi-bin/configManager.cgi?action=setConfig&";

	private final HttpAPIClient httpAPIClient;

	private final String outputId, address, webport;

	public DahuaOutputController(String outputId, String address, Integer port, String username, String password) {
		this.httpAPIClient = new HttpAPIClient(address, port, username, password);
		this.outputId = outputId;
		this.address = address;
		this.webport = port.toString();
	}

	public boolean setOutputStatus(Output.Status status) {
		log.trace("{}: trigger output {} with {} signal", this, outputId, status.toString());
		String statusString = "";
		switch (status) {
		case OPEN:
			statusString = "0";
			break;
		case CLOSED:
			statusString = "1";
			break;
		default:
			return false;
		}
		try {
			// Output "2" with CLOSED requests ...setConfig&AlarmOut[2].Mode=1. Success means the
			// trimmed reply equals "OK" in any case; any other reply, or an exception, returns
			// false.
			String result = httpAPIClient.doRequest(SET_OUT_STATUS_PATH + String.format("AlarmOut[%s].Mode=%s", this.outputId, statusString));
			if (result.trim().toUpperCase().equals("OK")) {
				return true;
			}
		} catch (final Exception e) {
			log.warn("Error setting the outputs of the device {}:{}: {}", address, webport, e.getMessage());
			return false;
		}
		return false;

	}

}
