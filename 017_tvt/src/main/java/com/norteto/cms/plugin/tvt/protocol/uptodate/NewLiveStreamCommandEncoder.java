/*
 * Encodes a NewLiveCommand as a fixed 92-byte little-endian packet: a 16-byte header and a 76-byte
 * body. The body mixes the command's own session bytes with the connection's session and disk,
 * which are read from ConnectionMachinery at encode time. Any other message passes through
 * unchanged.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Live start (0x501) and stop (0x502), laid out like the playback commands: header
 * [0x01020004][cmd][0][76], then chSession, session, disk, stream type (0 main, 1 sub),
 * videoSession, 1 (start) or 5 (stop), channel index.
 */
public class NewLiveStreamCommandEncoder extends OneToOneEncoder {

    private static final int CMD = 0x01020004;
    private static final int START = 0x501;
    /**
     * 92 = 16 header + 76 body. The body holds three ints (12 bytes), so chSession, session, disk
     * and videoSession must total 64 bytes. The buffer has a fixed capacity, so writing beyond 92
     * bytes throws IndexOutOfBoundsException.
     */
    private static final int LEN = 92;

    private final ConnectionMachinery cm;

    public NewLiveStreamCommandEncoder(ConnectionMachinery cm) {
        this.cm = cm;
    }

    public static class NewLiveCommand {
        private final int command;
        private final int channel;
        private final boolean highQuality;
        private final byte[] chSession;
        private final byte[] videoSession;

        public NewLiveCommand(int command, int channel, boolean highQuality, byte[] chSession, byte[] videoSession) {
            this.command = command;
            this.channel = channel;
            this.highQuality = highQuality;
            this.chSession = chSession;
            this.videoSession = videoSession;
        }
    }

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof NewLiveCommand) {
            NewLiveCommand c = (NewLiveCommand) msg;
            ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);
            buf.writeInt(CMD);
            buf.writeInt(c.command);
            buf.writeInt(0);
            buf.writeInt(LEN - 16); // body length
            buf.writeBytes(c.chSession);
            buf.writeBytes(cm.getSession());
            buf.writeBytes(cm.getDisk());
            // highQuality selects the main stream (0); otherwise the sub stream (1) is used.
            buf.writeInt(c.highQuality ? 0 : 1); // stream type
            buf.writeBytes(c.videoSession);
            // Any command other than START, such as stop 0x502, writes 5.
            buf.writeInt(c.command == START ? 1 : 5);
            buf.writeInt(c.channel);
            return buf;
        }
        return msg;
    }
}
