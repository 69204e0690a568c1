/*
 * Declares a counter source: initialize with a callback that is given the count, a CountStatus and
 * a limit; start and stop; refresh and setCounter may throw IOException.
 */
package com.norteto.cms.device.spi;

import com.norteto.cms.device.api.CountEvent;

import java.io.IOException;

public interface CountNotifierProvider {
    void initialize(CountNotifierCallback callback);
    void start();
    void stop();
    void refresh() throws IOException;
    void setCounter(int count) throws IOException;

    public interface CountNotifierCallback {
        void fire(int count, CountEvent.CountStatus status, int limit);
    }
}
