/*
 * Adapts AbstractStreamer to VideoStreamProvider: connect, poll and disconnect are delegated to
 * abstract video hooks, and poll hands each call the callback given to initialize. Each thread
 * that calls decode gets its own decoder, created lazily for the provider's codec name. When the
 * streamer thread finishes, disconnect disposes that thread's decoder before disconnectVideo.
 */
package com.norteto.cms.device.skeleton;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.cms.device.spi.VideoStreamProvider;
import com.norteto.codec.api.Codecs;
import com.norteto.codec.api.Decoder;

import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class AbstractVideoStreamProvider
    extends AbstractStreamer
    implements VideoStreamProvider
{
    /**
     * One decoder per calling thread; disconnect can release only the one that belongs to the
     * thread running it.
     */
    private final ThreadLocal<Decoder> decoder = new ThreadLocal<Decoder>();
    private final ConnectionListener listener;
    private VideoStreamProvider.VideoStreamCallback callback;

    public AbstractVideoStreamProvider()
    {
        this(null);
    }

    public AbstractVideoStreamProvider(ConnectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void initialize(VideoStreamCallback callback)
    {
        // initialize is meant to be called once, before start; the assertion checks this only when
        // assertions are enabled.
        assert this.callback == null;
        this.callback = callback;
    }

    @Override
    protected final void connect() throws IOException, InterruptedException
    {
        connectVideo();
    }

    protected abstract void connectVideo() throws IOException, InterruptedException;

    @Override
    protected final void poll() throws IOException, InterruptedException
    {
        assert callback != null;
        pollVideo(callback);
    }

    protected abstract void pollVideo(VideoStreamCallback callback) throws IOException, InterruptedException;

    @Override
    protected final void disconnect()
    {
        if (decoder.get() != null)
        {
            // Disposed and removed, so a later decode on this thread builds a fresh decoder.
            decoder.get().dispose();
            decoder.remove();
        }
        disconnectVideo();
    }

    protected abstract void disconnectVideo();

    @Override
    protected final void connectionLost()
    {
        if (listener != null)
        {
            listener.connectionLost();
        }
    }

    @Override
    public final boolean decode(byte[] image, BufferedImage bi)
    {
        if (decoder.get() == null)
        {
            // Created on first use, so no decoder exists until a frame is decoded.
            decoder.set(newDecoder(getCodecName()));
        }
        return decoder.get().consumePacket(image, bi);
    }

    /**
     * Package-private hook that looks the decoder up through Codecs by name.
     */
    Decoder newDecoder(String codecName)
    {
        return Codecs.newDecoder(codecName);
    }
}
