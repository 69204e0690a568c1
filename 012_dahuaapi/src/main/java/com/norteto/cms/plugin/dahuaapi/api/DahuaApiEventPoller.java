/*
 * Keeps one long-lived HTTP connection attached to the device's event manager for the listed event
 * codes and forwards each received line starting with "code=" to a PollerCallback. A single inner
 * Callback object serves as both result and connection listener for one attach. stop() closes it
 * and clears the field, so events and failures from a stale callback are ignored. A failure is
 * reported at most once per callback, as a connection error for HTTP status or error, or as a lost
 * connection when unreachable or closed.
 */
package com.norteto.cms.plugin.dahuaapi.api;

import com.norteto.util.http.netty.ConnectionCallback;
import com.norteto.util.http.netty.HttpClient;
import com.norteto.util.http.netty.HttpResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaApiEventPoller {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiEventPoller.class);
    private final HttpClient httpClient;
    private final PollerCallback pollerCallback;

    /**
     * Volatile because start, stop and the network callbacks may run on different threads; null
     * means not attached.
     */
    private volatile Callback connectionCallback;

    public DahuaApiEventPoller(final HttpClient httpClient, final PollerCallback pollerCallback) {
        this.httpClient = httpClient;
        this.pollerCallback = pollerCallback;
    }

    public void start() {
        log.trace("start");
        // Calling start again while attached is a no-op; a new attach needs stop() first.
        if (connectionCallback == null) {
            connectionCallback = new Callback();
            httpClient.startGetConnection("/cgi-bin/eventManager.cgi?action=attach&codes=[AlarmOutput," +
                    "VideoMotion,VideoLoss,VideoBlind,StorageNotExist,StorageFailure,StorageLowSpace]", connectionCallback, connectionCallback);
        }
    }

    public void stop() {
        log.trace("stop");
        // Copied into a local so the null check and close act on the same instance even if the
        // field changes meanwhile.
        DahuaApiEventPoller.Callback tmp = connectionCallback;
        if (tmp != null) {
            tmp.close();
            connectionCallback = null;
        }
    }

    public interface PollerCallback {

        void lineReceived(String line);

        void connectionError(String reason);

        void connectionLost(String reason);
    }

    private class Callback implements HttpResult, ConnectionCallback {

        private Connection connection;
        /**
         * Once set, it never clears, so a connection that arrives later is closed at once and
         * failures are not reported again.
         */
        private boolean closed;

        @Override
        public void okay(String line) {
        }

        @Override
        public void status(int code) {
            failed("http status code " + code, true);
        }

        @Override
        public void unreachable() {
            failed("unreachable", false);
        }

        @Override
        public void error() {
            failed("error", true);
        }

        @Override
        public synchronized void begin(Connection connection) {
            // If close ran before the connection was established, the arriving connection is
            // closed right away instead of being kept.
            assert this.connection == null;
            if (closed) {
                log.trace("abort connection");
                connection.close();
            } else {
                log.trace("connection established");
                this.connection = connection;
            }
        }

        @Override
        public void closed() {
            failed("connection closed", false);
        }

        private void failed(String reason, boolean connectionError) {
            log.trace("connection failed: {} (connection error: {})", reason, connectionError);
            // Notifies only on the first close and only if this callback is still current, so a
            // stopped or replaced attach stays silent.
            if (close() && this == connectionCallback) {
                if (connectionError) {
                    pollerCallback.connectionError(reason);
                } else {
                    pollerCallback.connectionLost(reason);
                }
            }
        }

        @Override
        public void lineReceived(String line) {
            // Drops lines from a replaced callback and any line not starting with "code=",
            // compared after trimming and in lower case.
            if (this == connectionCallback && line.toLowerCase().trim().startsWith("code=")) {
                DahuaApiEventPoller.this.pollerCallback.lineReceived(line);
            }
        }

        /**
         * Synchronized with begin so a connection cannot be stored after closing; it returns true
         * only for the call that actually closed.
         */
        synchronized boolean close() {
            if (closed) {
                log.trace("already closed");
                return false;

            } else {
                log.trace("closing");
                closed = true;
                if (connection != null) {
                    log.trace("close connection");
                    connection.close();
                    connection = null;
                }
                return true;
            }
        }
    }
}
