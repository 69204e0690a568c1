/*
 * Replays recorded frames from device channels at a selectable speed. Listeners register per
 * channel, and adding or removing one disconnects all listeners and then reconnects each one,
 * sending a playback-open command that covers the start time through the end of the next day. Each
 * incoming frame goes into a DelayQueue, and its delay maps recorded time to wall-clock time
 * through rec0, play0 and speed. A play thread takes the frames in timestamp order and hands them
 * to that channel's listeners. Speed changes and jumps reset those anchors and interrupt the play
 * thread. A shared scheduler checks the queue every 10 s and re-jumps when it grows past 10000
 * frames.
 */
package com.norteto.cms.plugin.hikvision;

import com.norteto.cms.device.skeleton.ChannelListenerSupport;
import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.plugin.hikvision.protocol.PlaybackStreamCommandEncoder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionPlaybackControlProvider implements PlaybackControlProvider {

  private static final Logger log = LoggerFactory.getLogger(HikvisionPlaybackControlProvider.class);
  /**
   * One scheduler thread is shared by every instance and runs each instance's queue-size check.
   */
  private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors
          .newSingleThreadScheduledExecutor();
  /**
   * Speed table returned by getSpeeds; 0.0 acts as pause, because getDelay then returns
   * Long.MAX_VALUE and no frame is released.
   */
  private static final double[] SPEEDS = new double[]{0.0, 0.125, 0.250, 0.5, 1.0, 2.0, 4.0, 8.0};
  private static final int MAX_QUEUE_FRAMES = 10000;
  private static final int CHECK_QUEUE_INTERVAL = 10000; //ms

  private PlaybackControlCallback callback;
  private final ChannelListenerSupport<String, HikvisionPlaybackStreamProvider> playback = new ChannelListenerSupport<>();
  private final AtomicReference<Thread> startThread = new AtomicReference<>();
  private final AtomicReference<Thread> stopThread = new AtomicReference<>();
  /**
   * PlayThread keeps looping only while this reference points at itself, so clearing or replacing
   * it ends the old loop.
   */
  private final AtomicReference<Thread> playThread = new AtomicReference<>();
  private DelayQueue<HikvisionPlaybackControlProvider.PlayFrame> playQueue;
  private final ScheduledFuture<?> checkQueueSize;
  private Date lastTS;
  /**
   * Anchors written by setSpeed: rec0 is the recorded time in ms and play0 is the wall-clock ms at
   * the last speed change or jump.
   */
  private volatile long rec0;
  private volatile long play0;
  private volatile double speed;
  private Date lastJump;
  /**
   * Parallel arrays: a channel's index in channelsId selects its playback id in
   * channelsIdForPlayback.
   */
  private final String[] channelsId;
  private final String[] channelsIdForPlayback;

  public HikvisionPlaybackControlProvider(String[] channelsId, String[] channelsIdForPlayback) {
    this.channelsId = channelsId;
    this.channelsIdForPlayback = channelsIdForPlayback;
    checkQueueSize = EXECUTOR_SERVICE.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // Checks only while listeners and a queue exist; the jump goes to the last played
        // timestamp, or to getDate if nothing has played yet.
        if (!playback.getKeys().isEmpty() && playQueue != null && playQueue
                .size() > MAX_QUEUE_FRAMES) {
          log.info("Clearing queue...");
          jump(lastTS != null ? lastTS : getDate());
        }
      }
    }, CHECK_QUEUE_INTERVAL, CHECK_QUEUE_INTERVAL, TimeUnit.MILLISECONDS);
  }

  public void stopQueueChecking() {
    checkQueueSize.cancel(false);
  }

  @Override
  public void initialize(PlaybackControlCallback callback) {
    this.callback = callback;
    this.speed = callback.isPaused() ? 0 : callback.getPlaySpeed();
  }

  public double[] getSpeeds() {
    return SPEEDS;
  }

  public void addListener(String chId, HikvisionPlaybackStreamProvider listener) {
    log.info("Add {}", chId);
    // The first listener creates the queue and play thread; later listeners first disconnect
    // everyone so that start reconnects all channels together.
    if (playback.getKeys().isEmpty()) {
      playback.addListener(chId, listener);
      playQueue = new DelayQueue<>();
      playThread.set(new Thread(new PlayThread(playQueue)));
      playThread.get().start();
    }
    else {
      stop();
      playback.addListener(chId, listener);
    }
    // Resumes at a pending jump date if there is one, else at the callback's date, then consumes
    // the pending jump.
    start(lastJump != null ? lastJump : callback.getPlayDate());
    lastJump = null;
  }

  public void removeListener(String chId, HikvisionPlaybackStreamProvider listener) {
    stop();
    log.info("Remove {}", chId);
    // When removeListener reports true, nothing restarts and the cleared reference stops the play
    // thread; otherwise the remaining listeners reopen from the callback's date.
    if (playback.removeListener(chId, listener)) {
      playThread.set(null);
      playQueue = null;
    }
    else {
      start(callback.getPlayDate());
    }
  }

  private void start(Date startTime) {
    // The end is the next calendar day at 23:59:59; a start at 10:15 on the 3rd ends at 23:59:59
    // on the 4th.
    GregorianCalendar endDate = new GregorianCalendar();
    endDate.setTime(startTime);
    endDate.add(Calendar.DAY_OF_MONTH, 1);
    endDate.set(Calendar.HOUR_OF_DAY, 23);
    endDate.set(Calendar.MINUTE, 59);
    endDate.set(Calendar.SECOND, 59);

    // stop clears the play thread, so a fresh queue and thread are built here before reconnecting.
    if (playThread.get() == null) {
      playQueue = new DelayQueue<>();
      playThread.set(new Thread(new PlayThread(playQueue)));
      playThread.get().start();
    }

    startThread.set(new Thread(new StartThread(startTime, endDate.getTime())));
    startThread.get().start();

    try {
      // StartThread runs separately but is joined, so the caller blocks until every open command
      // has been written.
      startThread.get().join();
    } catch (InterruptedException ex) {
      log.warn("Error startThread");
      Thread.currentThread().interrupt();
    }
  }

  private void stop() {
    // getAndSet makes the old loop condition fail, and the interrupt wakes it from take; dropping
    // the queue makes frameReceived discard frames until a new queue exists.
    Thread oldThread = playThread.getAndSet(null);
    if (oldThread != null) {
      oldThread.interrupt();
      playQueue = null;
    }
    stopThread.set(new Thread(new StopThread()));
    stopThread.get().start();

    try {
      stopThread.get().join();
    } catch (InterruptedException ex) {
      log.warn("Error StopThread");
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void play(double speed) {
    log.info("play {}", speed);
    setSpeed(speed, callback.getPlayDate());
  }

  @Override
  public void pause() {
    setSpeed(0, callback.getPlayDate()); // speed 0 holds every queued frame until play
  }

  @Override
  public synchronized void jump(Date date) {
    log.info("Jump {}", date);
    lastJump = date;
    // Keeps the current speed but re-anchors recorded time at the jump target.
    setSpeed(speed, date);
    if (!playback.getKeys().isEmpty()) {
      stop();
      start(date);
    }
  }

  private void setSpeed(double speed, Date date) {
    // After this, a frame stamped T is due at play0 + (T - rec0) / speed; with rec0 = 1000 and
    // speed 2, a frame at 5000 is due 2000 ms after play0.
    play0 = System.currentTimeMillis();
    rec0 = date.getTime();
    this.speed = speed;
    if (playThread.get() != null) {
      // Wakes a blocked take so the head frame's delay is recomputed with the new anchors.
      playThread.get().interrupt();
    }
  }

  public Date getDate() {
    return lastJump != null ? lastJump : callback.getPlayDate();
  }

  public void frameReceived(String chId, byte[] data, Date ts) {
    // Reads the field once, since stop may set it to null from another thread meanwhile.
    DelayQueue<HikvisionPlaybackControlProvider.PlayFrame> queue = playQueue;
    if (queue != null) {
      queue.put(new HikvisionPlaybackControlProvider.PlayFrame(chId, data, ts));
    }
  }

  private final class PlayFrame implements Delayed {

    private final String channelId;
    private final byte[] data;
    private final Date timestamp;

    PlayFrame(String chId, byte[] data, Date ts) {
      this.channelId = chId;
      this.data = data;
      this.timestamp = ts;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      if (speed != 0) {
        // A negative result means the frame is overdue, and the queue releases it at once.
        return unit.convert(play0 + (long) ((timestamp.getTime() - rec0) /
                speed) - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      }
      return Long.MAX_VALUE;
    }

    @Override
    public int compareTo(Delayed o) {
      HikvisionPlaybackControlProvider.PlayFrame f = (HikvisionPlaybackControlProvider.PlayFrame) o;
      // Ordering by recorded timestamp keeps the earliest frame at the head of the queue.
      return timestamp.compareTo(f.getTimestamp());
    }

    /**
     * @return the channelId
     */
    String getChannelId() {
      return channelId;
    }

    /**
     * @return the data
     */
    byte[] getData() {
      return data;
    }

    /**
     * @return the timestamp
     */
    Date getTimestamp() {
      return timestamp;
    }
  }

  private final class PlayThread implements Runnable {

    private final DelayQueue<HikvisionPlaybackControlProvider.PlayFrame> playQueue;

    PlayThread(DelayQueue<HikvisionPlaybackControlProvider.PlayFrame> playQueue) {
      this.playQueue = playQueue;
    }

    @Override
    public void run() {
      log.info("Starting PlayThread");
      // InterruptedException is swallowed, so an interrupt from setSpeed just re-enters take, and
      // only a cleared or replaced reference ends the loop.
      while (playThread.get() == Thread.currentThread()) {
        try {
          HikvisionPlaybackControlProvider.PlayFrame frame = playQueue.take();
          // The queue-size check uses this as its jump target.
          lastTS = frame.getTimestamp();
          for (HikvisionPlaybackStreamProvider l : playback
                  .getListeners(frame.getChannelId())) {
            l.frameReceived(frame.getData(), frame.getTimestamp());
          }
        } catch (InterruptedException ex) {
        }
      }
      log.info("Stopping PlayThread");
    }
  }

  private final class StartThread implements Runnable {

    private final Date startDate;
    private final Date endDate;

    StartThread(Date startDate, Date endDate) {
      this.startDate = startDate;
      this.endDate = endDate;
    }

    @Override
    public void run() {
      log.info("Starting StartThread");
      for (String chId : playback.getKeys()) {
        for (HikvisionPlaybackStreamProvider l : playback.getListeners(chId)) {
          Channel ch = l.connect();
          // Listeners whose connect returns null get no open command.
          if (ch != null) {
            String playbackChannelId = getIpChannelIdForPlayback(chId);
            if (playbackChannelId != null) {
              ch.write(new PlaybackStreamCommandEncoder.PlaybackOpen(Integer.parseInt(playbackChannelId), startDate, endDate));
            }
          }
        }
      }
      log.info("Stopping StartThread");
    }

    private String getIpChannelIdForPlayback(String channelId) {
      try {
        // An unknown channel gives indexOf -1, so get throws; the catch logs it and returns null,
        // and that listener is not opened.
        return Arrays.asList(channelsIdForPlayback).get(Arrays.asList(channelsId).indexOf(channelId));
      } catch (Exception ex) {
        log.error("Can't start playback for channel {}: {}", channelId, ex.getMessage());
        return null;
      }
    }

  }

  private final class StopThread implements Runnable {

    @Override
    public void run() {
      log.info("Starting StopThread");
      for (String chId : playback.getKeys()) {
        for (HikvisionPlaybackStreamProvider l : playback.getListeners(chId)) {
          // Disconnects every listener of every channel, and stop joins this thread before
          // continuing.
          l.disconnect();
        }
      }
      log.info("Stopping StopThread");
    }
  }

}
