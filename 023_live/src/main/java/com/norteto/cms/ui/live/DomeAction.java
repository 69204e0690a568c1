package com.norteto.cms.ui.live;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * The {@code DomeAction} defines a shortcut {@link AbstractAction} for opening
 * the Dome {@link TopComponent}.
 */
public class DomeAction extends AbstractAction
{

	public DomeAction()
	{
		putValue(Action.NAME, NbBundle.getMessage(DomeAction.class, "LBL_DOMETOPCOMPONENT"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// Opened before requestActive so that the window is shown before it takes focus.
		final TopComponent domeTopComponent = DomeTopComponent.findInstance();
		domeTopComponent.open();
		domeTopComponent.requestActive();
	}
}
