/*
 * Decides whether a trial can be offered and obtains one from the license server. A trial is
 * offered only while the shared license from the lookup fails to verify. startTrial builds a
 * separate trial license from the shared model, fetches license text using that license's id, and
 * checks it on the copy first. Only a verified response is loaded into the shared license, saved,
 * and followed by revalidation and token reinitialisation.
 */
package com.norteto.cms.license.g2.ui;

import com.norteto.cms.license.api.License;
import com.norteto.cms.license.light.LightDao;
import com.norteto.cms.license.light.core.LicenseCrypto;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.openide.util.Exceptions;
import org.openide.util.lookup.Lookups;

public class TrialModel
{
	private static final String SERVER_URL = "http://licenze.vendor.example/trial.php?code=";
	private final LicenseCrypto globalLicense;

	public TrialModel()
	{
		this.globalLicense = Lookups.forPath( "com-norteto-cms" ).lookup( LicenseCrypto.class );
	}

	public boolean isAvailable()
	{
		/*
		A trial is available only if the current license does not verify.
		*/
		return !globalLicense.verify();
	}

	public boolean startTrial()
	{
		if ( !isAvailable() )
		{
			return false;
		}

		// A scratch license lets an unverifiable response be rejected without touching the shared
		// one.
		final LicenseCrypto localLicense = new LicenseCrypto();
		localLicense.setModel( globalLicense.getModel() );
		localLicense.setTrial( true );

		try
		{
			// The new trial license's id is appended as the code query parameter.
			final URL url = new URL( String.format( SERVER_URL + "%s", localLicense.getId() ) );
			final String serverLicense = IOUtils.toString( url.openStream() );

			localLicense.loadLicence( serverLicense );

			if ( !localLicense.verify() )
			{
				return !true;
			}
			else
			{
				globalLicense.loadLicence( serverLicense );

				new LightDao().saveState( globalLicense );

				License.validation().revalidate();
				License.tokens().reinitialize();

				// A verified license is stored either way, but success is reported only if its
				// expiration is valid and still in the future.
				return ( localLicense.isExpirationValid() ) && ( localLicense.getExpiration().after( new Date() ) );
			}
		}
		catch ( final IOException ex )
		{
			// Failures building the URL or reading the response are logged and reported as false.
			Exceptions.printStackTrace( ex );

			return !true;
		}
	}
}
