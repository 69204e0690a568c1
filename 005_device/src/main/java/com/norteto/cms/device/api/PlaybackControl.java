/*
 * Keeps the paused flag, chosen speed and play date for a device's playback, and forwards play,
 * pause, jump and speed changes to a PlaybackControlProvider. setImplementation gives the provider
 * a Callback that reads this object's live state. The provider reports the current position
 * through setPlayDate, which notifies listeners registered on changeSupport.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.PlaybackControlProvider;
import com.norteto.cms.device.util.SpeedSelector;

import java.util.Arrays;
import java.util.Date;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * Contains the UI state of the playback controls for
 * the device.
 */
public final class PlaybackControl {

    private final ChangeSupport changeSupport = new ChangeSupport(this);

    private PlaybackControlProvider impl;
    private SpeedSelector speed;
    /**
     * Starts paused, so the first play() call gets past its guard and reaches the provider.
     */
    private boolean paused = true;
    private Date playDate = new Date();

    PlaybackControl(PlaybackControlProvider impl) {
        setImplementation(impl);
    }

    void setImplementation(PlaybackControlProvider impl) {
        // give the provider access to the current playback state
        impl.initialize(new Callback());

        this.impl = impl;
        double[] allSpeeds = impl.getSpeeds();
        // The existing selector, with its current choice, is kept when the new provider offers an
        // equal speed array, so swapping providers does not reset the speed.
        if (null == speed || !Arrays.equals(allSpeeds, speed.getAvailableSpeeds())) {
            speed = new SpeedSelector(allSpeeds);
        }
    }

    public void play() {
        if (paused) {
            paused = false;
            impl.play(getPlaySpeed());
        }
    }

    public void pause() {
        if (!paused) {
            paused = true;
            impl.pause();
        }
    }

    public void jump(Date date) {
        // Unlike setPlayDate, this assigns the date without firing a change to listeners.
        playDate = date;
        impl.jump(date);
    }

    public Date getPlayDate() {
        return playDate;
    }
    
    /**
     * Whole seconds are compared by integer division, so 1500 ms and 1999 ms both give 1 and the
     * update is ignored, while 1999 ms and 2000 ms differ.
     */
    private static boolean ignoreDateChange (Date d1, Date d2) {
        // only compare the seconds
        return ((d1.getTime()/1000) == (d2.getTime()/1000));

    }

    void setPlayDate(Date date) {
        // A null date is dropped, so playDate never becomes null through this path.
        if ((date != null) && (!ignoreDateChange(playDate, date))) {
            playDate = date;
            changeSupport.fireChange();
        }
    }

    public void faster() {
        // The provider is re-told to play only when the selector returns true and playback is
        // running; while paused, play() later sends the new speed.
        if (speed.faster() && !paused) {
            impl.play(getPlaySpeed());
        }
    }

    public void slower() {
        if (speed.slower() && !paused) {
            impl.play(getPlaySpeed());
        }
    }

    public double getPlaySpeed() {
        return speed.getSpeed();
    }

    public double[] getAvailableSpeeds() {
        return speed.getAvailableSpeeds();
    }

    /**
     * Listen for changes of the play date
     * 
     * @param changeListener listener to add
     */
    public void addChangeListener(ChangeListener changeListener) {
        changeSupport.addChangeListener(changeListener);
    }

    /**
     * Stop listening for changes
     * 
     * @param changeListener listener to remove
     */
    public void removeChangeListener(ChangeListener changeListener) {
        changeSupport.removeChangeListener(changeListener);
    }

    private class Callback implements PlaybackControlProvider.PlaybackControlCallback {

        @Override
        public boolean isPaused() {
            return PlaybackControl.this.paused;
        }

        @Override
        public Date getPlayDate() {
            return PlaybackControl.this.getPlayDate();
        }

        @Override
        public double getPlaySpeed() {
            return PlaybackControl.this.getPlaySpeed();
        }
    }
}
