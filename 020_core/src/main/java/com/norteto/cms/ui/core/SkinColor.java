/*
 * Parses a comma-separated list of key=colour pairs and stores each decoded Color in UIManager
 * under its key.
 */
package com.norteto.cms.ui.core;

import java.awt.Color;

import javax.swing.UIManager;

import org.openide.util.Exceptions;

public class SkinColor{
    private SkinColor(){}

    public static void apply( String skinColors ){
        if( skinColors != null && !skinColors.isEmpty() ){
            for( String skinColor : skinColors.split( "\\s*,\\s*" ) ){
                try{
                    // An entry without "=" or with a value Color.decode rejects throws here. It is
                    // logged and the other entries still apply, so "a=#FF0000, b" sets only a.
                    String[] keyValue = skinColor.split( "\\s*=\\s*", 2 );
                    UIManager.put( keyValue[0], Color.decode( keyValue[1] ) );
                }catch( Exception ex ){
                    Exceptions.printStackTrace( ex );
                }
            }
        }
    }
}
