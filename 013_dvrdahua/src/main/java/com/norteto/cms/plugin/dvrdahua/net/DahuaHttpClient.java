/*
 * Keeps a long-lived Netty connection to the device's event-attach endpoint and feeds each event
 * line to an EventListener. The pipeline splits the stream into lines and decodes them to Strings
 * before the HTTP codec, and the handler deals with both HttpResponse objects and these text
 * lines. On the text path it watches status lines for 401, collects the WWW-Authenticate values,
 * and at the blank line ending those headers writes a Digest-authenticated subscription request.
 * Lines starting with "Code" are pushed with their receipt time. connect must run before
 * getRequest, which sends the first subscription with Basic credentials and dereferences the
 * channel that connect sets; dispose closes and clears it.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.plugin.dvrdahua.DahuaPluginResources;
import com.norteto.cms.plugin.dvrdahua.event.EventListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.base64.Base64;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaHttpClient {
	
	private static final Logger log = LoggerFactory.getLogger(DahuaOutputController.class);
	
	private static final String EVENT_REQUEST			= "/cgi-bin/eventManager.cgi?action=attach&codes=[AlarmLocal,VideoMotion,VideoLoss,VideoBlind]";
	private static final int CONN_TIMEOUT = 20000;
	
	private final String address;
	private final SocketAddress socket;
	private final String username;
	private final String password;
	private ClientBootstrap bootstrap;
	/**
	 * Set by connect and cleared to null by dispose.
	 */
	private Channel channel;
	
    public DahuaHttpClient(	String address, 
    						int port,
							String username,
							String password,
							final EventListener listener) {
        
        // The address is resolved once here; every connect reuses this socket address.
        this.socket = new InetSocketAddress(address, port);
        this.address = address;
        this.username = username;
        this.password = password;
        
        this.bootstrap = new ClientBootstrap();
        this.bootstrap.setFactory(DahuaPluginResources.CHANNEL_FACTORY);
         
        // Set up the event pipeline factory.
         
        this.bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                // Create a default pipeline implementation.
                ChannelPipeline pipeline = Channels.pipeline();
                 
                
                // Splits on CRLF or LF and strips the delimiter; the Integer.MAX_VALUE limit means
                // no line is rejected for length.
                pipeline.addLast("delimeter.frame.decoder",  new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()));
                pipeline.addLast("string.decoder",   new StringDecoder());
                pipeline.addLast("http.codec",       new HttpClientCodec());
                pipeline.addLast("http.compresor",   new HttpContentDecompressor());
                // Joins chunked HTTP content up to 1 MiB.
                pipeline.addLast("http.chunkAggregator", new HttpChunkAggregator(1048576));
                pipeline.addLast("http.handler",     new SimpleChannelUpstreamHandler() {
                	
                	// Per pipeline, so per connection: unauthorized is true between a 401 status
                	// line and the blank line ending its headers, and challenges holds the
                	// WWW-Authenticate values seen in between.
                	private boolean unauthorized;
                	private final List<String> challenges = new ArrayList<String>();
                	
                	@Override
                	public void messageReceived(final ChannelHandlerContext context, MessageEvent e) throws Exception {
                
                		if (e.getMessage() instanceof HttpResponse) {
                            final HttpResponse response = (HttpResponse) e.getMessage();
                            
                            // On 401, resends the subscription on the same channel with a Digest
                            // Authorization header. Authentication.init throws if no
                            // challenge offered is Digest.
                            if (response.getStatus().equals(HttpResponseStatus.UNAUTHORIZED)) {
                            	log.debug("Authorization required response");
                            	Authentication authentication = Authentication.init(Authentication.Type.DIGEST, response.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE));
                                final HttpRequest eventRequest = newRequest();
                                eventRequest.setHeader(HttpHeaders.Names.AUTHORIZATION, authentication.authenticate(eventRequest, username, password));
                				context.getChannel().write(eventRequest);
                            }
                		}
                		
                		// Each line of the event stream gets here as a String. It is logged, and it is
                		// forwarded with the receipt time only when it starts with "Code".
                		String text = e.getMessage().toString(); 
                		// Every message, including an HttpResponse through its toString, is logged
                		// at info level.
                		log.info("Message: {}", text);
                		// A 401 status line starts collecting the challenge header lines; the blank line
                		// ending the headers resends the subscription with a Digest Authorization header.
                		String challengePrefix = HttpHeaders.Names.WWW_AUTHENTICATE + ":";
                		if (text.startsWith("HTTP/")) {
                			// "HTTP/1.1 401 Unauthorized" or a bare "HTTP/1.1 401" sets the flag,
                			// "HTTP/1.1 200 OK" clears it, and each status line empties the
                			// collected challenges.
                			unauthorized = text.matches("HTTP/\\S+ 401( .*)?");
                			challenges.clear();
                		} else if (unauthorized && text.regionMatches(true, 0, challengePrefix, 0, challengePrefix.length())) {
                			// The prefix match ignores case; "WWW-Authenticate: Digest realm=x"
                			// stores "Digest realm=x".
                			challenges.add(text.substring(challengePrefix.length()).trim());
                		} else if (unauthorized && text.isEmpty()) {
                			unauthorized = false;
                			log.debug("Authorization required response");
                			// Throws HttpException out of messageReceived when none of the
                			// collected challenges is Digest.
                			Authentication authentication = Authentication.init(Authentication.Type.DIGEST, challenges);
                			final HttpRequest eventRequest = newRequest();
                			eventRequest.setHeader(HttpHeaders.Names.AUTHORIZATION, authentication.authenticate(eventRequest, username, password));
                			context.getChannel().write(eventRequest);
                		}
                		if(text.startsWith("Code")) {
                			// A line such as Code=VideoMotion;action=Start;index=0 is the form
                			// that Event.EventBuilder parses into code, action and index.
                			listener.pushEvent(text, new Date());
                		}
                	}
                });
                return pipeline;
            }
        });

        // Set options.
        this.bootstrap.setOption("keepAlive", true);
        this.bootstrap.setOption("tcpNoDelay", true);
        // The connect attempt gives up after 20 seconds.
        this.bootstrap.setOption("connectTimeoutMillis", CONN_TIMEOUT);
    }

    public boolean connect(final Runnable r) {
    	// Blocks until the attempt succeeds, fails or times out; a channel is returned even on
    	// failure, so connection state is checked next.
    	this.channel = bootstrap.connect(this.socket).awaitUninterruptibly().getChannel();
    	if (!channel.isConnected()) {
    		// On failure the channel is closed and nulled, which makes the method return false.
    		dispose();
    	} else {
    		
            ChannelFuture future = channel.getCloseFuture();
            // r runs once when the channel closes, whether the device drops it or dispose closes
            // it.
            future.addListener(new ChannelFutureListener() {
    			@Override
    			public void operationComplete(ChannelFuture future) throws Exception {
    				r.run();
    			}
    		});
    		
    	}

    	
    	return this.channel != null;
    }

    public void dispose() {
        if (this.channel != null) {
        	// Waits until the close completes; a second dispose finds channel null and does
        	// nothing.
        	this.channel.close().awaitUninterruptibly();
            this.channel = null;
        }
    }
    
    /**
     * Builds a fresh GET for the attach path on each call; Host holds only the address, without
     * the port.
     */
    private HttpRequest newRequest() {
        HttpRequest request =
            new DefaultHttpRequest(
                HttpVersion.HTTP_1_1,
                HttpMethod.GET,
                DahuaHttpClient.EVENT_REQUEST);
        request.setHeader(HttpHeaders.Names.HOST, this.address);
        request.setHeader(HttpHeaders.Names.ACCEPT, "multipart/form-data");
        request.setHeader(HttpHeaders.Names.CONNECTION, "keep-alive");
        
        return request;
    }
    
	public void getRequest(){
        HttpRequest request = newRequest();
        // The Basic credential is the Base64 of "username:password" in UTF-8.
        ChannelBuffer encoded = Base64.encode(ChannelBuffers.copiedBuffer(String.format("%s:%s", this.username, this.password), CharsetUtil.UTF_8));
        request.addHeader("Authorization", "Basic " + encoded.toString(CharsetUtil.UTF_8));
        // The request is sent only on a connected channel, and the call blocks until the write
        // completes.
        if (this.channel.isConnected()) {
        	this.channel.write(request).awaitUninterruptibly();
        }
	}
}
