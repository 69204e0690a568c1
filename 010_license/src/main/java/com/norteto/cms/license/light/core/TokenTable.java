/*
 * Works by calling back into a TokenSetup: limited for a capped token, unlimited for an uncapped
 * one, and exchangeRate where the type sets one. The level is consulted only for CMS_PRO,
 * PANELCONTROL and PARK, and UNKNOWN triggers no callbacks. LevelPicker uses it to test candidate
 * levels, and LicenseTokenProvider uses it to set the live limits.
 */
package com.norteto.cms.license.light.core;

import com.norteto.cms.license.api.TokenType;
import com.norteto.cms.license.spi.TokenProvider;

/**
 * The master switch, mapping application type * application level onto starting
 * token values.
 * <p>
 * Not part of the public API.
 */
class TokenTable {
    private final ApplicationType appType;
    private final ApplicationLevel level;

    public TokenTable( ApplicationType appType, ApplicationLevel level ) {
        this.appType = appType;
        this.level = level;
    }

    /**
     * Passes the token limits and the exchange rate for this application type
     * and level to the given setup.
     *
     * @param setup token value dispenser
     */
    public void initializeTokens( TokenProvider.TokenSetup setup ) {
        switch ( appType ) {
            case CMS_PRO:
                // Only ENTERPRISE_200, ENTERPRISE_100, LEVEL_3 and DEMO set a DEVICE cap. Any
                // other level makes no DEVICE call, which LevelPicker treats as not covering the
                // devices in use.
                switch ( level ) {
                    case ENTERPRISE_200:
                        setup.limited( TokenType.DEVICE, 200 );
                        break;

                    case ENTERPRISE_100:
                        setup.limited( TokenType.DEVICE, 100 );
                        break;

                    case LEVEL_3:
                    case DEMO:
                        setup.limited( TokenType.DEVICE, 16 );
                        break;
                }

                setup.unlimited( TokenType.VIDEO_PANEL );
                setup.exchangeRate( 1 );
                setup.unlimited( TokenType.CHANNEL );
                break;

            case CMS_LIGHT:
                // The level is ignored: every CMS_LIGHT license, DEMO included, gets 4 devices, 1
                // video panel and an exchange rate of 4.
                setup.limited( TokenType.DEVICE, 4 );
                setup.limited( TokenType.VIDEO_PANEL, 1 );
                setup.exchangeRate( 4 );
                setup.unlimited( TokenType.CHANNEL );
                break;

            case PANELCONTROL:
                switch ( level ) {
                    case LEVEL_3:
                    // DEMO and LEVEL_3 both allow 4 control panels, with channels and devices
                    // uncapped.
                    case DEMO:
                        setup.limited( TokenType.CONTROL_PANEL, 4 );
                        setup.unlimited( TokenType.CHANNEL );
                        setup.unlimited( TokenType.DEVICE );
                        break;

                    case UNLIMITED:
                        setup.unlimited( TokenType.CONTROL_PANEL );
                        setup.unlimited( TokenType.CHANNEL );
                        setup.unlimited( TokenType.DEVICE );
                        break;

                    case LEVEL_2:
                        setup.limited( TokenType.CONTROL_PANEL, 2 );
                        setup.unlimited( TokenType.CHANNEL );
                        setup.unlimited( TokenType.DEVICE );
                        break;

                    // LEVEL_1 is the only panel level that also caps channels and devices, at 4
                    // each.
                    case LEVEL_1:
                        setup.limited( TokenType.CONTROL_PANEL, 1 );
                        setup.limited( TokenType.CHANNEL, 4 );
                        setup.limited( TokenType.DEVICE, 4 );
                        break;

                    // LEVEL_0 sets only the control panel cap, so channels and devices receive no
                    // call.
                    case LEVEL_0:
                        setup.limited( TokenType.CONTROL_PANEL, 1 );
                        break;

                    default:
                        // ENTERPRISE_n: n control panels
                        assert level.name().startsWith( "ENTERPRISE" );
                        // The count is read from the constant's name: ENTERPRISE_40 splits into
                        // "ENTERPRISE" and "40", giving 40 control panels.
                        String x = level.name().split( "_" )[ 1 ];
                        setup.limited( TokenType.CONTROL_PANEL, Integer.parseInt( x ) );
                        setup.unlimited( TokenType.CHANNEL );
                        setup.unlimited( TokenType.DEVICE );
                }

                // Video panels are uncapped at every panel level, and no exchange rate is passed
                // for this type.
                setup.unlimited( TokenType.VIDEO_PANEL );
                break;

            case PARK:
                switch ( level ) {
                    case LEVEL_3:
                    // For PARK, DEMO and LEVEL_3 cap devices at 4.
                    case DEMO:
                        setup.limited( TokenType.DEVICE, 4 );
                        break;

                    case UNLIMITED:
                        setup.unlimited( TokenType.DEVICE );
                        break;

                    case LEVEL_2:
                        setup.limited( TokenType.DEVICE, 2 );
                        break;

                    case LEVEL_1:
                        setup.limited( TokenType.DEVICE, 1 );
                        break;

                    default:
                        // ENTERPRISE_n: n devices
                        assert level.name().startsWith( "ENTERPRISE" );
                        // Same name parsing as above, applied here to devices, so ENTERPRISE_1500
                        // allows 1500. ApplicationLevel never yields LEVEL_0 for PARK, so from
                        // those sources this branch sees only ENTERPRISE levels.
                        String x = level.name().split( "_" )[ 1 ];
                        setup.limited( TokenType.DEVICE, Integer.parseInt( x ) );
                }

                setup.unlimited( TokenType.VIDEO_PANEL );
                setup.exchangeRate( 1 );
                setup.unlimited( TokenType.CHANNEL );
                break;
        }
    }
}
