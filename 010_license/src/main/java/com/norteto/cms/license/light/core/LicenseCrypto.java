/*
 * Holds a license's model, serial, signature and expiration, and checks the signature against an
 * RSA public key read from the resource pub.der. verify() tries each local network address in turn
 * and caches the first one that verifies; getId() later prefers that address when building its
 * identifier string. loadLicence() or the setters fill the fields. Model, serial and signature
 * must all be set before verify() can succeed.
 */
package com.norteto.cms.license.light.core;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.norteto.cms.license.light.macaddresses.MacAddresses;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not thread-safe.
 */
public class LicenseCrypto {
	private static final Logger log = LoggerFactory.getLogger(LicenseCrypto.class);
	/**
	 * Sixteen characters from the same 32-symbol alphabet the Luhn validator uses, and the
	 * checksum runs over all sixteen.
	 */
	private static final Pattern SERIAL_RX = Pattern.compile("[A-Z2-7]{16}");
	/**
	 * Version 1 form: 171 Base64 characters plus one '=' pad, holding the signature alone.
	 */
	private static final Pattern LICENSE_V1_RX = Pattern.compile("[A-Za-z0-9+/]{171}=");
	/**
	 * Version 2 form: "2", then the serial or "trial", then a ten-digit expiration in seconds,
	 * then the signature. No part can contain '-', so split("-") yields exactly four pieces.
	 */
	private static final Pattern LICENSE_V2_RX = Pattern.compile("2-([A-Z2-7]{16}|trial)-[0-9]{10}-[A-Za-z0-9+/]{171}=");
	private static final String TRIAL = "trial";
	private final LuhnAlgorithm validator = new LuhnAlgorithm("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567");
	private final MacAddresses macAddresses;
	private String model, serial, signature;
	/**
	 * Seconds since the epoch, held as an Integer so that null means no expiration.
	 */
	private Integer expiration;
	/**
	 * Address that last passed verify(). copyInternalStateFrom copies it, and getId prefers it
	 * over the current preferred address.
	 */
	private String verifiedAddress; // derived state

	public LicenseCrypto() {
		this(new MacAddresses());
	}

