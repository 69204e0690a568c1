/*
 * Checks that a named look and feel is among those Swing has installed, and otherwise throws an
 * IllegalStateException carrying a localised message. Nimbus has its own message text, while other
 * names are inserted into a generic message.
 */
package com.norteto.cms.ui.core;

import javax.swing.UIManager;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class LookAndFeelValidator{
    private LookAndFeelValidator(){}

    public static void validateInstalled( String lookAndFeel ){

        if( !haveLookAndFeel( lookAndFeel ) ){
            IllegalStateException ise = new IllegalStateException( "Look and feel '" + lookAndFeel + "' not installed" );
            String msg;
            if( lookAndFeel.equals( "Nimbus" ) ){
                msg = NbBundle.getMessage( LookAndFeelValidator.class, "LBL_NimbusNotInstalled" );
            }else{
                msg = NbBundle.getMessage( LookAndFeelValidator.class, "LBL_LookAndFeelNotInstalled",
                        lookAndFeel );
            }
            // The localised text is attached for display, while the exception keeps the message
            // built above.
            Exceptions.attachLocalizedMessage( ise, msg );
            throw ise;
        }
    }

    private static boolean haveLookAndFeel( String lookAndFeel ){
        // A null or empty name counts as installed, so validation passes when none is configured.
        if( lookAndFeel == null || lookAndFeel.isEmpty() ){
            return true;
        }
        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        for( UIManager.LookAndFeelInfo inf : lookAndFeels ){
            // Matching is by exact, case-sensitive display name, not class name.
            if( inf.getName().equals( lookAndFeel ) ){
                return true;
            }
        }
        return false;
    }

}
