/*
 * Turns playback requests into little-endian command packets: a 92-byte pull packet for
 * PlaybackPullCommand and a 176-byte control packet for the start and stop commands. Per-request
 * data (sub command, channel, channel and video sessions, times, counter) comes from the command
 * object. The session and disk bytes are read from the shared ConnectionMachinery at encode time,
 * so they must be set on it before a command is written. Anything that is not a playback command
 * is returned as is.
 */
package com.norteto.cms.plugin.tvt.protocol.uptodate;

import com.norteto.cms.plugin.tvt.net.ConnectionMachinery;

import java.nio.ByteOrder;
import java.util.Date;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class NewPlaybackStreamCommandEncoder extends OneToOneEncoder {

 private static final int CMD = 0x01020004;
 private static final int START = 0x803;
 private static final int STOP = 0x807;
 private static final int LEN = 176;
 private static final int EVENT_TYPE = 0x0001000F;
 private static final int CMD_PULL = 0x00020004;
 public static final int PULL = 0x808;
 private static final int LEN_PULL = 92;
 private final ConnectionMachinery cm;

 public NewPlaybackStreamCommandEncoder(ConnectionMachinery cm) {
    this.cm = cm;
 }

 @Override
 protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
    // The pull case must be tested first, because PlaybackPullCommand is itself a PlaybackCommand
    // and would otherwise be encoded as a 176-byte control packet.
    if (msg instanceof PlaybackPullCommand) {
       PlaybackPullCommand pcmd = (PlaybackPullCommand) msg;

       // The buffer is fixed at 92 bytes, so the byte arrays written below must fit in the room
       // left after the 16-byte header and the four ints. A longer array makes a write fail
       // instead of growing the buffer.
       ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN_PULL);

       buf.writeInt(CMD_PULL); // command
       buf.writeInt(PULL); // sub command
       buf.writeBytes(new byte[]{0x00, 0x00, 0x00, 0x00}); // 4 byte unknown
       buf.writeInt(0x00000004); // body length
       buf.writeBytes(pcmd.getSesionCh());
       buf.writeBytes(cm.getSession());
       buf.writeBytes(cm.getDisk());
       buf.writeInt(0x00000002); // stream type
       buf.writeBytes(pcmd.getSesionVideo());
       buf.writeInt(5); // unknown, constant
       buf.writeInt(pcmd.getCounter());

       return buf;
    } else if (msg instanceof PlaybackCommand) {
       PlaybackCommand pcmd = (PlaybackCommand) msg;

       ChannelBuffer buf = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, LEN);

       buf.writeInt(CMD); // command
       buf.writeInt(pcmd.getCommand()); // sub command
       buf.writeBytes(new byte[]{0x00, 0x00, 0x00, 0x00}); // 4 byte unknown
       buf.writeInt(88); // body length
       buf.writeBytes(pcmd.getSesionCh());
       buf.writeBytes(cm.getSession());
       buf.writeBytes(cm.getDisk());
       buf.writeInt(0x00000002); // stream type
       buf.writeBytes(pcmd.getSesionVideo());
       // START gets 1, and every other sub command, such as STOP, gets 5.
       buf.writeInt(pcmd.getCommand() == START ? 1 : 5); // unknown, constant 1/5
       // Only a start command carries a time range; a stop command writes 0 for both start and
       // end.
       buf.writeInt(pcmd instanceof PlaybackStartCommand ? ((PlaybackStartCommand) pcmd).startDate : 0); // play start secs from epoch
       buf.writeInt(pcmd instanceof PlaybackStartCommand ? ((PlaybackStartCommand) pcmd).endDate : 0); // play end secs from epoch
       buf.writeInt(EVENT_TYPE);
       buf.writeInt(pcmd.getChannel());
       buf.writeBytes(new byte[72]);

       return buf;
    }
    return msg;
 }

 /**
  * Holds the data common to every playback request. It is private, so callers build one of the
  * public subclasses, and each subclass constructor fixes the sub command.
  */
 private static class PlaybackCommand {

    private final int command;
    private final int channel;
    private final byte[] sessionCh;
    private final byte[] sessionVideo;

    public PlaybackCommand(final int command, final int channel, final byte[] sessionCh, final byte[] sessionVideo) {
       this.command = command;
       this.channel = channel;
       this.sessionCh = sessionCh;
       this.sessionVideo = sessionVideo;
    }

    public int getCommand() {
       return command;
    }

    public int getChannel() {
       return channel;
    }

    public byte[] getSesionCh() {
       return sessionCh;
    }

    public byte[] getSesionVideo() {
       return sessionVideo;
    }
 }

 public static class PlaybackPullCommand extends PlaybackCommand {

    private final int counter;

    public PlaybackPullCommand(final int channel, final byte[] sessionCh, final byte[] sessionVideo, final int counter) {
       super(PULL, channel, sessionCh, sessionVideo);

       this.counter = counter;
    }

    public int getCounter() {
       return counter;
    }

 }

 public static class PlaybackStopCommand extends PlaybackCommand {

    public PlaybackStopCommand(final int channel, final byte[] sessionCh, final byte[] sessionVideo) {
       super(STOP, channel, sessionCh, sessionVideo);
    }

 }

 public static class PlaybackStartCommand extends PlaybackCommand {

    private final int startDate;
    private final int endDate;

    public PlaybackStartCommand(final int channel, final byte[] sessionCh, final byte[] sessionVideo, final Date start, final Date end) {
       super(START, channel, sessionCh, sessionVideo);

       // Stores whole seconds since the Java epoch, dropping milliseconds: a Date of 1,500,000,999
       // ms gives 1,500,000.
       this.startDate = (int)(start.getTime()/1000);
       this.endDate = (int)(end.getTime()/1000);
    }

    public int getStartDate() {
       return startDate;
    }

    public int getEndDate() {
       return endDate;
    }
 }
}
