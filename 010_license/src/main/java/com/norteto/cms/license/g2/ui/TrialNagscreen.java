/*
 * Shows the license status once the main window is ready, but only for a verifying trial license
 * whose expiration is valid and still ahead.
 */
package com.norteto.cms.license.g2.ui;

import com.norteto.cms.license.light.core.LicenseCrypto;

import java.util.Date;

import org.openide.util.lookup.Lookups;
import org.openide.windows.WindowManager;

/**
 * Nagscreen for a trial license.
 */
public class TrialNagscreen
{
	private TrialNagscreen()
	{
	}
	
	/**
	 * Displays the nagscreen if necessary.
	 */
	public static void schedule()
	{
		final LicenseCrypto globalLicense = Lookups.forPath( "com-norteto-cms" ).lookup( LicenseCrypto.class );
		
		// The chain short-circuits, so getExpiration is read only after isExpirationValid holds.
		if ( ( globalLicense.isTrial() ) && ( globalLicense.isExpirationValid() )
				&& ( globalLicense.getExpiration().after( new Date() ) ) && ( globalLicense.verify() ) )
		{
			WindowManager.getDefault().invokeWhenUIReady( new Runnable()
			{
				@Override
				public void run()
				{
					// The status action is triggered directly, with a null event.
					new StatusAction().actionPerformed( null );
				}
			} );
		}
	}
}
