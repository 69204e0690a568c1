package com.norteto.cms.license.g2.ui;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.light.LightDao;
import com.norteto.cms.license.light.core.LicenseCrypto;

import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.openide.util.Exceptions;
import org.openide.util.lookup.Lookups;

/**
 * Refreshes the application license information after a delay.
 */
public class Updater
{
	private static final String SERVER_URL = "http://licenze.vendor.example/%s.php?code=%s&isRefresh=true";
	private static final long WAIT_TIME = 180000; // 3 minutes
	
	/**
	 * Prevent instantiation.
	 */
	private Updater()
	{
	}
	
	/**
	 * Schedules a one-time update of the application licence information.
	 */
	public static void schedule()
	{
		new Timer().schedule( new UpdateLicense(), WAIT_TIME );
	}
	
	private static class UpdateLicense extends TimerTask
	{
		@Override
		public void run()
		{
			/*
			The local license is refreshed only if it currently verifies and 
			the license returned by the server verifies as well.
			*/
			
			final LicenseCrypto globalLicense = Lookups.forPath( "com-norteto-cms" ).lookup( LicenseCrypto.class );
			
			if ( globalLicense.verify() )
			{
				try
				{
					final URL url = new URL( String.format( SERVER_URL, 
							globalLicense.isTrial() ? "trial" : "reg", globalLicense.getId() ) );
					// Retrieve the license information from the server.
					final String serverLicense = IOUtils.toString( url.openStream() );
								
					final LicenseCrypto localLicense = new LicenseCrypto();
					localLicense.setModel( globalLicense.getModel() );
					localLicense.loadLicence( serverLicense );
					
					if ( localLicense.verify() )
					{
						// The verified server license replaces the local license information.
						
						globalLicense.loadLicence( serverLicense );
						
						new LightDao().saveState( globalLicense );
					
						License.validation().revalidate();
						License.tokens().reinitialize();
					}
				}
				catch ( final IOException ex )
				{
					Exceptions.printStackTrace( ex );
				}
			}
		}		
	}
}
