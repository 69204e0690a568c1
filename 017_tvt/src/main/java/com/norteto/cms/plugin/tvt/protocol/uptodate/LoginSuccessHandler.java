/*
 * A Netty upstream handler that consumes LoginSuccess messages and forwards all others.
 * CommandFilter builds these only for a LOGIN reply with status 0, so the buffer starts at the
 * body. The handler stores the two ids on the shared ConnectionMachinery, writes the description
 * and model requests, and only then calls connectionDone.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Keeps the session and disk ids of a good login (body: session[16], disk[16]), asks for the
 * description and the model, and counts the login towards the connection.
 */
public class LoginSuccessHandler extends SimpleChannelUpstreamHandler {

    public static class LoginSuccess {
        private final ChannelBuffer buf;

        public LoginSuccess(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }

    private final ConnectionMachinery cm;

    public LoginSuccessHandler(ConnectionMachinery cm) {
        this.cm = cm;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof LoginSuccess) {
            ChannelBuffer buf = ((LoginSuccess) e.getMessage()).getBuf();
            byte[] session = new byte[16];
            byte[] disk = new byte[16];
            // The two 16-byte ids are read in body order, session first, before anything is
            // written to the channel.
            buf.readBytes(session);
            buf.readBytes(disk);
            cm.setSession(session);
            cm.setDisk(disk);
            e.getChannel().write(new DescriptionEncoder.DescriptionRequest());
            e.getChannel().write(new ModelEncoder.ModelRequest());
            cm.connectionDone();
        } else {
            ctx.sendUpstream(e);
        }
    }
}
