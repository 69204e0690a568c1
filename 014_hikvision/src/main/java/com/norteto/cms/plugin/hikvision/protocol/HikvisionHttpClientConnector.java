/*
 * Opens the TCP connection that carries a playback stream, using a Netty NIO client bootstrap
 * whose channels get the handlers from HikvisionPipeline. connect blocks until the attempt
 * finishes and reports success; on failure it calls dispose, which stops keep-alive, closes any
 * channel and releases the bootstrap's executors. The connector therefore serves a single
 * connection, and the KeepAlive it shares with the pipeline lets dispose stop the schedule the
 * pipeline started.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.HikvisionPlaybackControlProvider;
import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Main class to begin playback stream.
 */
public class HikvisionHttpClientConnector {
	private final ClientBootstrap bootstrap;
	private final HikvisionSessionProvider session;
	private Channel channel;
	private static final int CONN_TIMEOUT = 10000;
	private final KeepAlive keepAlive = new KeepAlive();
	
	public HikvisionHttpClientConnector(HikvisionPlaybackControlProvider providerPb, HikvisionSessionProvider session, String channelId) {
		this.session = session;
		
		bootstrap = new ClientBootstrap();
		bootstrap.setFactory(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), 
				Executors.newCachedThreadPool()));
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("tcpNoDelay", true);
		// 10000 ms is the limit for establishing the TCP connection.
		bootstrap.setOption("connectTimeoutMillis", CONN_TIMEOUT);
		bootstrap.setPipelineFactory(new HikvisionPipeline(providerPb, session, channelId, keepAlive));
	}
	
	public synchronized boolean connect() {
		ChannelFuture cf = bootstrap.connect(new InetSocketAddress(session.getAddress(),
				session.getWebPort()));
		
		// The future's channel is returned even when the connect failed, so success is judged by
		// isConnected below.
		channel = cf.awaitUninterruptibly().getChannel();
		
		if (!channel.isConnected()) {
			dispose();
			channel = null;
		}
		
		return channel != null;
	}
	
	public synchronized void dispose() {
		keepAlive.stop();
		
		if (channel != null) {
			channel.close().awaitUninterruptibly();
		}
		
		bootstrap.releaseExternalResources();
	}

	/**
	 * Null before connect and after a failed connect.
	 */
	public synchronized Channel getChannel(){
		return channel;
	}
}
