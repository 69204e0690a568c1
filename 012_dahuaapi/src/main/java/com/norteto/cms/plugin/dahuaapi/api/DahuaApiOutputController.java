/*
 * Switches one alarm output open or closed by sending a configuration GET to the device. The reply
 * is recorded in a private future, as SUCCESS when the first reply line is ok in any letter case
 * and as INCOMPATIBLE otherwise. setOutputStatus returns as soon as the request is started, so
 * true only means a request was sent.
 */
package com.norteto.cms.plugin.dahuaapi.api;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.plugin.dahuaapi.api.http.MandatoryResult;
import com.norteto.util.http.netty.HttpClient;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaApiOutputController {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiOutputController.class);
    private final HttpClient httpClient;
    private final CompletableFuture<Device.Status> result;
    private final String outputId;

    public DahuaApiOutputController(final String outputId, final HttpClient httpClient,
                                final ConnectionListener connectionListener) {
        this.outputId = outputId;
        this.httpClient = httpClient;
        this.result = new CompletableFuture<>();
    }

    /**
     * Any status other than OPEN or CLOSED sends nothing and returns false.
     */
    public boolean setOutputStatus(Output.Status status) {
        String outputStatus;

        log.trace("{}: trigger output {} with {} signal", this, outputId, status.toString());

        // AlarmOut[N].Mode: 0 for OPEN, 1 for CLOSED.
        switch (status) {
            case OPEN:
                outputStatus = "0";
                break;
            case CLOSED:
                outputStatus = "1";
                break;
            default:
                return false;
        }

        // Both placeholders are replaced as plain text: output id 2 with CLOSED gives
        // AlarmOut[2].Mode=1, the outer brackets coming from the template.
        httpClient.startGetRequest(
                "/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[[output-id]].Mode=[output-status]"
                        .replace("[output-id]", outputId)
                        .replace("[output-status]", outputStatus),
                        new MandatoryResult(this::onSetOutputStatusReply, result));
        return true;
    }

    private void onSetOutputStatusReply(final String [] lines) throws IOException {
        // Expected response:
        // OK
        if (lines != null && lines[0].toLowerCase().equals("ok")) {
            result.complete(Device.Status.SUCCESS);
        } else {
            result.complete(Device.Status.INCOMPATIBLE);
        }
    }
}
