package com.norteto.util.http.netty;

/** The outcome of one request; exactly one method is called. */
public interface HttpResult {

    /** A 2xx reply with its body. */
    void okay(String body);

    /** Any other reply status (401 only when the credentials are refused). */
    void status(int code);

    /** Connect failure or timeout. */
    void unreachable();

    /** Any other failure. */
    void error();
}
