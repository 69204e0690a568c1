package com.norteto.cms.plugin.dvrdahua.net;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.dvrdahua.DahuaPluginResources;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaDiscovery;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaLogin;
import com.norteto.cms.plugin.dvrdahua.protocol.DiscoveryData;
import com.norteto.cms.plugin.dvrdahua.protocol.Keepalive;
import com.norteto.cms.plugin.dvrdahua.protocol.LiveStreams;
import com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackSocketManager;
import com.norteto.util.net.NioUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection socket handler that manages the connection to the device and 
 * all the live streams from the various cameras.
 * 
 * 
 */
public class DahuaSocketManager implements Executor {
	/*
	 * Managed by a ScheduledExecutorService:
	 * 
	 * One Keepalive message is sent every 10 seconds on the connection channel.
	 * One MessagePoller per polled channel reads all the incoming messages.
	 */

	private static final Logger log = LoggerFactory.getLogger(DahuaSocketManager.class);

	/** SCK_1 channel index */
	public static final int SCK_1_IDX = -1;

	private final String address;
	private final int port;
	private final ConnectionListener deviceConnectionListener;

	/** executor used for keepalive and asynchronous tasks */
	private ScheduledExecutorService exec;
	private Keepalive ka;
	private final List<MessagePoller> pollers = new ArrayList<>();
	private final Map<DahuaChannel, MessagePoller> pollersPb = new HashMap<>();
	/** dahua channel per camera for live streams */
	private final Map<Integer, DahuaChannel> channels = Maps.newHashMap();
	/** dahua channel per camera for playback streams */
	private final Map<Integer, DahuaChannel> channelsPb = Maps.newHashMap();
	/**
	 * SCK_1_IDX (-1) also means "no session": logout only sends a message when session is 0 or
	 * more.
	 */
	private Integer session = SCK_1_IDX;
	/**
	 * Until discovery runs, the device reports 0 channels and no secondary streams.
	 */
	private DiscoveryData discoveryData = new DiscoveryData(0, new boolean[0]);
	private final LiveStreams liveStreams;
	private final PlaybackSocketManager playbackStreams;

	/** applications request count */
	private int requestId = 0;

	public DahuaSocketManager(
			String address, int port,
			ConnectionListener deviceConnectionListener) {

		this.address = Preconditions.checkNotNull(address);
		this.port = Preconditions.checkNotNull(port);
		this.deviceConnectionListener = Preconditions.checkNotNull(deviceConnectionListener);
		this.liveStreams = new LiveStreams(this);
		this.playbackStreams = new PlaybackSocketManager(this);

	}

	public int getSession() {
		return session;
	}

	/**
	 * Return a new id for applications requests, it's just an incrementing 
	 * counter.
	 * 
	 */
	public synchronized int idRequest() {
		// This is synchronized so concurrent callers never share an id; post-increment makes the
		// first id 0.
		return requestId++;
	}
	
	public int getNumOfChannels() {
		return discoveryData.getSize();
	}
	
	public boolean hasSecondaryStream(int channel) {
		return discoveryData.hasSecondaryStream(channel);
	}

	public LiveStreams getLiveStreams() {
		return liveStreams;
	}

	public PlaybackSocketManager getPlaybackStreams() {
		return playbackStreams;
	}

