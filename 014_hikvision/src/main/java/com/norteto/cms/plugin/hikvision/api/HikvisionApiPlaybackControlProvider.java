/*
 * Controls playback timing for recorded device video by driving a simulated timestamp clock rather
 * than the device. Play, pause and jump act on that clock, and a jump also restarts every
 * registered stream provider. Each provider then reopens its recording from the new simulated
 * time. Stream providers register per channel id and read the clock and a shared codec name back
 * from here. The methods that touch the clock or the listener registry are synchronized on this
 * object.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.PlaybackControlProvider;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionApiPlaybackControlProvider implements PlaybackControlProvider {

    private static final Logger log = LoggerFactory.getLogger(HikvisionApiPlaybackControlProvider.class);
    /**
     * Only normal speed is offered, and play ignores the speed it is given.
     */
    private static final double[] SPEEDS = new double[]{1.0};
    private final ChannelListenerSupport<String, HikvisionApiPlaybackStreamProvider> playback = new ChannelListenerSupport<String, HikvisionApiPlaybackStreamProvider>();
    private final TSSimulation tsSim;
    private Date playDate;
    private PlaybackControlProvider.PlaybackControlCallback callback;
    private String codecName;

    /**
     * The argument map is not read; the codec name starts empty so that stream providers know to
     * fetch it from their RTSP session.
     */
    public HikvisionApiPlaybackControlProvider(Map<String, String> argument) {
        codecName = "";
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
    public void play(final double speed) {
        log.info("Play {}", speed);
        doPlay();
    }

    @Override
    public void pause() {
        log.info("Pause");
        doPause();
    }

    @Override
    public void jump(final Date tsPos) {
        log.info("Jump {}", tsPos);
        doJump(tsPos);
    }

    /**
     * Resumes only when the clock is paused, so calling play while already playing changes
     * nothing.
     */
    public synchronized void doPlay() {
        if (tsSim.isPaused()) {
            tsSim.doRestore();
        }
    }

    public synchronized void doPause() {
        tsSim.doPause();
    }

    public synchronized void doJump(Date playDate) {
        this.playDate = playDate;
        // The clock is reset from the jump target and the current wall-clock time before streams
        // restart, because each provider's start reads getSimulatedTS to build its URL.
        tsSim.init(this.playDate, new Date());

        // Each provider's start calls back into removeListener and addListener on this object; the
        // synchronized methods are re-entrant for the calling thread.
        for (String key : playback.getKeys()) {
            for (HikvisionApiPlaybackStreamProvider provider : playback.getListeners(key)) {
                provider.stopStream();
                provider.start();
            }
        }
    }

    /**
     * Registers at most one provider per channel id; a provider for a channel id already present
     * is ignored.
     */
    public synchronized void addListener(String channelId, HikvisionApiPlaybackStreamProvider videoStreamProvider) {
        if (!playback.getKeys().contains(channelId)) {
            log.info("Add {}", channelId);
            playback.addListener(channelId, videoStreamProvider);
        }
    }

    /**
     * Channel ids that were never registered are ignored.
     */
    public synchronized void removeListener(String channelId, HikvisionApiPlaybackStreamProvider videoStreamProvider) {
        if (playback.getKeys().contains(channelId)) {
            log.info("Remove {}", channelId);
            playback.removeListener(channelId, videoStreamProvider);
        }
    }

    /**
     * Counts channel ids, not providers.
     */
    public synchronized int getListenerCount() {
        return playback.getKeys().size();
    }

    public synchronized boolean isPaused() {
        return tsSim.isPaused();
    }

    public synchronized Date getSimulatedTS() {
        return tsSim.getSimulatedTS();
    }

    /**
     * Shared by every stream provider using this control, and read and written without
     * synchronization.
     */
    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }
}
