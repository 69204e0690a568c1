/*
 * Supplies the handler chain for each new playback channel. Every call creates new handlers but
 * shares one session, provider, channel id and KeepAlive. Upstream, the HTTP codec decodes
 * responses for the authentication handler. Downstream, writes run from last to first: the
 * playback encoder turns command objects into buffers or HTTP request commands, the request
 * encoder wraps those in requests, and the codec serialises them.
 */
package com.norteto.cms.plugin.hikvision.protocol;

import com.norteto.cms.plugin.hikvision.HikvisionPlaybackControlProvider;
import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpClientCodec;

public class HikvisionPipeline implements ChannelPipelineFactory 
{
	private final HikvisionPlaybackControlProvider providerPb;
	private final HikvisionSessionProvider session;
	private final String channelId;
	private final KeepAlive keepAlive;

	public HikvisionPipeline(HikvisionPlaybackControlProvider providerPb, HikvisionSessionProvider session, String channelId, KeepAlive keepAlive)
	{
		this.providerPb = providerPb;
		this.session = session;
		this.channelId = channelId;
		this.keepAlive = keepAlive;
	}
	
	@Override
	public ChannelPipeline getPipeline() throws Exception 
	{
		ChannelPipeline pipeline = Channels.pipeline();
		
		/*
		 * Initial Decoders
		 * Short-lived
		 */
		pipeline.addLast("http.codec", new HttpClientCodec());
		// These names are looked up later: the authentication handler removes "http.codec" and
		// "http.request.encoder" by name.
		pipeline.addLast("http.request.encoder", new HttpRequestEncoder(session));
		pipeline.addLast("playback.command.encoder", new PlaybackStreamCommandEncoder(keepAlive));
		// Last in line, so it sees the decoded HttpResponse; it also rebuilds this pipeline for
		// raw streaming once a response other than 401 arrives.
		pipeline.addLast("http.auth.handler", new HttpAuthenticationHandler(this.channelId, providerPb));
		
		return pipeline;
	}
}
