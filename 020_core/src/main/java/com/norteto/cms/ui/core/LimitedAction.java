/*
 * Action wrapper that forwards events to a delegate listener but reports itself enabled only while
 * the current user holds a given permission. The map given to limited supplies all four values,
 * each cast to the type it is expected to have.
 */
package com.norteto.cms.ui.core;

import com.norteto.acl.api.UserUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractAction;

public class LimitedAction extends AbstractAction{
	private final ActionListener delegate;
	private final String permission;

	private LimitedAction( ActionListener delegate, String permission, String name, String iconBase ){
		super( name );
		putValue( "iconBase", iconBase );		
		this.delegate = delegate;
		this.permission = permission;		
	}
	
	public static LimitedAction limited( Map<String, Object> args){
		return new LimitedAction( (ActionListener) args.get( "delegate" ),  (String) args.get( "permission" ), (String) args.get( "displayName" ), (String) args.get( "iconBase") );
	}
	
	@Override
	public void actionPerformed( ActionEvent e ){
		delegate.actionPerformed( e );
	}
	
    @Override
    public boolean isEnabled(){
    	// Evaluated on every query, so a change in the user's privileges shows up the next time
    	// enabled state is read.
    	return super.isEnabled() && UserUtils.hasUserPrivileges( permission );
    }	
}
