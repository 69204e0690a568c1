/*
 * Copies the byte stream from an EventDownloadProvider into a destination file on a SwingWorker
 * background thread, reporting progress to a callback on the AWT event thread. startDownload
 * checks its arguments, then creates and executes a StreamCopier and returns it as the Cancellable
 * handle. The worker first reports the presumed length synchronously, then publishes running byte
 * counts, which process reduces to the latest value. When the worker ends, done turns cancellation
 * or the background failure into one callback.done call, and a partially written file is deleted.
 */
package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.EventDownloadProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.openide.util.RequestProcessor;

/**
 * Downloads stored events into a file.
 */
public final class EventDownloader {

    /**
     * Size of each read chunk; every read is followed by one write and one published count.
     */
    private final int DEFAULT_BUFFER_SIZE = 1024;

    private final EventDownloadProvider provider;

    public EventDownloader(EventDownloadProvider provider) {
        if (provider == null)
            throw new NullPointerException();
        this.provider = provider;
    }

    /**
     * Turns a null extension from the provider into an IOException, so callers never receive null.
     */
    public String getFileExtension() throws IOException {
        String s = provider.getFileExtension();
        if (s == null)
            throw new IOException("no extension");
        return s;
    }

    /**
     * Like getFileExtension, a null count becomes an IOException.
     */
    public EventDownloadProvider.Count getCount(Map<String,String> params) throws IOException {
        EventDownloadProvider.Count count = provider.getCount(params);
        if (count == null)
            throw new IOException("no count");
        return count;
    }

    /**
     * @param callback calls are made from AWT thread
     */
    public Cancellable startDownload(Map<String,String> params, File destination,
            EventDownloaderCallback callback) {
        // Nulls are rejected on the caller's thread before the worker starts, not later as a
        // background failure.
        if (params == null || destination == null || callback == null)
            throw new NullPointerException();
        StreamCopier sc = new StreamCopier(params, destination, callback);
        sc.execute();
        return sc;
    }

    /**
     * Cancels an event download started by {@code EventDownloader}.
     */
    public static interface Cancellable {
        /**
         * Cancels the event download. A request is posted to the {@link
         * RequestProcessor the default processor}.
         */
        public void cancel();
    }

    public interface EventDownloaderCallback {

        public void setPresumedLength(long length);

        public void setCurrentByteCount(long count);

        /**
         * If the {@code cancelled} argument is {@code true}, the {@code error}
         * argument is always {@code null}. Otherwise it is possible that both arguments
         * are {@code null}, when the whole download completed without problems.
         *
         * @param cancelled {@code true} if the download process was
         * interrupted (by a call to {@link Cancellable#cancel()})
         * @param error the error occurred during the download, or {@code null} if
         * no error occurred
         */
        public void done(boolean cancelled, Exception error);

    }

    private class StreamCopier extends SwingWorker<Void,Long> implements Cancellable {

        private final Map<String,String> params;
        private final File file;
        private final EventDownloaderCallback callback;

        private StreamCopier(Map<String,String> params, File file, EventDownloaderCallback callback) {
            this.params = params;
            this.file = file;
            this.callback = callback;
        }

        @Override
        public void cancel() {
            // The worker's cancel(true) runs on a RequestProcessor thread, so this returns
            // immediately; it interrupts the background thread if it is running.
            RequestProcessor.getDefault().post(new Runnable() {
                @Override public void run() {
                    StreamCopier.this.cancel(true);
                }
            });
        }

        @Override
        protected Void doInBackground() throws IOException, InterruptedException {
            InputStream is = null;
            OutputStream os = null;
            boolean complete = false;
            try {
                EventDownloadProvider.InputStreamAndLength isl = provider.getInputStream(params);
                is = isl.inputStream;
                // If cancelled while the stream was obtained, this returns before the file is
                // created, so nothing is written or deleted; finally still closes the input
                // stream.
                if (isCancelled())
                    return null;
                os = new FileOutputStream(file);
                // Blocks until the callback has run on the event thread, so the length arrives
                // before the initial zero count below.
                setPresumedLength(isl.length);
                byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                long count = 0;
                publish(count);
                // Cancellation is checked before every read; for 2500 bytes this writes 1024, 1024
                // and 452 bytes and publishes 1024, 2048 and 2500.
                for (int i; ! isCancelled() && -1 != (i = is.read(buf)); ) {
                    os.write(buf, 0, i);
                    count += i;
                    publish(count);
                }
                // True only when the loop ended at end of stream without cancellation; an
                // exception skips this and leaves it false.
                complete = ! isCancelled();
            } finally {
                if (is != null)
                    is.close();
                // The output is closed before any deletion, and only a file that was actually
                // opened is deleted.
                if (os != null) {
                    os.close();
                    if (! complete)
                        file.delete();
                }
            }
            return null;
        }

        @Override
        protected void done() {
            // A cancelled worker always reports done(true, null), however the background work
            // ended.
            if (isCancelled())
                callback.done(true, null);
            else {
                Exception e = null;
                try {
                    get();
                } catch (InterruptedException ex) {
                    e = ex;
                } catch (ExecutionException ex) {
                    // Unwraps what doInBackground threw: exceptions go to the callback, while
                    // errors are rethrown on the event thread.
                    Throwable t = ex.getCause();
                    if (t instanceof Exception)
                        e = (Exception)t;
                    else
                        throw (Error)t;
                }
                callback.done(false, e);
            }
        }

        @Override
        protected void process(List<Long> values) {
            // Published counts may arrive batched; only the last, largest one is reported, so
            // [1024, 2048] reports 2048.
            long v = values.get(values.size() - 1);
            callback.setCurrentByteCount(v);
        }

        private void setPresumedLength(final long length) throws InterruptedException {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        callback.setPresumedLength(length);
                    }
                });
            } catch (InvocationTargetException ex) {
                // The callback's own exception is rethrown unwrapped, so doInBackground fails with
                // it and done hands it to the callback as the error.
                Throwable t = ex.getCause();
                if (t instanceof RuntimeException)
                    throw (RuntimeException)t;
                else
                    throw (Error)t;
            }
        }

    }

}