	public DahuaChannel getConnectionChannel() {
		try {
			return getSck1Channel();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public void addMessageListener(DahuaMessageListener listener) {
		try {
			getSck1Channel().addMessageListener(listener);
		} catch (IOException e) {
			log.info("Error getting connection socket: {}", e.getClass());
			deviceConnectionListener.connectionLost();
		}
	}
	
	public void removeMessageListener(DahuaMessageListener listener) {
		try {
			getSck1Channel().removeMessageListener(listener);
		} catch (IOException e) {
			log.info("Error getting connection socket: {}", e.getClass());
			deviceConnectionListener.connectionLost();
		}
	}
	
	/**
	 * Thread safe method to write a message
	 */
	public void writeAsynch(ByteBuffer msg) {
		try {
			getSck1Channel().writeAsynch(msg);
		} catch (IOException e) {
			log.info("Error writing on connection socket: {}", e.getClass());
			deviceConnectionListener.connectionLost();
		}
	}

	/**
	 * Return the live channel at the given index; if it is missing (or closed when 
	 * a request message is given) a new channel is created and a new poller is 
	 * started on it.
	 * WARNING: make sure that a channel is opened only once.
	 * 
	 * @param chIdx 
	 * 		channel index
	 * @param reqMsg 
	 * 		request message to send on the new channel or null if nothing should be 
	 * 		sent
	 * @param listener 
	 * 		listener notified as soon as connection to the device is lost
	 * 
	 * @throws IOException
	 */
	public DahuaChannel getLiveChannel(int chIdx, ByteBuffer reqMsg, ConnectionListener listener) throws IOException {

		// A closed live channel is only replaced when a request message is given; with a null
		// message, any stored channel is returned even if closed.
		return getChannel(chIdx, reqMsg != null, listener, ch -> {
			if (reqMsg != null) {
				// This runs inside getChannel before the channel is stored, so a failed write or a
				// read past 5000 ms leaves no entry in the map.
				ch.writeMessage(reqMsg);
				// wait for the first response or a timeout exception is launched
				ch.readMessage(DahuaConsts.SYNC_IO_TIMEOUT);
			}
			// start background poller
			startPoller(ch, DahuaConsts.SCK_TIMEOUT, listener);
		});
	}

	/**
	 * Create a new channel and, if a request message is given, start a new poller 
	 * on this channel.
	 * 
	 * @param chIdx 
	 * 		channel index
	 * @param reqMsg 
	 * 		request message to send on the new channel or null if nothing should be 
	 * 		sent
	 * 
	 * @throws IOException
	 */
	public DahuaChannel newPlaybackChannel(int chIdx, ByteBuffer reqMsg) throws IOException {
		
		// A playback channel is always a new connection, and its poller (120000 ms read timeout)
		// exists only when reqMsg is given.
		DahuaChannel ch = newDahuaChannel(newChannel(), deviceConnectionListener);
		channelsPb.put(chIdx, ch);
		if (reqMsg != null) {
			try {
				ch.writeMessage(reqMsg);
				// wait for the first response or a timeout exception is launched
				ch.readMessage(DahuaConsts.SYNC_IO_TIMEOUT);
			} catch (IOException e) {
				channelsPb.remove(chIdx);
				ch.close();
				throw e;
			}
			// start background poller
			startPollerPb(ch, DahuaConsts.SCK_TIMEOUT);
		}

		return ch;
	}
	
	public DahuaChannel removePlaybackChannel(int chIdx) throws IOException {
		DahuaChannel ch = channelsPb.remove(chIdx);
		stopPollerPb(ch);
		
		return ch;
	}
	
	private DahuaChannel getSck1Channel() throws IOException {
		return getChannel(SCK_1_IDX, false, deviceConnectionListener, null);
	}
	
	/**
	 * Lookup, creation, init and put happen under one lock, so each index gets one channel, and a
	 * slow init blocks every other channel lookup, including SCK_1.
	 */
	private synchronized DahuaChannel getChannel(int idx, 
			boolean replace, ConnectionListener listener, OnChannelCreation onChannel) 
					throws IOException {
		
		DahuaChannel ch = channels.get(idx);
		// A new connection is made when none is stored, or when replacement is requested and the
		// stored one is closed.
		if (ch == null || (replace && !ch.isOpen())) {
			ByteChannel sock = newChannel();
			ch = newDahuaChannel(sock, listener);
			if (onChannel != null) {
				try {
					onChannel.init(ch);
				} catch (IOException | RuntimeException e) {
					sock.close();
					throw e;
				}
			}
			channels.put(idx, ch);
		}
		return ch;
	}

	/**
	 * Analog of ScheduledExecutorService.execute(Runnable)
	 */
	@Override
	public synchronized void execute(Runnable command) {
		try {
			exec.execute(command);
		}
		catch (RejectedExecutionException e) {
			// disconnected
			log.debug("already disconnected");
		}
	}

	@VisibleForTesting
	protected ByteChannel newChannel() throws IOException {
		final SocketChannel sch = SocketChannel.open();
		// The connect attempt is bounded by a 5000 ms timeout, cancelled once the connection
		// succeeds.
		Future<?> to = NioUtils.scheduleTimeout(sch, 5000L);
		sch.connect(new InetSocketAddress(address, port));
		NioUtils.cancelTimeout(to);
		return sch;
	}

	@VisibleForTesting
	protected DahuaChannel newDahuaChannel(ByteChannel ch, ConnectionListener listener) throws IOException {
		return new DahuaChannel(ch, this, listener);
	}

	private void startPoller(DahuaChannel ch, int timeout, ConnectionListener listener) {

		MessagePoller task = new MessagePoller(ch, timeout, listener);
		pollers.add(task);
		task.start();
	}
	
	private void startPollerPb(DahuaChannel ch, int timeout) {

		MessagePoller task = new MessagePoller(ch, timeout, deviceConnectionListener);
		pollersPb.put(ch, task);
		task.start();
	}
	
	private void stopPollerPb(DahuaChannel ch) {

		MessagePoller p = pollersPb.remove(ch);
		if (p != null) {
			p.stop();
		}
	}

	public void connect() throws IOException {
		// This must run before execute, syncKeepAlive or startKeepAlive, since it creates the
		// executor and the 10000 ms keepalive they use.
		this.exec = Executors.newSingleThreadScheduledExecutor(DahuaPluginResources.THREAD_FACTORY);
		this.ka = new Keepalive(exec, DahuaConsts.KA1_DELAY, deviceConnectionListener);
		// it also creates the SCK_1_IDX channel
		getSck1Channel();
	}

	public boolean login(String usr, String pwd) throws IOException {
		DahuaLogin dl = new DahuaLogin(usr, pwd);
		// The session is stored even when this method returns false, so a later logout still sends
		// a logout for it.
		session = dl.login(getSck1Channel());
		
		// A negative version means the response had none; login is then accepted without checking
		// the session.
		if (dl.getProtocolVersion() < 0) {
			// no protocol version in the login response
			log.warn("Unsupported login response: there may be protocol issues with this DVR.");
			return true; // tentative login 
		}
		else {
			return dl.getProtocolVersion() > 0 && session >= 0;
		}
	}

	public void discovery(DeviceProvider.DeviceCallback dcb) throws IOException {
		DahuaDiscovery discov = new DahuaDiscovery(dcb);
		discoveryData = discov.discovery(getSck1Channel());
	}

	public void syncKeepAlive() throws IOException {
		ka.synchKeepAlive1(getSck1Channel());
	}

	public void startKeepAlive() throws IOException {
		ka.scheduleKeepAlive1(getSck1Channel());
		// The read timeout of 20000 ms is twice the 10000 ms keepalive interval.
		startPoller(getSck1Channel(), DahuaConsts.SCK_1_TIMEOUT, deviceConnectionListener);
	}

	public synchronized void disconnect() {
		// Logout must come before the maps are cleared: it looks up the SCK_1 channel, and after
		// channels.clear() that lookup would open a new connection.
		logout();
		exec.shutdown();
		// Stopping a poller closes its channel; channels without a poller are closed here, so every
		// stored channel is closed before the maps are emptied.
		for(MessagePoller p : pollers)
			p.stop();
		for(MessagePoller p : pollersPb.values())
			p.stop();
		for(DahuaChannel ch : Iterables.concat(channels.values(), channelsPb.values())) {
			try {
				ch.close();
			} catch (IOException e) {
				log.debug("error closing channel: {}", e.getMessage());
			}
		}
		
		liveStreams.reset();
		playbackStreams.reset();

		pollers.clear();
		pollersPb.clear();
		// Once cleared, later lookups open fresh connections instead of returning closed ones.
		channels.clear();
		channelsPb.clear();
	}

	private void logout() {
		try {
			if (session >= 0) {
				DahuaLogin dl = new DahuaLogin(null, null);

				// the logout response is not read
				getSck1Channel().writeMessage(dl.logoutMsg(session));
			}
		}
		catch (IOException e) {
			// not much to do: we're disconnecting
			log.debug("error in logout: {}", e.getMessage());
		}
		finally {
			// The session is reset even if the write fails, so a repeated disconnect does not send
			// logout again.
			session = SCK_1_IDX;
		}
	}

	@VisibleForTesting
	ScheduledExecutorService getExecutor() {
		return exec;
	}
	
	// ----------------------

	private interface OnChannelCreation {
		void init(DahuaChannel channel) throws IOException;
	}
}
