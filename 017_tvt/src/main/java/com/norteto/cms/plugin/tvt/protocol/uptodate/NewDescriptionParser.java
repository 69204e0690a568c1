/*
 * Turns two upstream replies, already wrapped as Model or Description buffers, into updates on the
 * device callback. A Description sets the channel and sensor counts, marks each channel enabled
 * with PTZ and records its name, and stores the per-channel ids in the shared DiscoveryData. A
 * Model sets the model and remote names and then calls connectionDone on ConnectionMachinery.
 * Every other message is passed upstream untouched.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;
import com.norteto.cms.plugin.tvt.protocol.TvtProtocolUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Description body: int n, then n records {int id, char name[64]}, one per channel index. Model
 * body: char model[64], char name[64]; it is the last reply of the login and completes the
 * connection.
 */
public class NewDescriptionParser extends SimpleChannelUpstreamHandler {

    public static class Description {
        private final ChannelBuffer buf;

        public Description(ChannelBuffer buf) {
            this.buf = buf;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }

    public static class Model extends Description {
        public Model(ChannelBuffer buf) {
            super(buf);
        }
    }

    private final DeviceProvider.DeviceCallback callback;
    private final ConnectionMachinery cm;
    private final DiscoveryData discover;

    public NewDescriptionParser(DeviceProvider.DeviceCallback callback, ConnectionMachinery cm, DiscoveryData discover) {
        this.callback = callback;
        this.cm = cm;
        this.discover = discover;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Model is tested first because it extends Description. In the reverse order a Model reply
        // would be parsed as a channel list.
        if (e.getMessage() instanceof Model) {
            ChannelBuffer buf = ((Model) e.getMessage()).getBuf();
            // Follows the body layout: the model field comes first and the name field second, each
            // 64 bytes, so the order of these two reads matters.
            callback.setModelName(TvtProtocolUtils.readStringPadded(buf, (byte) 0, 64));
            callback.setRemoteName(TvtProtocolUtils.readStringPadded(buf, (byte) 0, 64));
            cm.connectionDone();
        } else if (e.getMessage() instanceof Description) {
            ChannelBuffer buf = ((Description) e.getMessage()).getBuf();
            // The count comes from the reply itself. For example, n = 4 means a body of 4 + 4 × (4
            // + 64) = 276 bytes.
            int n = buf.readInt();
            String[] ids = new String[n];
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                // Ids are kept as decimal strings at the channel's position, so ids[i] and
                // names[i] describe the same channel i.
                ids[i] = String.valueOf(buf.readInt());
                names[i] = TvtProtocolUtils.readStringPadded(buf, (byte) 0, 64);
            }
            discover.setChannelsId(ids);
            // Sensors are sized to the same n as channels, and the loop below sets up every index
            // from 0 to n − 1.
            callback.changeChannelsSize(n);
            callback.changeSensorsSize(n);
            for (int i = 0; i < n; i++) {
                callback.setChannelEnabled(i, true);
                callback.setChannelRemoteName(i, names[i]);
                callback.setChannelPTZ(i, true);
            }
        } else {
            ctx.sendUpstream(e);
        }
    }
}
