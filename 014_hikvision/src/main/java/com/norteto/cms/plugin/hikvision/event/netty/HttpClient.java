/*
 * Opens a TCP connection with Netty, sends one HTTP GET with Basic authentication for the device's
 * multipart alert stream, and hands decoded text to the listener through the pipeline built by
 * HttpClientInitializer. start() connects asynchronously; connected() sends the request once the
 * connection succeeds. The shared volatile channel field tells a deliberate stop() apart from a
 * lost connection, so onConnectionLost runs only when the channel closes without stop() having
 * been called first.
 */
package com.norteto.cms.plugin.hikvision.event.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;
import io.netty.util.CharsetUtil;

import java.util.Base64;
import java.util.function.Consumer;

/**
 * HTTP client to consume the multipart alert event stream of the device.
 */
public class HttpClient {
    
    private static final String PATH = "/ISAPI/Event/notification/alertStream";

    private static final AsciiString MULTIPART_X_MIXED_REPLACE = AsciiString.cached("multipart/x-mixed-replace");
    
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    
    private final EventLoopGroup group;
    private final Runnable onConnectionLost;
    private final Consumer<String> listener;
    
    /**
     * Null means the client was stopped or the connection already reported as lost; written from
     * the caller's thread and from the event loop, hence volatile.
     */
    private volatile Channel channel;
    
    public HttpClient(String host, int port, String username, String password, EventLoopGroup group, Runnable onConnectionLost, Consumer<String> listener) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        
        this.group = group;
        this.onConnectionLost = onConnectionLost;
        this.listener = listener;
    }
    
    public void start() {
        Bootstrap b = new Bootstrap();
        b.group(group)
         .channel(NioSocketChannel.class)
         .handler(new HttpClientInitializer(listener));

        ChannelFuture f = b.connect(host, port);
        // Assigned before the connect completes so that stop() can close a connection still in
        // progress.
        channel = f.channel();
        
        f.addListener(fc -> connected((ChannelFuture) fc));
    }
    
    private void connected(ChannelFuture f) {
        // The close listener is added whatever the connect outcome, so any later close of this
        // channel leads to closed().
        f.channel().closeFuture().addListener(ff -> closed());
        // A null channel here means stop() ran before the connect finished, so no request is sent.
        if (channel != null && f.isSuccess()) {
            // Send the GET request
            HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, PATH);
            request.headers().set(HttpHeaderNames.HOST, host + ':' + port);
            
            String credentials = username + ':' + password;
            // For example, user "admin" with password "pw" gives "admin:pw", sent Base64-encoded
            // after "Basic ".
            request.headers().set(HttpHeaderNames.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(CharsetUtil.US_ASCII)));
            request.headers().set(HttpHeaderNames.ACCEPT, MULTIPART_X_MIXED_REPLACE);
            
            // Disable keep-alive
            request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);

            channel.writeAndFlush(request);
        }
    }
    
    public void stop() {
        if (channel != null) {
            channel.close();
            // Clearing the field before the close listener runs makes closed() skip
            // onConnectionLost for a deliberate stop.
            channel = null;
        }
    }
    
    private void closed() {
        // Runs the callback at most once per connection, since the field is cleared first.
        if (channel != null) {
            channel = null;
            onConnectionLost.run();
        }
    }

}
