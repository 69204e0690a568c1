/*
 * Holds the PTZ command codes as byte constants in a class that cannot be instantiated.
 */
package com.norteto.cms.plugin.tvt.protocol;

public class TvtConsts {

    /**
     * PTZ commands
     */
    final public static byte PTZ_STOP = 0x0;
    final public static byte PTZ_UP = 0x3;
    final public static byte PTZ_UP_RIGHT = 0x7;
    final public static byte PTZ_RIGHT = 0x2;
    final public static byte PTZ_DOWN_RIGHT = 0x8;
    final public static byte PTZ_DOWN = 0x4;
    final public static byte PTZ_DOWN_LEFT = 0x6;
    /**
     * Directions run 1 to 8 with 0 for stop. Lens codes are focus minus and plus at 9 and 10, zoom
     * plus and minus at 11 and 12, and iris plus and minus at 13 and 14.
     */
    final public static byte PTZ_LEFT = 0x1;
    final public static byte PTZ_UP_LEFT = 0x5;
    final public static byte PTZ_ZOOM_PLUS = 0xB;
    final public static byte PTZ_ZOOM_MINUS = 0xC;
    final public static byte PTZ_IRIS_PLUS = 0xD;
    final public static byte PTZ_IRIS_MINUS = 0xE;
    final public static byte PTZ_FOCUS_PLUS = 0xA;
    final public static byte PTZ_FOCUS_MINUS = 0x9;

    private TvtConsts() {
    }
}
