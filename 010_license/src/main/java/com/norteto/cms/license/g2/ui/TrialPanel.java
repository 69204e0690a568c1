package com.norteto.cms.license.g2.ui;

import java.awt.Cursor;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Requests a trial license from the server.
 */
public class TrialPanel extends javax.swing.JPanel
{
	private static final int DEFAULT = 0;
	private static final int SUCCESS = 1;
	private static final int FAILURE = 2;
	
	private final DialogDescriptor dd;
	
	/**
	 * The current state is used to determine the contents of the form labels.
	 */
	private int state;
	
	/**
	 * Creates new form TrialPanel
	 */
	public TrialPanel()
	{
		initComponents();

		dd = createDialogDescriptor();
		
		state = DEFAULT;
		update();
	}
	
	/**
	 * Updates the visual appearance of form elements to conform to the current
	 * trial state.
	 */
	private void update()
	{
		switch ( state )
		{
			case DEFAULT:
				lblState.setText( NbBundle.getMessage( TrialPanel.class, "TrialPanel.state.default" ) );
				dd.setNoDefaultClose( true );
				dd.setValid( false );
				break;
			
			case SUCCESS:
				lblState.setText( NbBundle.getMessage( TrialPanel.class, "TrialPanel.state.success" ) );
				dd.setNoDefaultClose( false );
				dd.setValid( true );
				break;
			
			case FAILURE:
				lblState.setText( NbBundle.getMessage( TrialPanel.class, "TrialPanel.state.failure" ) );
				dd.setNoDefaultClose( false );
				dd.setValid( true );
				break;
		}
	}
	
	/**
	 * @return a dialog descriptor for this form as a modal dialog.
	 */
	private DialogDescriptor createDialogDescriptor()
	{
		return new DialogDescriptor( this, NbBundle.getMessage( TrialPanel.class, "TrialPanel.title" ),
				true, new Object[]{ NotifyDescriptor.OK_OPTION }, NotifyDescriptor.OK_OPTION, 
				DialogDescriptor.DEFAULT_ALIGN, null, null, true );
	}
	
	/**
	 * Shows the form as a modal dialog.
	 */
	public void display()
	{
		DialogDisplayer.getDefault().notify( dd );
	}
	
	/**
	 * Request a trial license from the server on a background thread.
	 */
	private void startWorker()
	{
		setBusy( true );
		new Worker().execute();
	}
	
	/**
	 * Turns on/off the wait cursor for this form.
	 * 
	 * @param flag true to show the wait cursor, false to restore the default one
	 */
	private void setBusy( final boolean flag )
	{
		if ( flag )
		{
			getRootPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		}
		else
		{
			getRootPane().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
		}
	}

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        lblState = new javax.swing.JLabel();

        addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
                formAncestorAdded(evt);
            }
            public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(lblState, org.openide.util.NbBundle.getMessage(TrialPanel.class, "TrialPanel.state.default")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblState, javax.swing.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblState)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /** Triggers when the form is made visible. */
    private void formAncestorAdded(javax.swing.event.AncestorEvent evt)//GEN-FIRST:event_formAncestorAdded
    {//GEN-HEADEREND:event_formAncestorAdded
        startWorker();
    }//GEN-LAST:event_formAncestorAdded


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel lblState;
    // End of variables declaration//GEN-END:variables
	
	private class Worker extends SwingWorker<Boolean, Void>
	{
		@Override
		protected Boolean doInBackground() throws Exception
		{
			return new TrialModel().startTrial();
		}
		
		@Override
		protected void done()
		{
			boolean flag;
			
			try
			{
				flag = get();
			}
			catch ( final InterruptedException | ExecutionException ex )
			{
				flag = false;
				Exceptions.printStackTrace( ex );
			}
			
			if ( flag )
			{
				state = SUCCESS;
			}
			else
			{
				state = FAILURE;
			}
			
			update();
			setBusy( false );
		}
	}
}
