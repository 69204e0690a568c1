/*
 * Wraps one thread-safe Apache HttpClient with credentials registered for the session's address
 * and web port at construction. Each GET, POST or PUT call builds a new request with an XML
 * Content-Type, sends it to an HttpHost made from the stored address and port, and returns the raw
 * response. Each call also stores its request in a field, so stopService reaches only the latest
 * request of each kind.
 */
package com.norteto.cms.plugin.hikvision.http;

import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;
import com.norteto.util.http.HttpClientUtils;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class HttpService {
	private final HttpClient httpClient;
	/**
	 * Replaced on every call of the matching method; stopService aborts whatever these hold when
	 * it runs.
	 */
	private HttpGet getRequest;
	private HttpPost postRequest; 
	private HttpPut putRequest;
	private final String address;
	private final int port;
	
	public HttpService(HikvisionSessionProvider session) {
		this.address = session.getAddress();
		this.port = session.getWebPort();
		String username = session.getUsername();
		String password = session.getPassword();

		httpClient = HttpClientUtils.newThreadSafeClient();
		// The credentials are tied to this address and port, and every execute below targets the
		// same HttpHost, so a path-only url is sent to that host.
		HttpClientUtils.setCredentials(httpClient, address, port, username, password);
	}
	
	public HttpResponse getRequest(String url) throws IOException
	{
		getRequest = new HttpGet(url);
		getRequest.addHeader("Content-Type", "application/xml; charset='UTF-8'");
		return httpClient.execute(new HttpHost(address, port), getRequest);
	}
	
	public HttpResponse postRequest(String url, String content) throws IOException
	{
		postRequest = new HttpPost(url);
		postRequest.addHeader("Content-Type", "application/xml; charset='UTF-8'");
	 
		// The body is encoded as UTF-8; setContentType then gives the entity the bare
		// "application/xml" type.
		StringEntity input = new StringEntity(content, "UTF-8");
		input.setContentType("application/xml");
		postRequest.setEntity(input);
		return httpClient.execute(new HttpHost(address, port), postRequest);
	}
	
	public HttpResponse putRequest(String url, String content) throws IOException
	{
		putRequest = new HttpPut(url);
		putRequest.addHeader("Content-Type", "application/xml; charset='UTF-8'");
	 
		StringEntity input = new StringEntity(content, "UTF-8");
		input.setContentType("application/xml");
		putRequest.setEntity(input);
		return httpClient.execute(new HttpHost(address, port), putRequest);
	}

	public void stopService() {
		// Null checks cover request kinds never sent; earlier requests of the same kind are no
		// longer referenced and are not aborted.
		if (getRequest != null) getRequest.abort();
		if (postRequest != null) postRequest.abort();
		if (putRequest != null) putRequest.abort();
	}
}
