/*
 * Dispatches each payload on its leading sub command int, skips the header bytes that type carries
 * and wraps the rest of the buffer in a typed message for handlers further up. Several sub command
 * values share one wrapper, general info replies are consumed here to fill device details, and
 * unknown types are dropped.
 */
package com.norteto.cms.plugin.tvt.protocol;

import com.google.common.base.Charsets;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.tvt.TvtPlugin;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.openide.util.Lookup;

public class SubCommandFilter extends OneToOneDecoder {

    private static final int DESCRIPTION_8 = 0x09000008;
    private static final int DESCRIPTION_9 = 0x09000009;
    private static final int LOGIN_FAILED = 0x00010002;
    private static final int VIDEO_FRAME = 0x0A000001;
    private static final int VIDEO_MOTION_EVENT = 0x09000002;
    private static final int VIDEO_CONNECTION_EVENT = 0x09000001;
    private static final int INPUT_EVENT = 0x09000003;
    private static final int TIMELINE = 0x00050001;
    private static final int DVRDESCRIPTION = 0x00040002;
    private static final int GENERAL_INFO = 0x00010001;
    // Tvt certifier info provider
    private final CertifierInfoProvider certifierInfoProvider;

    /**
     * May be null, in which case general info replies are still swallowed but no device details
     * are recorded.
     */
    public SubCommandFilter(CertifierInfoProvider certifierInfoProvider) {
        this.certifierInfoProvider = certifierInfoProvider;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (msg instanceof ChannelBuffer) {
            ChannelBuffer buf = (ChannelBuffer) msg;

            // Fewer than four bytes cannot hold the sub command, so the frame is rejected rather
            // than read past its end.
            if (buf.readableBytes() < 4) {
                throw new IllegalArgumentException("No sub command type");
            }

            // Reads in the buffer's byte order and advances the reader index, so each case starts
            // just after the sub command.
            switch (buf.readInt()) {
                case VIDEO_FRAME:
                    // Video frames skip 16 header bytes, event and description types 12, timeline
                    // and DVR description 8, and login failures none.
                    buf.skipBytes(16);
                    return new VideoFrameDecoder.VideoFrame(buf);
                case DESCRIPTION_8:
                case DESCRIPTION_9:
                    buf.skipBytes(12);
                    return new DescriptionParser.DescriptionMessage(buf);
                case VIDEO_MOTION_EVENT:
                    buf.skipBytes(12);
                    return new TvtEventDecoder.TvtEvent(buf, TvtEventDecoder.EventType.MOTION);
                case VIDEO_CONNECTION_EVENT:
                    buf.skipBytes(12);
                    return new TvtEventDecoder.TvtEvent(buf, TvtEventDecoder.EventType.VIDEOLOSS);
                case INPUT_EVENT:
                    buf.skipBytes(12);
                    return new TvtEventDecoder.TvtEvent(buf, TvtEventDecoder.EventType.INPUT);
                case GENERAL_INFO: {
                    if (certifierInfoProvider != null) {
                        certifierInfoProvider.getDeviceInfo().setModel("Kapta");
                        // toString with an index is absolute, ignoring the reader index, so the
                        // firmware becomes the trimmed 32 bytes at 218, a bar, then the trimmed 38
                        // bytes at 180.
                        certifierInfoProvider.getDeviceInfo().setFirmware(buf.toString(218, 32, Charsets.UTF_8).trim()
                                + "|"
                                + buf.toString(180, 38, Charsets.UTF_8).trim());
                        certifierInfoProvider.getDeviceInfo().setMake("tvt");
                        certifierInfoProvider.getDeviceInfo().setPlugin_id(Lookup.getDefault().lookup(TvtPlugin.class).getInternalName());
                    }
                    // A null result from a OneToOneDecoder sends nothing upstream, so this reply
                    // ends here, as unknown types do in the default case.
                    return null;
                }
                case LOGIN_FAILED:
                    return new LoginFailedHandler.LoginFailed(buf);
                case TIMELINE:
                    buf.skipBytes(8);
                    return new TvtTimelineDecoder.Timeline(buf);
                case DVRDESCRIPTION:
                    buf.skipBytes(8);
                    return new TvtDescriptionDecoder.DvrDescription(buf);
                default:
                    return null;
            }

        }

        return msg;
    }
}
