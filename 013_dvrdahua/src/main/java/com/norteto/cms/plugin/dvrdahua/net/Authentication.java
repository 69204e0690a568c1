/*
 * Builds the value of an HTTP Digest Authorization header from a WWW-Authenticate challenge. init
 * scans the offered challenge headers for the wanted scheme and parses its comma-separated
 * key=value parameters into a map. authenticate then requires realm, nonce and qop and writes
 * username, realm, nonce, uri and an optional opaque. It then calls generateResponse, which
 * appends qop, nc and cnonce to the same builder before the response hash is added last. A static
 * counter shared by all instances supplies the nc value.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpException;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class Authentication {
	 
	public enum Type {
		 
		BASIC {
			@Override	public String toString() {	return "Basic";	}
		},
 
		DIGEST {
			@Override	public String toString() {	return "Digest";	}
		};
 
		@Override
		public abstract String toString();
 
		/**
		 * Any scheme name other than Basic, compared without case, maps to DIGEST, so "Bearer"
		 * parses as DIGEST; a null name throws NullPointerException from toLowerCase.
		 */
		public static Type parse(String typeStr) {		return typeStr.toLowerCase().equals(BASIC.toString().toLowerCase()) ? BASIC : DIGEST; 	}
	}
 
	private static final String[] requiredParams = { "realm", "nonce", "qop" };
	private final Type scheme;
	private final Map<String, String> challenge;
	/**
	 * Static, so the nonce count keeps rising across every Authentication object rather than per
	 * challenge.
	 */
	private static int count = 0;
 
	private Authentication(Type scheme, Map<String, String> challenge) {
		this.scheme = scheme;
		this.challenge = challenge;
	}
 
	/**
	 * Headers without a space or with another scheme are skipped. The first header with the scheme
	 * has its parameters parsed; HttpException is thrown when none has it.
	 * For example, realm="x", nonce="n", qop="auth" gives realm=x, nonce=n, qop=auth with quotes
	 * removed.
	 */
	public static Authentication init(Type scheme, List<String> wwwAuthenticate) throws HttpException {
 
		for (String header : wwwAuthenticate) {
			
			int space = header.indexOf(' ');
			// Skips headers with no space and also headers that begin with a space, since both
			// leave no scheme name in front.
			if (space <= 0) { continue; }
 
			Type authScheme = Type.parse(header.substring(0, space));
 
			if (authScheme.equals(scheme)) {
			
				String challengeString = header.substring(space + 1).trim();
				Map<String, String> challenge = new HashMap<String, String>();

				// Pieces with no '=' are dropped, and a key seen twice keeps its later value
				// because HashMap.put overwrites.
				for (String p : challengeString.split(",")) {
					 
					if (p.contains("=")) {
					
						// The key ends at the first '=', so the value may itself hold '=':
						// nonce="ab==" gives nonce=ab==.
						String key = p.substring(0, p.indexOf('='));
						String value = p.substring(p.indexOf('=') + 1);
 
						challenge.put(key.trim(), value.replaceAll("\"", "").trim());
					}
				}
 
				return new Authentication(authScheme, challenge);
			
			} 
			else {	continue; }
		}
		throw new HttpException("Authentication scheme requested unsupported");
 
	}
 
	public String authenticate(HttpRequest request, String username, String password) throws IOException, HttpException {
 
		// Fails fast with the first missing name, before any part of the header is built.
		for (String name : requiredParams)
			if (!challenge.containsKey(name))
				throw new IOException("Missing parameter: " + name);
 
		StringBuilder sb = new StringBuilder();
 
		sb.append(scheme.toString()).append(" ");
		sb.append(String.format("username=\"%s\"", username)).append(",");
		sb.append(String.format("realm=\"%s\"", challenge.get("realm"))).append(",");
		sb.append(String.format("nonce=\"%s\"", challenge.get("nonce"))).append(",");
		sb.append(String.format("uri=\"%s\"", request.getUri())).append(",");
		if (challenge.containsKey("opaque")) {
			sb.append(String.format("opaque=\"%s\"", challenge.get("opaque"))).append(",");
		}
		// generateResponse runs while this argument is evaluated, before the outer append, so the
		// qop, nc and cnonce it adds to sb sit between opaque and response, and response always
		// ends the header.
		sb.append(String.format("response=\"%s\"", generateResponse(sb, username, password, request.getMethod().toString(), request.getUri())));
 
		return sb.toString();
	}
 
	private String generateResponse(StringBuilder o, String username, String password, String requestMethod, String digestURI) throws HttpException {
 
		String ha1 = "";
		String ha2 = "";
		
		//CHECK IF SUPPORTED ALGORITHM
		if (challenge.containsKey("algorithm") && (challenge.containsKey("algorithm") && !challenge.get("algorithm").equals("MD5")))
			throw new HttpException("No supported algorithm found");
		
		// HA1 is the MD5 hex of username:realm:password.
		ha1 = DigestUtils.md5Hex(String.format("%s:%s:%s", username, challenge.get("realm"), password));
 
		// HA2 is computed only for a missing qop or qop exactly "auth"; any other qop such as
		// "auth-int" leaves ha2 as an empty string.
		if (!challenge.containsKey("qop") || (challenge.containsKey("qop") && challenge.get("qop").equals("auth")))
			ha2 = DigestUtils.md5Hex(String.format("%s:%s", requestMethod, digestURI));
 
		if (challenge.containsKey("qop")) {
			String qop 		= challenge.get("qop");
			// The counter is pre-incremented and written as eight lowercase hex digits: count 1
			// gives "00000001" and count 26 gives "0000001a".
			String nc 		= String.format("%08x",(int)Long.parseLong(Integer.toHexString(++count), 16));
			String cnonce 	= generateNonce();
			o.append(String.format("qop=\"%s\"", qop)).append(",");
			o.append(String.format("nc=\"%s\"", nc)).append(",");
			o.append(String.format("cnonce=\"%s\"", cnonce)).append(",");
			// With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), which uses the same nc
			// and cnonce just appended to the header.
			return DigestUtils.md5Hex(String.format("%s:%s:%s:%s:%s:%s", ha1, challenge.get("nonce"), nc, cnonce, qop, ha2));
		} 
		else
			return DigestUtils.md5Hex(String.format("%s:%s:%s", ha1, challenge.get("nonce"), ha2));
	}
 
	/**
	 * The client nonce is the MD5 hex of the local time to the second, on a 12-hour clock, joined
	 * with a SecureRandom int, so two calls in the same second still differ through the random
	 * part.
	 */
	private String generateNonce() {
		Date dateNow = new Date();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
		String dateNowStr = dateformat.format(dateNow).toString();
		Integer randomInt = new SecureRandom().nextInt();
		String nonce = dateNowStr + randomInt.toString();
		return DigestUtils.md5Hex(nonce);
	}

}
