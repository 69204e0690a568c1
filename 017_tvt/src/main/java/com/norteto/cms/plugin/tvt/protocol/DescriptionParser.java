/*
 * Turns the device's channel description into channel setup on the device callback, then completes
 * the connection and requests names. The payload is read as back-to-back records of a 2-byte
 * channel id, a 2-byte name length and a zero-padded name, collected in a map sorted by id.
 * Channel and sensor counts are set from the highest id, and each listed channel is enabled, named
 * and marked PTZ-capable. ConnectionMachinery is then told the connection is done before a
 * NameRequestMessage is written. Messages of any other type pass upstream.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class DescriptionParser extends SimpleChannelUpstreamHandler {

    public static class DescriptionMessage {
        private final ChannelBuffer buf;

        public DescriptionMessage(ChannelBuffer b) {
            this.buf = b;
        }

        public ChannelBuffer getBuf() {
            return buf;
        }
    }

    private final DeviceProvider.DeviceCallback callback;

    private final ConnectionMachinery cm;

    public DescriptionParser(DeviceProvider.DeviceCallback callback, ConnectionMachinery cm) {
        this.callback = callback;
        this.cm = cm;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

        if (e.getMessage() instanceof DescriptionMessage) {

            final ChannelBuffer buf = ((DescriptionMessage) e.getMessage()).getBuf();

            SortedMap<Integer, String> chID2Name = new TreeMap<Integer, String>();

            // Reads until the buffer is drained; readShort throws IndexOutOfBoundsException if a
            // record's id or length is cut short.
            while (buf.readable()) {

                // readShort is signed, so ids or lengths of 0x8000 and above come out negative.
                int channelID = buf.readShort();

                int nameLength = buf.readShort();

                String name = TvtProtocolUtils.readStringPadded(buf, (byte) 0, nameLength);

                // A repeated id keeps the last name read.
                chID2Name.put(channelID, name);
            }

            // Sizes come from the highest id, not the record count: ids 0, 1 and 3 give size 4,
            // and channel 2 is left untouched by the loop below. An empty payload leaves the map
            // empty, and lastKey then throws NoSuchElementException.
            callback.changeChannelsSize(chID2Name.lastKey() + 1);
            callback.changeSensorsSize(chID2Name.lastKey() + 1);

            for (Map.Entry<Integer, String> e1 : chID2Name.entrySet()) {
                callback.setChannelEnabled(e1.getKey(), true);
                callback.setChannelRemoteName(e1.getKey(), e1.getValue());
                callback.setChannelPTZ(e1.getKey(), true);
            }

            // connectionDone is reached only after every listed channel is configured, and the
            // name request follows it.
            cm.connectionDone();

            TvtDescriptionEncoder.NameRequestMessage m = new TvtDescriptionEncoder.NameRequestMessage();
            e.getChannel().write(m);

        } else {
            ctx.sendUpstream(e);
        }

    }

}
