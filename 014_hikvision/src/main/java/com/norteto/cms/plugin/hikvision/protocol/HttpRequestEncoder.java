/*
 * Turns each downstream HttpRequestCommand into an HTTP GET to /SDK/playback carrying the command
 * bytes as its body, and keeps that request so it can be sent again. When
 * HttpAuthenticationHandler writes an Authentication after a 401, the stored request is taken,
 * given an Authorization header computed from the session's username and password, and returned
 * for sending. A command must therefore pass through before a challenge can be answered. Any other
 * message goes through unchanged.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Wraps downstream playback commands into HttpRequests and answers DIGEST challenges
 */
public class HttpRequestEncoder extends OneToOneEncoder {
	private static final String URL_PLAYBACK = "/SDK/playback";	
	private final HikvisionSessionProvider session;
	/**
	 * Holds only the most recent request, so a newer command replaces one not yet answered.
	 */
	private final AtomicReference<HttpRequest> lastRequest;
	
	public HttpRequestEncoder(HikvisionSessionProvider session) {
		this.session = session;
		lastRequest = new AtomicReference<HttpRequest>();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (msg instanceof HttpRequestCommand) {
			HttpRequestCommand command = (HttpRequestCommand) msg;
			
			// Command to be written on the wire
			ChannelBuffer stream = command.getBuffer();
			
			/*
			 * Creates the HttpRequest; credentials go only in the answer to the server's DIGEST challenge
			 */
			HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, 
					HttpMethod.GET, 
					URL_PLAYBACK);
			
			request.setHeader(HttpHeaders.Names.HOST, session.getAddress());
			request.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
			request.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
			// The header takes the buffer's capacity, not its count of readable bytes.
			request.setHeader(HttpHeaders.Names.CONTENT_LENGTH, stream.capacity());
			request.setContent(stream);
			
			lastRequest.set(request); // used by DIGEST authentication
			
			/*
			 * Sends the packet
			 */
			return request;
		} else if (msg instanceof Authentication) {
			/*
			 * Send DIGEST authentication
			 */
			Authentication authenticator = (Authentication) msg;
			// Clearing the slot means each stored request is answered at most once; a second
			// challenge with no new command in between finds null here.
			HttpRequest request = lastRequest.getAndSet(null);
			
			// The digest covers the GET method and /SDK/playback URI of this same request, so the
			// header matches the request it travels on.
			request.setHeader(HttpHeaders.Names.AUTHORIZATION, authenticator.authenticate(request, session.getUsername(), session.getPassword()));
			
			return request;
		}
		
		return msg;
	}

	/**
	 * Wrapper that lets the encoder tell playback commands needing an HTTP envelope apart from
	 * other writes.
	 */
	public static class HttpRequestCommand {
		private final ChannelBuffer buffer;
		
		public HttpRequestCommand(ChannelBuffer buffer) {
			this.buffer = buffer;
		}
		
		public ChannelBuffer getBuffer() {
			return buffer;
		}
	}
}
