/*
 * Builds one LicenseCrypto on the first call and keeps it in a static field, so every later call
 * returns that same object. The build tags it with the application name, runs updateDb, loads the
 * stored serial, signature and expiration, and verifies it.
 */
package com.norteto.cms.license.light;

import com.norteto.cms.core.utils.VersionInfo;
import com.norteto.cms.license.light.core.LicenseCrypto;
import com.norteto.db.api.DbProvider;

import org.openide.util.Lookup;

public class LicenseLoader {

	private static LicenseCrypto license;

	private LicenseLoader() {
	}

	public static LicenseCrypto loadLicense() {
		if (null == license) {
			license = new LicenseCrypto();
			// legyen beallitva benne az alkalmazas tipusa (modell)
			license.setModel(VersionInfo.getAppName());

			DbProvider dbProvider = Lookup.getDefault().lookup(DbProvider.class);

			// Runs before loadState, which reads the LICENSE_LIGHT table.
			dbProvider.updateDb("com-norteto-cms-license-light", 2, LicenseLoader.class, new String[]{"ll-initialize"});

			// nézzük meg le van-e mentve
			new LightDao().loadState(license);
			// The result is ignored. The call matters for its side effect of caching the matching
			// address, and an unverified license is still cached and returned.
			license.verify();
		}

		return license;
	}

}
