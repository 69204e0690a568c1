package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.norteto.cms.device.skeleton.TimedStreamer;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavHeader;
import com.norteto.cms.plugin.dvrdahua.protocol.DhavMessageListener;
import com.norteto.cms.plugin.dvrdahua.protocol.Milliseconds;
import com.norteto.cms.plugin.dvrdahua.protocol.TimedFrame;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Given a stream of TimedFrames, it passes them through a {@link TimedStreamer} and
 * invokes the listeners added with {@link #addListener(com.norteto.cms.plugin.dvrdahua.protocol.playback.PlaybackStream.PlaybackStreamListener)}.
 * 
 */
public class PlaybackStream implements TimedStreamer.Listener<TimedFrame>,
		DhavMessageListener.FrameListener {

    private final List<PlaybackStreamListener> listeners;
	private final QueueListener queueListener;
	private Milliseconds millis;
	private long lastTsProduced = 0;
	private long lastTsConsumed = 0;
	private TimedStreamer<TimedFrame> streamer;

	public PlaybackStream(QueueListener queueListener) {
		this.queueListener = queueListener;
		listeners = new CopyOnWriteArrayList<PlaybackStreamListener>();
		millis = new Milliseconds();
		streamer = new TimedStreamer<TimedFrame>(new Date(0)); // not started
	}

	@Override
	public void dataReceived(TimedFrame data) {
		for (PlaybackStreamListener listener : listeners)
			listener.dataReceived(data.getData().array(), data.getTimestamp());
		checkQueue(lastTsProduced, data.getTimestamp().getTime());
	}

    /**
	 * Add a listener
     *
	 * @param listener Listener
	 * @return Number of listeners currently registered
	 */
	public int addListener(PlaybackStreamListener listener) {
		listeners.add(listener);
		return listeners.size();
	}

    /**
     * Remove a listener
     *
     * @param listener Listener
     * @return Number of listeners currently registered
     */
    public int removeListener(PlaybackStreamListener listener){
        listeners.remove(listener);
        return listeners.size();
    }

	public Date getLastTs() {
		return new Date(lastTsConsumed);
	}

    /**
     * Start the streamer
     *
     * @param start start time
     * @param speed speed
     */
	public void start(Date start, double speed) {
        lastTsProduced = start.getTime();
        lastTsConsumed = start.getTime();
		millis = new Milliseconds();
		streamer = new TimedStreamer<TimedFrame>(start);
		streamer.addListener(this);
		streamer.start();
		streamer.play(speed);
	}

    /**
     * stop the playback stream
     */
	public void stop() {
		streamer.removeListener(this);
		streamer.stop();
	}

    /**
     * To set the speed
     *
     * @param speed speed
     */
    public void setSpeed(double speed) {
        streamer.play(speed);
    }

    @Override
	public void gotVideoFrame(int channel, DhavHeader header, ByteBuffer data) {
		Date date = millis.getTimestamp(header.getTimestamp(),
				header.getMillis());
		streamer.put(new TimedFrame(data, date, channel - 1));
		checkQueue(date.getTime(), lastTsConsumed);
	}

	@Override
	public void dhavNotFound(final int channel) {
		for (PlaybackStreamListener listener : listeners)
			listener.pbEndOfStream();
	}

	private synchronized void checkQueue(long produced, long consumed) {
		lastTsProduced = produced;
		lastTsConsumed = consumed;
		long delta = lastTsProduced - lastTsConsumed;
		if (delta > 10 * 1000)
			queueListener.queueFull();
		else if (delta < 1 * 1000)
			queueListener.queueEmpty();
	}

	/** Queue listener callback */
	public interface QueueListener {
		void queueFull();

		void queueEmpty();
	}

    /**
	 * Listener for different events that can occur while the video frames
	 * arrive.
	 */
	public static class PlaybackStreamListener {
		private final VideoStreamProvider.VideoStreamCallback callback;

		public PlaybackStreamListener(VideoStreamProvider.VideoStreamCallback callback) {
			this.callback = callback;
		}

		public void dataReceived(byte[] data, Date ts) {
			callback.dataReceived(data, ts);
		}

		public void pbEndOfStream() {
			callback.endOfStream();
		}
	}
}
