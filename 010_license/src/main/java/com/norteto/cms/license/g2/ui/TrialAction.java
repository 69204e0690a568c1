/*
 * Menu action that opens the trial dialog, enabled under the normal title while a trial is
 * available and disabled under the expired title otherwise.
 */
package com.norteto.cms.license.g2.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

public class TrialAction extends AbstractAction
{
	public TrialAction()
	{
		// Availability is checked once here, so the enabled state and the name stay as set at
		// construction.
		if ( new TrialModel().isAvailable() )
		{
			setEnabled( true );
			putValue( NAME, NbBundle.getMessage( TrialAction.class, "TrialPanel.title" ) );
		}
		else
		{
			setEnabled( false );
			putValue( NAME, NbBundle.getMessage( TrialAction.class, "TrialPanel.title.expired" ) );
		}
	}
	
	@Override
	public void actionPerformed( final ActionEvent e )
	{
		new TrialPanel().display();
	}
}
