/*
 * Holds the protocol's wire constants. These include four-byte message type codes, which listeners
 * read as a little-endian int with BinaryUtils.parseLeInt and compare with each incoming type. It
 * also holds read timeouts, keep-alive values, DHAV packet type bytes and PTZ command codes.
 * Request codes go at the start of outgoing 32-byte messages, as in DahuaLogin.loginMsg and
 * logoutMsg.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import java.util.Arrays;

public final class DahuaConsts {

    private DahuaConsts() {
    }

    /**
     * DahuaLogin.login and DahuaDiscovery.discovery pass SYNC_IO_TIMEOUT to channel.readMessage
     * after each request; its unit is whatever readMessage expects.
     */
    public static final int SYNC_IO_TIMEOUT      = 5000;
    public static final int SCK_1_TIMEOUT        = 20000;
    public static final int SCK_TIMEOUT          = 120000;

    //Login request from client
    public static final byte[] LOGIN_REQ_TYPE      = {(byte)0xA0, 0, 0, 0x60};
    //Login answer from server
    public static final byte[] LOGIN2_ANSW_TYPE    = {(byte)0xB0, 0x01, 0x00, 0x68};
    /**
     * Login2Listener accepts either this code or LOGIN2_ANSW_TYPE as a login answer; the two
     * differ only in the last byte.
     */
    public static final byte[] LOGIN2_ANSW_TYPE_ALT= {(byte)0xB0, 0x01, 0x00, 0x58};
    /**
     * Compared with the first two bytes of the login answer, read as a little-endian short; only
     * on a match is a session id read.
     */
    public static final int LOGIN_OK = 0x0800;
    /**
     * DahuaLogin truncates or zero-pads the username and the password each to this length.
     */
    public static final int USER_PW_LENGTH = 8;

    //Logout request
    public static final byte[] LOGOUT_REQ_TYPE     = {10, 0, 0, 0};

    //Discovery responses
    public static final byte[] A8_ANSW_TYPE    = {(byte)0xB8, 0, 0, 0x58};
    /**
     * ConfigListener takes answers of this type for every configMsg request and dispatches on the
     * command byte. NamesListener takes A8 answers and SerialListener takes A4 answers.
     */
    public static final byte[] A3_ANSW_TYPE    = {(byte)0xB3, 0, 0, 0x58};
    public static final byte[] A4_ANSW_TYPE    = {(byte)0xB4, 0, 0, 0x58};

    //keep alive
    public static final byte[] KA1_MSG             = Arrays.copyOf(new byte[] {(byte)0xA1}, 32);
    /**
     * KA2_ANSW_TYPE and LIVE_REQ_TYPE differ only in the last byte, so that byte alone separates
     * them once read as an int.
     */
    public static final byte[] KA1_ANSW_TYPE   = {(byte)0xB1, 0, 0, 0x58};
    public static final byte[] KA2_ANSW_TYPE   = {(byte)0xF1, 0, 0, 0x58};
    public static final int KA1_DELAY        = 10000;
    public static final int KA2_DELAY        = 10000;
    public static final byte[] KA2_MSG_TYPE   = {(byte)0xB1, 0, 0, 0};

    //Live stream video start/stop control
    public static final byte[] LIVE_START_STOP       = {0x11, 0, 0, 0, 0x10};
    //Live stream packet request
    public static final byte[] LIVE_REQ_TYPE   = {(byte)0xF1, 0, 0, 0};
    //Live stream answer packet
    public static final byte[] LIVE_FRAME_TYPE = {(byte)0xBC, 0, 0, 0};

    public static final int DHAV_PCK_TYPE_OFFSET    = 28;
    /**
     * DhavHeader.parseType maps the byte at offset 4 of a DHAV header to a PCK_TYPE using these
     * four values. Any other value throws IllegalArgumentException.
     */
    public static final int DHAV_NON_IDR_TYPE       = 0xFC;
    public static final int DHAV_IDR_TYPE           = 0xFD;
    public static final int DHAV_AUDIO_TYPE         = 0xF0;
    public static final int DHAV_METADATA_TYPE      = 0xF1;

    //Live stream event
    public static final byte[] LIVE_EVENT_TYPE      = {0x69, 0, 0, 0x58};

    public static final byte[] TIMELINE_REQ_TYPE      = {(byte)0xA5, 0, 0, 0};
    public static final byte[] TIMELINE_ANSW_TYPE     = {(byte)0xB6, 0, 0, 0x58};

    /**
     * Like several pairs here, the answer code repeats the request's first byte and ends in 0x58
     * where the request ends in 0.
     */
    public static final byte[] PB_REQ_JSON_TYPE    = {(byte)0xF6, 0, 0, 0};
    public static final byte[] PB_ANSW_JSON_TYPE   = {(byte)0xF6, 0, 0, 0x58};

    //video stream control
    public static final byte[] PB_REQ_TYPE  = {(byte)0xF4, 0, 0, 0};
    public static final byte[] PB_ANSW_TYPE = {(byte)0xF4, 0, 0, 0x58};
    //video stream packet
    public static final byte[] PB_PCK_TYPE       = {(byte)0xBB, 0x11, (byte)0xEE, 0};
    /**
     * Holds the same four bytes as PB_PCK_TYPE, so a message of this type also matches
     * DhavMessageListener.doesMatterMe.
     */
    public static final byte[] PB_VIDEOLOSS_TYPE = {(byte)0xBB, 0x11, (byte)0xEE, 0};
    public static final byte[] PB_START_STOP     = {(byte)0xC9, 0, 0, 0};
    public static final byte[] PB_PLAY_PAUSE     = {(byte)0xCC, 0, 0, 0};
    public static final byte[] PB_JUMP           = {(byte)0xC2, 0, 0, 0};

    //PTZ commands
    public static final byte PTZ_UP = 0;
    /**
     * Diagonal moves have their own codes from 0x20 to 0x23 rather than being built from the
     * single-axis codes 0 to 3.
     */
    public static final byte PTZ_UP_RIGHT = 0x21;
    public static final byte PTZ_RIGHT = 3;
    public static final byte PTZ_DOWN_RIGHT = 0x23;
    public static final byte PTZ_DOWN = 1;
    public static final byte PTZ_DOWN_LEFT = 0x22;
    public static final byte PTZ_LEFT = 2;
    public static final byte PTZ_UP_LEFT = 0x20;
    public static final byte PTZ_ZOOM_PLUS = 4;
    public static final byte PTZ_ZOOM_MINUS = 5;
    public static final byte PTZ_FOCUS_PLUS = 8;
    public static final byte PTZ_FOCUS_MINUS = 7;
    public static final byte PTZ_IRIS_PLUS = 9;
    public static final byte PTZ_IRIS_MINUS = 10;
    public static final byte PTZ_PRESET = 16;
    public static final byte PTZ_PATTERN_START = 47;
    public static final byte PTZ_PATTERN_STOP = 48;
    public static final byte PTZ_TOUR_CMD = 0x0f;
    public static final byte PTZ_TOUR_START_CTRL = 0x4c;
    public static final byte PTZ_TOUR_STOP_CTRL = 0x60;
}
