/*
 * Consumes a LoginFailed message by marking the shared ConnectionMachinery unauthorized; that
 * message is not forwarded, and every other message passes upstream.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class LoginFailedHandler extends SimpleChannelUpstreamHandler {

    public static class LoginFailed {

        @SuppressWarnings("unused")
        private final ChannelBuffer buf;

        public LoginFailed(ChannelBuffer b) {
            this.buf = b;
        }
    }

    private final ConnectionMachinery cm;

    public LoginFailedHandler(ConnectionMachinery cm) {
        this.cm = cm;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (e.getMessage() instanceof LoginFailed) {
            cm.setUnauthorized();
        } else {
            ctx.sendUpstream(e);
        }

    }
}