	private LicenseCrypto(MacAddresses macAddresses) {
		this.macAddresses = macAddresses;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public boolean isSerialValid() {
		// The regex runs first, so the Luhn check never sees a character outside its alphabet,
		// which would throw IllegalArgumentException.
		return serial != null && SERIAL_RX.matcher(serial).matches() && validator.validate(serial);
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isTrial() {
		return TRIAL.equals(serial);
	}

	public void setTrial(boolean flag) {
		// Passing false sets the serial to null, whatever it held before.
		serial = flag ? TRIAL : null;
	}

	public Date getExpiration() {
		return expiration == null ? null : new Date(1000L * expiration);
	}

	public void setExpiration(Date expiration) {
		// Milliseconds are truncated to whole seconds, so 1500000000123 ms is stored as
		// 1500000000.
		this.expiration = expiration == null ? null : (int) (expiration.getTime() / 1000L);
	}

	public boolean isExpirationValid() {
		return expiration != null && expiration > 1400000000; // lower limit: May 2014 (UNIX time)
	}

	public void copyInternalStateFrom(LicenseCrypto license) {
		verifiedAddress = license.verifiedAddress;
	}

	/**
	 * Returns null when the model, serial or address is missing. With version 2 enabled the result
	 * is "2-", serial, the 32-character hex MD5, model and the address without colons, joined by
	 * '-'; otherwise it is only serial, hash and model.
	 */
	public String getId() {
		if (model == null || serial == null) {
			// sanity check
			return null;
		} else {
			String preferredAddress = null;

			if (verifiedAddress != null) {
				preferredAddress = verifiedAddress;
				log.debug("getId() -- using verified address: {}", preferredAddress);
			} else {
				preferredAddress = macAddresses.getPreferred();
				log.debug("getId() -- using preferred address: {}", preferredAddress);
			}

			if (preferredAddress == null) {
				// sanity check
				return null;
			} else {
				if (isVersion2Enabled()) {
					String mac = preferredAddress.replace(":", "");
					String hash = hash(preferredAddress);

					return String.format("2-%s-%s-%s-%s", serial, hash, model, mac); // NOI18N
				} else {
					String hash = hash(preferredAddress);

					return String.format("%s-%s-%s", serial, hash, model); // NOI18N
				}
			}
		}
	}

	private boolean isVersion2Enabled() {
		// Defaults to enabled. Only a value equal to "true", ignoring case, keeps version 2 on,
		// and any other value turns it off.
		return Boolean.parseBoolean(System.getProperty("enable_license_version_2", "true")); // NOI18N
	}

	private String hash(String address) {
		// Hex MD5 of a fixed prefix plus the address, so the same address always gives the same
		// 32-character hash.
		return Hashing.md5().newHasher().putString("42*" + address, Charsets.UTF_8).hash().toString();
	}

	/**
	 * Must equal the signed text exactly. With an expiration the seconds are appended, as in
	 * serial-hash-model-1500000000; without one the suffix is absent.
	 */
	private String toBeSigned(String address) {
		assert (model != null && serial != null);
		if (expiration == null) {
			return String.format("%s-%s-%s", serial, hash(address), model); // NOI18N
		} else {
			return String.format("%s-%s-%s-%d", serial, hash(address), model, expiration); // NOI18N
		}
	}

	/**
	 * Addresses are tried in the order getAll returns them. A success overwrites the cached
	 * address, while a failure leaves any earlier cached address in place.
	 */
	public boolean verify() {
		for (String address : macAddresses.getAll()) {
			if (tryVerify(address)) {
				log.debug("verify() -- verified address {}", address);
				verifiedAddress = address;
				return true;
			}
		}
		return false;
	}

	private boolean tryVerify(String address) {
		if (model != null && serial != null && signature != null) {
			try {
				// The key is reread and decoded for each address tried. An IOException becomes a
				// RuntimeException and a GeneralSecurityException counts as no match. Guava's
				// Base64 decode throws IllegalArgumentException on a malformed signature, which
				// propagates.
				PublicKey key = decodePublicKey(IOUtils.toByteArray(getClass().getResourceAsStream("pub.der")), "RSA"); // NOI18N
				return verifySignature(toBeSigned(address).getBytes(), BaseEncoding.base64().decode(signature), "SHA1withRSA", key);	// NOI18N
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			} catch (GeneralSecurityException ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	private static boolean verifySignature(byte[] data, byte[] signature, String algorithm, PublicKey key) throws GeneralSecurityException {
		Signature pubSig = Signature.getInstance(algorithm);
		pubSig.initVerify(key);
		pubSig.update(data);
		return pubSig.verify(signature);
	}

	private static PublicKey decodePublicKey(byte[] bytes, String algorithm) throws GeneralSecurityException {
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		X509EncodedKeySpec encoded = new X509EncodedKeySpec(bytes);
		PublicKey key = keyFactory.generatePublic(encoded);
		return key;
	}

	public void loadLicence(String license) {
		//2-(serial|trial)-(expiration)-(RSA signature)
		if (license != null) {
			if (LICENSE_V1_RX.matcher(license).matches()) {
				// 1 verzió - csak a signature volt benne-----------------
				setSignature(license);
			} else if (LICENSE_V2_RX.matcher(license).matches()) {
				String split[] = license.split("-");
				// Új változat a licence -----------------------------
				this.setSerial(split[1]);
				// parseInt throws NumberFormatException for a ten-digit value above
				// Integer.MAX_VALUE.
				int exp = Integer.parseInt(split[2]);
				// Converting to a Date and back through setExpiration stores the same seconds
				// value.
				this.setExpiration(new Date(1000L * exp));
				this.setSignature(split[3]);
			}
		}
	}
}
