/*
 * Sends authenticated HTTP GET requests to one fixed device address and port, and returns the
 * response body as a string.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.util.http.HttpClientUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpAPIClient {

	private final String address;
	private final Integer port;
	private final HttpClient httpClient;

	
	/**
	 * The credentials are registered on a thread-safe client for this address and port only, so
	 * requests to other hosts would not carry them.
	 */
	public HttpAPIClient(String address, Integer port, String username, String password) {
		this.address = address;
		this.port = port;
		httpClient = HttpClientUtils.newThreadSafeClient();
		HttpClientUtils.setCredentials(httpClient, address, port, username, password);
	}
	
	/**
	 * The path is sent to the stored host. Any status other than 200 throws an IOException; for
	 * example, a 401 gives "http status code 401".
	 */
	public String doRequest(String path) throws IOException {
		
		HttpGet httpget = new HttpGet(path);
		httpget.addHeader("Content-Type", "application/xml; charset='UTF-8'");
		HttpHost host = new HttpHost(address, port);
		HttpResponse response = httpClient.execute(host, httpget);
		HttpEntity entity = response.getEntity();

		try {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK)
				throw new IOException("http status code " + status);

			return EntityUtils.toString(entity);
		} finally {
			// The entity is consumed in finally so the connection is released even when the status
			// check throws.
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
	
}
