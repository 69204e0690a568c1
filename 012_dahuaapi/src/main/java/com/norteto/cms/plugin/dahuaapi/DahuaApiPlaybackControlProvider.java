/*
 * Drives time-based playback for the stream providers registered per channel, using a TSSimulation
 * as the shared playback clock. The interface calls play, pause and jump log their input and
 * delegate to doPlay, doPause and doJump, which share the clock and the channel registry under
 * this object's lock. Pausing freezes the clock and stops every stream. Playing restores the clock
 * and jumps to its simulated time. Jumping resets the clock and restarts every stream. Stream
 * providers read the state back through isPaused and getSimulatedTS.
 */
package com.norteto.cms.plugin.dahuaapi;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.plugin.dahuaapi.rtsp.TSSimulation;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple playback control provider for Dahua.
 * This current version only act on time.
 */
public class DahuaApiPlaybackControlProvider implements PlaybackControlProvider {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiPlaybackControlProvider.class);
    /**
     * getSpeeds returns this array itself, so every caller sees the same single-entry array.
     */
    private static final double[] SPEEDS = new double[]{1}; // only one speed, x1

    private PlaybackControlProvider.PlaybackControlCallback callback;
    private final ChannelListenerSupport<String, DahuaApiPlaybackStreamProvider> playback;
    private final TSSimulation tsSim;
    /**
     * The target of the most recent jump, written only by doJump.
     */
    private Date playDate;
	/**
	 * Starts empty until setCodecName is called, and unlike the other accessors it is not read or
	 * written under the lock.
	 */
	private String codecName = "";

    public DahuaApiPlaybackControlProvider(Map<String, String> settings) {
        playback = new ChannelListenerSupport<>();
        tsSim = new TSSimulation();
    }

    @Override
    public void initialize(PlaybackControlProvider.PlaybackControlCallback callback) {
        this.callback = callback;
    }

    @Override
    public double[] getSpeeds() {
        return SPEEDS;
    }

    @Override
    public void play(double speed) { // the speed value is only logged
        log.info("Play {}", speed);
        doPlay();
    }

    @Override
    public void pause() {
        log.info("Pause");
        doPause();
    }

    @Override
    public void jump(Date dateTime) {
        log.info("Jump {}", dateTime);
        doJump(dateTime);
    }

    // -------------------------------------------------------------------------

    public synchronized void doPlay() {
        // When the clock is not paused this does nothing, since the streams are already running.
        if (tsSim.isPaused()) {
            tsSim.doRestore();
            doJump(tsSim.getSimulatedTS()); // resumes the device streams where they were paused
        }
    }

    public synchronized void doPause() {
        tsSim.doPause();
        for (String channel : playback.getKeys()) {
            for (DahuaApiPlaybackStreamProvider pbSP : playback.getListeners(channel)) {
                pbSP.stopStream(); // else the device plays on, and may reach the end, while paused
            }
        }
    }

    public synchronized void doJump(Date date) {
        playDate = date;
        // Pairs the target date with the current wall-clock time as the new starting point of the
        // simulated clock.
        tsSim.init(playDate, new Date());
        for (String channel : playback.getKeys()) {
            for (DahuaApiPlaybackStreamProvider pbSP : playback.getListeners(channel)) {
                // Each stream is stopped before it is started again, so it reopens at the new
                // position instead of carrying on.
                pbSP.stopStream();
                pbSP.start();
            }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Registers a stream provider for the channel, unless the channel already has one.
     */
    public synchronized void addListener(String channel, DahuaApiPlaybackStreamProvider playbackStreamProvider) {
        // Only the first provider per channel is kept: adding A then B for the same channel leaves
        // A registered and ignores B.
        if (!playback.getKeys().contains(channel)) {
            log.info("Add {}", channel);
            playback.addListener(channel, playbackStreamProvider);
        }
    }

    /**
     * Unregisters a stream provider of a known channel.
     */
    public synchronized void removeListener(String channel, DahuaApiPlaybackStreamProvider playbackStreamProvider) {
        // Channels that were never registered are ignored here.
        if (playback.getKeys().contains(channel)) {
            log.info("Remove {}", channel);
            playback.removeListener(channel, playbackStreamProvider);
        }
    }

    // -------------------------------------------------------------------------
    // getters for providers

    public synchronized boolean isPaused() {
        return tsSim.isPaused();
    }

    public synchronized Date getSimulatedTS() {
        return tsSim.getSimulatedTS();
    }

    // -------------------------------------------------------------------------

	public String getCodecName() {
		return codecName;
	}

	public void setCodecName (String codecName) {
		this.codecName = codecName;
	}

}
