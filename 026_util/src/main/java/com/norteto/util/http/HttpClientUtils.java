/*
 * Builds Apache HttpClient 4 clients on a pooled connection manager, hands out one lazily created
 * shared client, and adds username and password credentials scoped to a host and port.
 */
package com.norteto.util.http;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/** Apache HttpClient 4 clients that several threads may share; credentials answer Basic and Digest. */
@SuppressWarnings("deprecation")
public final class HttpClientUtils {

    private static final int TIMEOUT = 10000;
    private static HttpClient shared;

    private HttpClientUtils() {
    }

    public static HttpClient newThreadSafeClient() {
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
        // At most 20 connections in all and 5 on any one route.
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(5);
        DefaultHttpClient client = new DefaultHttpClient(cm);
        // Allows 10 s to connect and 10 s of silence during a read before a timeout.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
        return client;
    }

    /** One client shared by every caller. */
    public static synchronized HttpClient getThreadSafeClient() {
        // Created on the first call; synchronization keeps concurrent first calls from creating
        // two clients.
        if (shared == null) shared = newThreadSafeClient();
        return shared;
    }

    /**
     * Works only on clients extending AbstractHttpClient, such as those from newThreadSafeClient;
     * any other client fails the cast.
     */
    public static void setCredentials(HttpClient client, String host, int port, String username, String password) {
        ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
    }
}
