/*
 * Builds the main menu bar from the "Menu" configuration folder and greys out the one entry whose
 * position matches the "Menu/Window" folder among that folder's children. The position is worked
 * out once per instance, and when no Window folder exists it is -1, which matches no index.
 */
package com.norteto.cms.ui.core;

import java.awt.Component;
import java.util.Arrays;

import org.openide.awt.MenuBar;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;

public class CustomMenu extends MenuBar{
    private static final String MENU_PATH = "Menu";
    private static final String WINDOW_PATH = MENU_PATH + "/Window";
    private final int winMenuIndex = findWinMenuIndex();
    /**
     * Shared by every instance and filled on first use by getMenuFolder.
     */
    private static DataFolder menuFolder;

    public CustomMenu(){
        super( getMenuFolder() );
    }

    @Override
    public Component getComponent( int index ){
        Component lComp = super.getComponent(index);
        if( index == winMenuIndex ){
            lComp.setEnabled( false );
        }
        return lComp;
    }

    static DataFolder getMenuFolder(){
        if( menuFolder == null ){
            menuFolder = DataFolder.findFolder( FileUtil.getConfigFile( MENU_PATH ));
        }
        return menuFolder;
    }

    static int findWinMenuIndex(){
        FileObject lWinFile = FileUtil.getConfigFile( WINDOW_PATH );
        if( lWinFile == null ){
            return -1;
        }
        DataFolder lWinMenu = DataFolder.findFolder( lWinFile );
        // Position follows the menu folder's child order; it is -1 when the Window folder is not
        // one of those children.
        return Arrays.asList( getMenuFolder().getChildren() ).indexOf( lWinMenu );		
    }
}
