/*
 * Builds each connection's pipeline: the HTTP codec reads only the response head, then raw bytes
 * are split into multipart bodies, decoded as UTF-8 strings and delivered to the listener.
 */
package com.norteto.cms.plugin.hikvision.event.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.CharsetUtil;

import java.util.function.Consumer;

public class HttpClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Shared instances are used only for stateless sharable handlers; the codec, frame decoder and
     * timeout handler keep per-channel state and are created for each channel.
     */
    private static final RemoveHttpHandler REMOVE_HTTP_HANDLER = new RemoveHttpHandler();
    private static final StringDecoder STRING_DECODER = new StringDecoder(CharsetUtil.UTF_8);
    private static final LoggingHandler LOGGING_HANDLER = new LoggingHandler(LogLevel.TRACE);
    
    private final Consumer<String> listener;
    
    public HttpClientInitializer(Consumer<String> listener) {
        this.listener = listener;
    }
    
    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline p = ch.pipeline();

        p.addLast(new HttpClientCodec());
        p.addLast(REMOVE_HTTP_HANDLER);
        p.addLast(new MultipartFrameDecoder());
        p.addLast(STRING_DECODER);
        // Fifteen seconds without reads raises an exception that TailHandler turns into a channel
        // close.
        p.addLast(new ReadTimeoutHandler(15));
        p.addLast(LOGGING_HANDLER);
        p.addLast(new TailHandler(listener));
    }
}
