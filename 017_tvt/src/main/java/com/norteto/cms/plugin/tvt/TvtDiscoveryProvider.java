package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.skeleton.BroadcastDiscoveryProvider;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class TvtDiscoveryProvider extends BroadcastDiscoveryProvider {

    @Override
    protected byte[] getSearchMessage(int port) {
        // Bytes past the four header letters and the five fixed bytes stay zero; the port argument
        // is not written into the message.
        byte[] pattern = new byte[140];
        pattern[0] = (byte) 'M';
        pattern[1] = (byte) 'H';
        pattern[2] = (byte) 'E';
        pattern[3] = (byte) 'D';
        pattern[4] = 4;
        pattern[5] = 0;
        pattern[6] = 1;
        pattern[7] = 0;
        pattern[8] = 1;
        return pattern;
    }

    @Override
    protected int getSearchPort() {
        return 23456;
    }

    @Override
    protected Map<String, String> parseResponseMessage(InetAddress sender,
            byte[] packet) {
        byte[] header = {'M', 'H', 'E', 'D'};
        for (int i = 0; i < header.length; i++) {
            // A reply that does not start with the same four header letters is rejected with null.
            if (header[i] != packet[i]) {
                return null;
            }
        }
        byte version = packet[4];
        if (version == 0 || version == 1) { // other versions not supported
            // The port is read little-endian from bytes 38 and 39, so bytes 0x88 and 0x13 give
            // 0x13 * 256 + 0x88 = 5000. Masking with 0xFF keeps high bytes from sign-extending to
            // negative values.
            int port = packet[39] & 0xFF;
            port <<= 8;
            port += packet[38] & 0xFF;
            // Bytes 40 to 43 form the IPv4 address in dotted order.
            String address = String.format("%d.%d.%d.%d",
                    packet[40] & 0xFF, packet[41] & 0xFF, packet[42] & 0xFF, packet[43] & 0xFF);
            Map<String, String> settings = new HashMap<String, String>();
            settings.put("type", "tvt");
            settings.put("address", address);
            settings.put("username", "admin");
            settings.put("password", "123456");
            settings.put("port", Integer.toString(port));
            return settings;
        } else {
            return null;
        }
    }

    @Override
    protected int getResponseMessageLength() {
        return 140;
    }

    @Override
    protected String[] characterizingKeys() {
        return new String[]{"type", "address"};
    }

    @Override
    protected String getIp() {
        return "234.55.55.55";
    }

    @Override
    protected Integer getReceivePort() {
        return 23456;
    }
}
