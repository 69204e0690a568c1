package com.norteto.util.http.netty;

/** A streaming reply, read line by line until either side closes it. */
public interface ConnectionCallback {

    interface Connection {
        void close();
    }

    /** The reply was 2xx; its body lines follow. */
    void begin(Connection connection);

    void lineReceived(String line);

    /** The stream ended or was closed. */
    void closed();
}
