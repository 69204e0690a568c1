/*
 * Reads and writes the single-row LICENSE_LIGHT table through Spring JDBC on the DbProvider's data
 * source. A save happens only after the license verifies, and it also records the support
 * expiration and the current network interfaces in the module's NetBeans preferences.
 */
package com.norteto.cms.license.light;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.norteto.cms.license.light.core.LicenseCrypto;
import com.norteto.cms.license.light.macaddresses.MacAddresses;
import com.norteto.db.api.DbProvider;

import java.util.Date;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.sql.DataSource;

import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class LightDao {

	private final SimpleJdbcTemplate jdbcTemplate;

	public LightDao() {
		DbProvider dbProvider = Lookup.getDefault().lookup(DbProvider.class);

		DataSource datasource = dbProvider.getDatasource();

		jdbcTemplate = new SimpleJdbcTemplate(datasource);
	}

	public void loadState(LicenseCrypto license) {
		// Spring's queryForMap expects exactly one row and throws
		// IncorrectResultSizeDataAccessException for zero or several. The returned map looks up
		// column names case-insensitively.
		Map<String,Object> values = jdbcTemplate.queryForMap("SELECT * from LICENSE_LIGHT");

		license.setSerial((String) values.get("SERIAL"));
		license.setSignature((String) values.get("SIGNATURE"));
		license.setExpiration((Date) values.get("EXPIRATION"));
	}

	public void saveState(LicenseCrypto license) {
		// Nothing is written unless verify() succeeds, and that call also caches the matching
		// address on the license.
		if (license.verify()) {
			// The UPDATE has no WHERE clause, so it rewrites every row, matching the one-row shape
			// that loadState reads.
			jdbcTemplate.update("UPDATE LICENSE_LIGHT SET SERIAL=?, SIGNATURE=?, EXPIRATION=?", license.getSerial(),license.getSignature(),license.getExpiration());

			if (!license.isTrial()) {
				saveSupportExpiration(license);
			}

			saveNetworkInterfaces();
		}
	}

	/**
	 * Store the support expiration date in the module preferences.
	 *
	 * @param license the license
	 */
	private void saveSupportExpiration(LicenseCrypto license) {
		Preferences preferences = NbPreferences.forModule(LightDao.class); // NOI18N
		// Stored as whole seconds since the epoch in an int, with 0 when there is no expiration.
		// For example, 1500000000123 ms becomes 1500000000.
		int date = 0;
		if (license.getExpiration() != null) {
			date = (int) (license.getExpiration().getTime() / 1000L);
		}

		preferences.putInt("supportExpiration", date);
	}

	/**
	 * Saves the current network interface addresses.
	 */
	private void saveNetworkInterfaces() {
		Preferences preferences = NbPreferences.forModule(LightDao.class); // NOI18N
		MacAddresses addresses = new MacAddresses();
		// The pretty-printed address list is stored under currentInterfaces as Base64 of its UTF-8
		// bytes, replacing any earlier value.
		String saved = addresses.prettyPrint();
		// Obfuscate the value a little bit.
		preferences.put("currentInterfaces", BaseEncoding.base64().encode(saved.getBytes(Charsets.UTF_8))); // NOI18N
	}
}
