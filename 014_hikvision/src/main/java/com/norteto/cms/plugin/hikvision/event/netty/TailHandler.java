/*
 * Ends the pipeline: passes each decoded string to the listener and closes the channel on any
 * error.
 */
package com.norteto.cms.plugin.hikvision.event.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.function.Consumer;

public class TailHandler extends ChannelInboundHandlerAdapter {
    
    private final Consumer<String> listener;

    public TailHandler(Consumer<String> listener) {
        this.listener = listener;
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Other messages, such as the HTTP response head, are dropped.
        if (msg instanceof String) {
            listener.accept((String) msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing triggers HttpClient's close listener, which reports the lost connection unless
        // stop ran.
        ctx.channel().close();
    }

}
