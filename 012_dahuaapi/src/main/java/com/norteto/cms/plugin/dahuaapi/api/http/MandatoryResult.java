/*
 * Turns the outcome of an HTTP request into a device status for a probe. A successful body is
 * split into CSV pairs and handed to a sink. Failures complete the shared future with
 * UNAUTHORIZED, UNREACHABLE or INCOMPATIBLE. Chosen status codes can instead run a fallback action
 * that leaves the future untouched, so a caller can treat a missing API as optional.
 */
package com.norteto.cms.plugin.dahuaapi.api.http;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.plugin.dahuaapi.api.DahuaApiUtils;
import com.norteto.util.http.netty.HttpResult;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MandatoryResult implements HttpResult {
    private static final Logger log = LoggerFactory.getLogger(MandatoryResult.class);

    public final CsvSink consumer;

    private final CompletableFuture<Device.Status> result;

    /**
     * Empty when built with the two-argument constructor, so the null action is then never
     * reached.
     */
    private final List<Integer> notAvailableApiErrorCodes;
    public final MandatoryResult.Action notAvailableApiAction;

    public MandatoryResult(CsvSink consumer, CompletableFuture<Device.Status> result) {
        this.notAvailableApiErrorCodes = new ArrayList<>();
        this.notAvailableApiAction = null;
        this.consumer = consumer;
        this.result = result;
    }

    public MandatoryResult(CsvSink consumer, Action notAvailableApiAction,
                           CompletableFuture<Device.Status> result, Integer... notAvailableApiErrorCodes) {
        this.notAvailableApiErrorCodes = Arrays.asList(notAvailableApiErrorCodes);
        this.notAvailableApiAction = notAvailableApiAction;
        this.consumer = consumer;
        this.result = result;
    }

    /**
     * A successful parse does not complete the future; only a parse or sink failure marks the
     * device INCOMPATIBLE.
     */
    private void consumeCsvResponse(String input, CsvSink consumer) {
        try {
            String[] csvPairs = DahuaApiUtils.splitCsvResponse(input);
            consumer.accept(csvPairs);
        } catch (IOException | ParseException | RuntimeException e) {
            log.warn("Unable to parse CSV string", e);
            result.complete(Device.Status.INCOMPATIBLE);
        }
    }

    @Override
    public void okay(String s) {
        consumeCsvResponse(s, consumer);
    }

    @Override
    public void status(int i) {
        // For example, built with codes 404 and 501, status 404 runs the action, while 500 falls
        // through to INCOMPATIBLE and 401 to UNAUTHORIZED.
        if (notAvailableApiErrorCodes.contains(i)) {
            notAvailableApiAction.execute();
        } else {
            switch (i) {
                case 401 -> result.complete(Device.Status.UNAUTHORIZED);
                default -> result.complete(Device.Status.INCOMPATIBLE);
            }
        }
    }

    @Override
    public void unreachable() {
        result.complete(Device.Status.UNREACHABLE);
    }

    @Override
    public void error() {
        result.complete(Device.Status.INCOMPATIBLE);
    }

    @FunctionalInterface
    public interface CsvSink {
        /**
         * May throw checked IO or parse errors; consumeCsvResponse catches these and marks the
         * device INCOMPATIBLE.
         */
        void accept(String[] input) throws IOException, ParseException;
    }

    @FunctionalInterface
    public interface Action {
        void execute();
    }
}
