/*
 * Wraps an AudioStreamProvider as a stream bound to one channel. The constructor gives the
 * provider a Callback, and each data chunk the provider pushes through it is passed to every
 * registered listener. Start, stop, format and decode calls are forwarded to the provider
 * unchanged.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.AudioStreamProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;

import org.openide.util.Exceptions;

public final class AudioStream {

    private final AudioStreamProvider impl;
    private final Channel channel;
    private final List<AudioStreamListener> listeners;
    
    AudioStream(AudioStreamProvider impl, Channel channel) {
        this.impl = impl;
        this.channel = channel;
        // Copy-on-write lets the callback iterate while listeners are added or removed on other
        // threads.
        listeners = new CopyOnWriteArrayList<AudioStreamListener>();
        impl.initialize(new Callback());
    }
    
    public void start() {
        impl.start();
    }
    
    public void stop() {
        impl.stop();
    }
    
    public void addAudioStreamListener(AudioStreamListener listener) {
        // A listener already registered is ignored, so each one receives a chunk once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }
    
    public void removeAudioStreamListener(AudioStreamListener listener) {
        listeners.remove(listener);
    }
    
    public AudioFormat getAudioFormat() {
        return impl.getAudioFormat();
    }
    
    public Channel getChannel() {
        return channel;
    }
    
    public byte[] decode(byte[] data) {
        return impl.decode(data);
    }
    
    private class Callback implements AudioStreamProvider.AudioStreamCallback {

        @Override
        public void dataReceived(byte[] data) {
            for (AudioStreamListener lsn : listeners) {
                try {
                    lsn.dataReceived(data);
                } catch (RuntimeException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
        
    }
    
}
