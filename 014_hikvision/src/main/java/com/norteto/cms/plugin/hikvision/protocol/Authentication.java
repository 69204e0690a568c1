package com.norteto.cms.plugin.hikvision.protocol;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpException;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Builds the Authorization header answering a server challenge
 */
public class Authentication {
	private final Type scheme;
	private final Map<String, String> challenge;
	private static final String[] requiredParams = { "realm", "nonce", "qop" };
	private static int count = 0;
	
	private Authentication(Type scheme, Map<String, String> challenge) {
		this.scheme = scheme;
		this.challenge = challenge;
	}

	/**
	 * Initializes the authentication
	 * 
	 * @param type
	 *        Scheme of authentication
	 * @param headers
	 * 		   Values of the "WWW-Authenticate" headers.
	 * @return New <code>Authentication</code> instance.
	 * @throws HttpException 
	 */
	public static Authentication init(Type type, List<String> headers) throws HttpException {
		for (String header : headers) {
			int startWith = header.indexOf(' ');
			if (startWith <= 0) continue;
			
			Type parsedType = Type.parse(header.substring(0, startWith));
			
			if (parsedType.equals(type)) {
				String[] parameters = header.substring(startWith +1).trim().split(",");
				Map<String, String> challenge = new HashMap<String, String>();
				
				for (String parameter : parameters) {
					if (parameter.contains("=")) {
						String key = parameter.substring(0, parameter.indexOf('='));
						String data = parameter.substring(parameter.indexOf('=') +1);
						
						challenge.put(key.trim(), data.replaceAll("\"", "").trim());
					}
				}
				
				return new Authentication(parsedType, challenge);
			}
			
			continue;
		}
		
		throw new HttpException("Authentication scheme requested unsupported");
	}	
	
	/**
	 * Creates a challenge result based off a provided HttpRequest, Username
	 * and password. The HttpRequest's URI and Method(GET, POST, etc) are used
	 * to generate the response.
	 * 
	 * @param request
	 *            <code>HttpRequest</code> object used to generate Authorize
	 *            String
	 * @param username
	 *            Username used to authenticate as.
	 * @param password
	 *            Password used to authenticate with
	 * @return <code>String</code> formatted as an "value" of an Authorization
	 *         header
	 * @throws IOException 
	 * @throws HttpException 
	 */
	public String authenticate(HttpRequest request, String username, String password) throws IOException, HttpException {
		// check if all required parameters are provided
		for (String parameter : requiredParams) {
			if (!challenge.containsKey(parameter)) {
				throw new IOException("Missing parameter: " +parameter); 
			}
		}
		
		StringBuilder authorization = new StringBuilder();
		authorization.append(scheme.toString()).append(" ");
		authorization.append(String.format("username=\"%s\"", username)).append(",");
		authorization.append(String.format("realm=\"%s\"", challenge.get("realm"))).append(",");
		authorization.append(String.format("nonce=\"%s\"", challenge.get("nonce"))).append(",");
		authorization.append(String.format("uri=\"%s\"", request.getUri())).append(",");
		if (challenge.containsKey("opaque")) {
			authorization.append(String.format("opaque=\"%s\"", challenge.get("opaque"))).append(",");
		}
		
		authorization.append(String.format("response=\"%s\"", generateResponse(authorization, username, password, request.getMethod().toString(), request.getUri())));
		
		return authorization.toString();
	}
	
	private String generateResponse(StringBuilder builder, String username, String password, String method, String uri) throws HttpException {
		String ha1, ha2 = "";
		
		if (challenge.containsKey("algorithm") && !(challenge.containsKey("algorithm") && challenge.get("algorithm").equals("MD5"))) {
			throw new HttpException("No supported algorithm found");
		}
		
		/**
		 * Computing ha1 based off algorithm (default) is "MD5"
		 * ha1 = md5(username:realm:password)
		 */
		ha1 = DigestUtils.md5Hex(String.format("%s:%s:%s", username, challenge.get("realm"), password));
		
		/**
		 * Computing ha2 based off quality-of-protection(qop)
		 * ha2 = md5(Method:URI)
		 */
		if (!challenge.containsKey("qop") || (challenge.containsKey("qop") && challenge.get("qop").equals("auth"))) {
			ha2 = DigestUtils.md5Hex(String.format("%s:%s", method, uri));
		}
		
		/**
		 * Calculating final response using quality-of-protection(qop)
		 */
		if (challenge.containsKey("qop")) {
			String qop = challenge.get("qop");
			String nonceCount = String.format("%08x", (int) Long.parseLong(Integer.toHexString(++count), 16));
			String cNonce = generateNonce();
			
			builder.append(String.format("qop=\"%s\"", qop)).append(",");
			builder.append(String.format("nc=\"%s\"", nonceCount)).append(",");
			builder.append(String.format("cnonce=\"%s\"", cNonce)).append(",");
			
			return DigestUtils.md5Hex(String.format("%s:%s:%s:%s:%s:%s", ha1, challenge.get("nonce"), nonceCount, cNonce, qop, ha2));
		}
		
		return DigestUtils.md5Hex(String.format("%s:%s:%s", ha1, challenge.get("nonce"), ha2));
	}
	
	private String generateNonce() {
		Date d = new Date();
		SimpleDateFormat s = new SimpleDateFormat("yyyy:MM:dd:hh:mm:ss");
		String dateAsNonce = s.format(d);
		Integer random = new Random(100000).nextInt();
		
		return DigestUtils.md5Hex(dateAsNonce + random.toString());
	}
	
	public enum Type {
		BASIC {
			@Override
			public String toString() {
				return "Basic";
			}
		}, 
		DIGEST {
			@Override
			public String toString() {
				return "Digest";
			}			
		};
		
		abstract public String toString();
		
		public static Type parse(String type) {
			return type.toLowerCase().equals(BASIC.toString().toLowerCase()) ? BASIC : DIGEST;
		}
	}
}
