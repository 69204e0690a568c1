/*
 * Adapts an HTTP result to a future of the raw response body. A successful response completes it
 * with the text, and any status code, unreachable host or error completes it exceptionally with an
 * IOException naming the reason.
 */
package com.norteto.cms.plugin.dahuaapi.api.http;

import com.norteto.util.http.netty.HttpResult;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class SimpleResult implements HttpResult {
    private final CompletableFuture<String> result;

    public SimpleResult(CompletableFuture<String> result) {
        // Fails at construction rather than at the first callback.
        Objects.requireNonNull(result);
        this.result = result;
    }

    @Override
    public void okay(String s) {
        result.complete(s);
    }

    @Override
    public void status(int i) {
        result.completeExceptionally(new IOException("request failed: http status code " + i));
    }

    @Override
    public void unreachable() {
        result.completeExceptionally(new IOException("request failed: unreachable"));
    }

    @Override
    public void error() {
        result.completeExceptionally(new IOException("request failed: error"));
    }
}
