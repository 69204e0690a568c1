/*
 * Names the two kinds of device channel, plain and IP, each overriding toString to give the
 * readable label used in log lines.
 */
package com.norteto.cms.plugin.hikvision.api;

public enum ChannelType {

    CHANNEL {
        @Override
        public String toString() {
            return "Channel";
        }
    },
    IP_CHANNEL {
        @Override
        public String toString() {
            return "IP Channel";
        }
    };

    public abstract String toString();
}
