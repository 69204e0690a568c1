/*
 * A Netty OneToOneDecoder that turns each incoming ChannelBuffer into a typed message for the
 * upstream handlers. The sub command in the header chooses the type, and each wrapper holds the
 * same buffer, already read past the header. Messages that are not buffers pass through. Buffers
 * shorter than the header, and unknown sub commands, yield null, which OneToOneDecoder drops
 * without passing anything on.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.protocol.LoginFailedHandler;
import com.norteto.cms.plugin.tvt.protocol.TvtEventDecoder;
import com.norteto.cms.plugin.tvt.protocol.TvtTimelineDecoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Reads the 16-byte reply header [cmd][sub][status][bodyLen] of the newer protocol and wraps the
 * body by sub command. bodyLen is not trusted: the body is the rest of the payload.
 */
public class CommandFilter extends OneToOneDecoder {

    /**
     * Sub command ids. DESCRIPTION is also the sub command that DescriptionEncoder writes into its
     * request.
     */
    public static final int LOGIN = 0x101;
    public static final int DESCRIPTION = 0x301;
    public static final int MODEL = 0x302;
    public static final int LIVE = 0x501;
    public static final int TIMELINE = 0x801;
    public static final int PLAYBACK = 0x803;
    public static final int VIDEOLOSS = 0x901;
    public static final int MOTION = 0x902;

    /** chSession, session, disk, stream type, video session and one int come before SHFL. */
    private static final int LIVE_PREFIX = 72;

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof ChannelBuffer)) {
            return msg;
        }
        ChannelBuffer buf = (ChannelBuffer) msg;
        if (buf.readableBytes() < 16) {
            return null;
        }
        buf.readInt(); // cmd
        int sub = buf.readInt();
        // Only the LOGIN case uses status.
        int status = buf.readInt();
        buf.readInt(); // body length
        switch (sub) {
            case LOGIN:
                // Status 0 is the only success; any other status wraps the rest of the buffer as
                // LoginFailed.
                return status == 0 ? new LoginSuccessHandler.LoginSuccess(buf) : new LoginFailedHandler.LoginFailed(buf);
            case DESCRIPTION:
                return new NewDescriptionParser.Description(buf);
            case MODEL:
                return new NewDescriptionParser.Model(buf);
            case LIVE:
                // After the 16-byte header and these 72 bytes, the SHFL data starts at byte 88 of
                // the payload.
                buf.skipBytes(LIVE_PREFIX);
                return new SHFLDecoder.VideoFrame(buf);
            case PLAYBACK:
                return new SwitchStreamDecoder.SwitchStream(buf);
            case MOTION:
                return new TvtEventDecoder.TvtEvent(buf, TvtEventDecoder.EventType.MOTION);
            case VIDEOLOSS:
                return new TvtEventDecoder.TvtEvent(buf, TvtEventDecoder.EventType.VIDEOLOSS);
            case TIMELINE:
                return new TvtTimelineDecoder.Timeline(buf);
            default:
                return null;
        }
    }
}
