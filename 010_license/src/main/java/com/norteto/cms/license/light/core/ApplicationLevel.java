/*
 * Maps the character at index 14 of a 16-character serial to a level, using a separate table per
 * application type and falling back to DEMO for anything unrecognised. available() runs every
 * letter A to Z through the same mapping to list the levels a type can reach. TokenTable then
 * turns a type and level into token limits.
 */
package com.norteto.cms.license.light.core;

import java.util.EnumSet;
import java.util.Set;

public enum ApplicationLevel {

    /**
     * Declaration order matters: available() returns an EnumSet, which iterates in this order, and
     * LevelPicker takes the first level that fits, so reordering constants changes which level it
     * picks.
     */
    DEMO, // default level
    LEVEL_0, // L (panelcontrol only)
    LEVEL_1, // L (CMS light), B (panelcontrol, park)
    LEVEL_2, // P (panelcontrol, park)
    LEVEL_3, // H, P (CMS pro), H (panelcontrol, park)
    ENTERPRISE_6, // A
    ENTERPRISE_8, // C
    ENTERPRISE_10, // D
    ENTERPRISE_15, // E
    ENTERPRISE_20, // F
    ENTERPRISE_30, // G
    ENTERPRISE_40, // I
    ENTERPRISE_50, // J
    ENTERPRISE_75, // K
    ENTERPRISE_100, // M
    ENTERPRISE_150, // N
    ENTERPRISE_200, // O
    ENTERPRISE_300, // Q
    ENTERPRISE_400, // R
    ENTERPRISE_500, // S
    ENTERPRISE_1000, // T
    ENTERPRISE_1500, // V
    ENTERPRISE_2000, // W
    UNLIMITED;

    /*
     * The level is encoded in the character at index 14 of a 16 character serial;
     * its meaning depends on the application type.
     */
    public static ApplicationLevel fromSerial( final ApplicationType app, final String serial ) {
        // Null or any length other than 16 gives DEMO, so the five-character "trial" serial always
        // maps to DEMO here.
        if ( null == serial || 16 != serial.length() ) {
            return DEMO;
        }

        // A null app makes this switch throw NullPointerException. UNKNOWN reaches the default
        // branch and yields DEMO.
        switch ( app ) {

            // CMS_LIGHT has a single paid level: 'L' gives LEVEL_1 and every other character gives
            // DEMO.
            case CMS_LIGHT:
                switch ( serial.charAt( 14 ) ) {
                    case 'L':
                        return LEVEL_1;

                    default:
                        return DEMO;
                }

            // PANELCONTROL and PARK share one table. 'U' gives UNLIMITED, while 'X', 'Y', 'Z' and
            // any unlisted character give DEMO; for example, 'J' at index 14 gives ENTERPRISE_50.
            case PANELCONTROL:
            case PARK:
                switch ( serial.charAt( 14 ) ) {
                    case 'A':
                        return ENTERPRISE_6;

                    case 'B':
                        return LEVEL_1;

                    case 'C':
                        return ENTERPRISE_8;

                    case 'D':
                        return ENTERPRISE_10;

                    case 'E':
                        return ENTERPRISE_15;

                    case 'F':
                        return ENTERPRISE_20;

                    case 'G':
                        return ENTERPRISE_30;

                    case 'H':
                        return LEVEL_3;

                    case 'I':
                        return ENTERPRISE_40;

                    case 'J':
                        return ENTERPRISE_50;

                    case 'K':
                        return ENTERPRISE_75;

                    case 'L':
                        // 'L' is the only letter whose result differs between the two types:
                        // PANELCONTROL gets LEVEL_0, while PARK stays at DEMO.
                        if ( app == ApplicationType.PANELCONTROL ) { //parknál nem szabad kitörni a demoból
                            return LEVEL_0;
                        }
                        return DEMO;

                    case 'M':
                        return ENTERPRISE_100;

                    case 'N':
                        return ENTERPRISE_150;

                    case 'O':
                        return ENTERPRISE_200;

                    case 'P':
                        return LEVEL_2;

                    case 'Q':
                        return ENTERPRISE_300;

                    case 'R':
                        return ENTERPRISE_400;

                    case 'S':
                        return ENTERPRISE_500;

                    case 'T':
                        return ENTERPRISE_1000;

                    case 'V':
                        return ENTERPRISE_1500;

                    case 'W':
                        return ENTERPRISE_2000;

                    case 'U':
                        return UNLIMITED;

                    default:
                        return DEMO;
                }

            // Several letters share a level here: 'M' and 'U' both give ENTERPRISE_100, and 'H'
            // and 'P' both give LEVEL_3.
            case CMS_PRO:
                switch ( serial.charAt( 14 ) ) {
                    case 'M':
                    case 'U':
                        return ENTERPRISE_100;

                    case 'O':
                        return ENTERPRISE_200;

                    case 'H':
                    case 'P':
                        return LEVEL_3;

                    default:
                        return DEMO;
                }

            default:
                return DEMO;
        }
    }

    /**
     * Builds a probe serial for each letter A to Z, with that letter at index 14 and underscores
     * elsewhere, and collects every non-DEMO result. For CMS_PRO this yields LEVEL_3,
     * ENTERPRISE_100 and ENTERPRISE_200; for UNKNOWN the set is empty.
     */
    public static Set<ApplicationLevel> available( final ApplicationType app ) {
        final Set<ApplicationLevel> set = EnumSet.noneOf( ApplicationLevel.class );

        for ( char i = 'A'; i <= 'Z'; i++ ) {
            final String serial = "______________" + i + "_";
            final ApplicationLevel level = fromSerial( app, serial );

            if ( level != DEMO ) {
                set.add( level );
            }
        }

        return set;
    }
}
