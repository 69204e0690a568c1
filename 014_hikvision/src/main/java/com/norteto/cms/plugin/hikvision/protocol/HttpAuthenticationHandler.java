/*
 * Watches HTTP responses during the handshake with the device. A 401 reply becomes a DIGEST
 * Authentication built from its WWW-Authenticate headers and is written back down the channel,
 * where the request encoder attaches it to the stored request and resends it. The first 2xx reply
 * switches the pipeline to the command and stream decoders and removes this handler, so it acts
 * only until login succeeds.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.HikvisionPlaybackControlProvider;

import org.apache.http.HttpException;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals with authorization sent by Server
 */
public class HttpAuthenticationHandler extends SimpleChannelUpstreamHandler {
	private static final Logger log = LoggerFactory.getLogger(HttpAuthenticationHandler.class);
	private final String channelId;
	private final HikvisionPlaybackControlProvider providerPb;
	
	public HttpAuthenticationHandler(String channelId, HikvisionPlaybackControlProvider providerPb) {
		this.channelId = channelId;
		this.providerPb = providerPb;
	}
	
	@Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws HttpException {
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse httpResponse = (HttpResponse) e.getMessage();
            
    		// Authorization required by the server
    		if (httpResponse.getStatus().equals(HttpResponseStatus.UNAUTHORIZED)) {
    			log.debug("Authorization required response");
				// Only a header whose scheme is not Basic counts as DIGEST; if none does, init
				// throws and this response goes no further.
				Authentication authenticator = Authentication.init(Authentication.Type.DIGEST, 
						httpResponse.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE));
				
				// The Authentication object, not bytes, is written, so HttpRequestEncoder
				// downstream must recognise it and resend the last request.
				ctx.getChannel().write(authenticator);
    		}
    		
    		// New pipeline added
    		if (!httpResponse.getStatus().equals(HttpResponseStatus.UNAUTHORIZED)) {
    			int statusCode = httpResponse.getStatus().getCode();
    			// Any other status, such as 403 or 500, ends the handshake with an exception.
    			if (statusCode < 200 || statusCode >= 300) {
    				throw new HttpException("Unexpected response status: " + httpResponse.getStatus());
    			}
    			// Added first so incoming bytes are filtered before any later decoder sees them.
    			ctx.getPipeline().addFirst("command.filter.decoder", new CommandFilterDecoder());
    			ctx.getPipeline().addLast("stream.pack.decoder", new StreamPackDecoder(channelId, providerPb));
    			
    			// Removing unnecessary ChannelHandlers
    			ctx.getPipeline().remove("http.codec");
    			ctx.getPipeline().remove("http.request.encoder");
    			ctx.getPipeline().remove(this);
    			
    			// The successful HTTP response is consumed here and not passed upstream.
    			return;
    		}
        }
        
        // Reached for non-HTTP messages and for 401 responses after the answer has been written.
        if (ctx.getChannel().isConnected()) {
        	ctx.sendUpstream(e);
        }
    }
}
