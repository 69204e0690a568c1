/*
 * Handles the DVR description reply: it reads the device name, reports it through the device
 * callback and then tells the connection machinery the connection is done. Any other message goes
 * upstream unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class TvtDescriptionDecoder extends SimpleChannelUpstreamHandler {

    private final DeviceProvider.DeviceCallback callback;
    private final ConnectionMachinery cm;

    public TvtDescriptionDecoder(DeviceProvider.DeviceCallback callback, ConnectionMachinery cm) {
        this.callback = callback;
        this.cm = cm;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof DvrDescription) {
            ChannelBuffer buf = ((DvrDescription) e.getMessage()).getBuf();
            // With the 8 bytes SubCommandFilter already skipped, the name begins 36 bytes into the
            // payload, counting the sub command.
            buf.skipBytes(24);
            // The name field is 36 bytes wide, and the text stops at the first zero byte.
            String name = TvtProtocolUtils.readStringPadded(buf, (byte) 0, 36);
            callback.setRemoteName(name);
            cm.connectionDone();
        } else {
            ctx.sendUpstream(e);
        }
    }

    public static class DvrDescription {

        private final ChannelBuffer buf;

        public DvrDescription(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }
}
