/*
 * Action that, when performed, forwards its event to every action registered under a configured
 * path, in the order the platform lists them. Its name, icon base and path come from the string
 * map given to forPath.
 */
package com.norteto.cms.ui.core;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.Utilities;

public class CompositeAction extends  AbstractAction{
    private final String path;

    private CompositeAction( String path, String name, String iconBase ){
        super( name );
        putValue( "iconBase", iconBase );
        this.path = path;
    }

    public static CompositeAction forPath( Map<String, String> args ){
        return new CompositeAction( args.get( "path" ), args.get( "displayName" ),  args.get( "iconBase") );
    }

    @Override
    public void actionPerformed( ActionEvent e ){
        // The path is resolved on every invocation rather than once at construction.
        for( Action action : (List<Action>) (List) Utilities.actionsForPath( path )){
            action.actionPerformed( e );
        }
    }
}
