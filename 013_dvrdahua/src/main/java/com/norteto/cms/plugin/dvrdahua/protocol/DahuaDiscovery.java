/*
 * Asks a device over a DahuaChannel for its channel names, serial number and configuration, and
 * reports each result through a DeviceCallback. discovery registers three listeners and sends six
 * 32-byte requests in a fixed order, each followed by one readMessage, then removes the listeners.
 * Each reply reaches the listener whose type code matches. The channel count that NamesListener
 * stores in size limits the PTZ and secondary-stream parsing, so the names request has to come
 * first. The result is a DiscoveryData built from size and secondaryStreams.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaChannel;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.util.net.BinaryUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

public class DahuaDiscovery {

    private static final int CHANNELS_TYPE  = 1;
    private static final int SERIAL_TYPE    = 0x07;
    private static final int NAME_CFG_TYPE  = 0x2e;
    private static final int PTZ_CFG_TYPE   = 5;
    private static final int INPUT_CFG_TYPE = 0x7c;
    private static final int CHANNEL_CFG_TYPE = 0x7f;

    private final DeviceProvider.DeviceCallback callback;
    /**
     * Number of channel names in the latest names reply; stays 0 until one is handled.
     */
    private int size = 0;
    /**
     * Stays null unless a channel-config reply is handled.
     */
    private boolean[] secondaryStreams;

    public DahuaDiscovery(DeviceProvider.DeviceCallback callback) {
        this.callback = callback;
    }

    public DiscoveryData discovery(DahuaChannel channel) throws IOException {

        final DahuaMessageListener nl = new NamesListener();
        channel.addMessageListener(nl);
        final DahuaMessageListener cl = new ConfigListener();
        channel.addMessageListener(cl);
        final DahuaMessageListener sl = new SerialListener();
        channel.addMessageListener(sl);

        // The channels request goes first because the later PTZ and channel-config handlers loop
        // only up to size.
        channel.writeMessage(channelsMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.writeMessage(serialMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.writeMessage(nameConfigMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.writeMessage(ptzConfigMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.writeMessage(inputConfigMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.writeMessage(channelConfigMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);

        channel.removeMessageListener(nl);
        channel.removeMessageListener(cl);
        channel.removeMessageListener(sl);

        return new DiscoveryData(size, secondaryStreams);
    }


    @VisibleForTesting
    ByteBuffer protocolAMsg(int type, int sub) {
        final byte[] req = new byte[32];
        req[0] = (byte)(0xa0 | type);
        req[8] = (byte)sub;
        return ByteBuffer.wrap(req);
    }

    @VisibleForTesting
    ByteBuffer configMsg(int cmd, int sub) {
        final byte[] req = new byte[32];
        req[0] = (byte)0xa3;
        System.arraycopy("config".getBytes(), 0, req, 8, 6);
        req[16] = (byte)cmd;
        req[24] = (byte)sub;
        return ByteBuffer.wrap(req);
    }

    private ByteBuffer channelsMsg() {
        return protocolAMsg(8, CHANNELS_TYPE);
    }

    private ByteBuffer serialMsg() {
        return protocolAMsg(4, SERIAL_TYPE);
    }

    private ByteBuffer nameConfigMsg() {
        return configMsg(NAME_CFG_TYPE, 0);
    }

    private ByteBuffer ptzConfigMsg() {
        return configMsg(PTZ_CFG_TYPE, 0);
    }

    private ByteBuffer inputConfigMsg() {
        return configMsg(INPUT_CFG_TYPE, 1);
    }

    private ByteBuffer channelConfigMsg() {
        return configMsg(CHANNEL_CFG_TYPE, 0);
    }

    private final class ConfigListener implements DahuaMessageListener {

        @Override
        public boolean doesMatterMe(int type) {
            return type == BinaryUtils.parseLeInt(A3_ANSW_TYPE, 0);
        }

        @Override
        public void handleMessage(ByteBuffer recieved) {
            // remain is the body length after the 24-byte header. The two skips plus the command
            // byte also total 24, which assumes the buffer position starts at 0.
            final int remain = recieved.capacity()-24;
            recieved.get(new byte[8]);
            final int command = recieved.get();
            recieved.get(new byte[15]);
            if (command == NAME_CFG_TYPE) {
                // The name is read as a C string from absolute offset 24 of the backing array, not
                // from the buffer position.
                callback.setRemoteName(BinaryUtils.parseCString(recieved.array(), 24));
            } else if (command == PTZ_CFG_TYPE) {
                final byte[] ptz = new byte[32];
                // The reply holds 32-byte records, with byte 18 as the PTZ flag. Example: remain
                // 128 gives 4 records, but with size 2 only channels 0 and 1 are reported.
                final int count = remain/ptz.length;
                for(int i=0; i<size && i<count; i++) {
                    recieved.get(ptz);
                    callback.setChannelPTZ(i, ptz[18]!=0);
                }
            } else if (command == INPUT_CFG_TYPE) {
                final byte[] sens = new byte[256];
                // Sensor records are 256 bytes, with byte 0 as the enabled flag. Unlike the PTZ
                // and channel cases, their count is not limited by size.
                final int count = remain/sens.length;
                callback.changeSensorsSize(count);
                for(int i=0; i<count; i++) {
                    recieved.get(sens);
                    callback.setSensorEnabled(i, sens[0]!=0);
                }
            } else if (command == CHANNEL_CFG_TYPE) {
                // The array has one entry per known channel; entries past the records in the reply
                // stay false. Byte 36 of each 180-byte record is the flag.
                secondaryStreams = new boolean[size];
                final byte[] channel = new byte[180];
                final int count = remain/channel.length;
                for(int i=0; i<size && i<count; i++) {
                    recieved.get(channel);
                    secondaryStreams[i] = channel[36]!=0;
                }
            }
        }
    }

    private final class NamesListener implements DahuaMessageListener {

        @Override
        public boolean doesMatterMe(int type) {
            return type == BinaryUtils.parseLeInt(A8_ANSW_TYPE, 0);
        }

        @Override
        public void handleMessage(ByteBuffer recieved) {
            // The body after 24 bytes is split on "&&". Example: "Cam1&&Cam2" gives size 2. An
            // empty body still yields one empty name, so size becomes 1.
            final byte[] names = new byte[recieved.capacity()-24];
            recieved.get(new byte[24]);
            recieved.get(names);
            final String namesAll = new String(names);
            List<String> nms = Lists.newArrayList(Splitter.on("&&").split(namesAll));
            size = nms.size();
            callback.changeChannelsSize(size);
            for(int i=0; i<size; i++) {
                callback.setChannelRemoteName(i, nms.get(i));
            }
        }
    }

    private class SerialListener implements DahuaMessageListener {

        @Override
        public boolean doesMatterMe(int type) {
            return type == BinaryUtils.parseLeInt(A4_ANSW_TYPE, 0);
        }

        @Override
        public void handleMessage(ByteBuffer recieved) {
            // Reads one byte at the buffer's current position and compares it with SERIAL_TYPE;
            // the serial number is a C string at absolute offset 24.
            final int command = recieved.get();
            if (command == SERIAL_TYPE) {
                callback.setSerialNumber(BinaryUtils.parseCString(recieved.array(), 24));
            }
        }
    }


}
