/*
 * Removes the HTTP codec and itself once the response head arrives, so the rest of the stream
 * reaches the multipart decoder as raw bytes.
 */
package com.norteto.cms.plugin.hikvision.event.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;

@ChannelHandler.Sharable
public class RemoveHttpHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof DefaultHttpResponse) {
            ChannelPipeline pipeline = ctx.pipeline();
            pipeline.remove(HttpClientCodec.class);
            pipeline.remove(this);
        }

        // The response head is still passed on, and later handlers ignore it.
        super.channelRead(ctx, msg);
    }

}
