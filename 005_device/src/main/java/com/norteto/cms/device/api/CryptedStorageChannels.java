/*
 * Runs a password upload or an AES export through one CryptoProvider, allowing only a single
 * operation per instance. A start method sets its flag under the lock only while both flags are
 * still null. Nothing resets them to null, so any later start returns false and the call does
 * nothing. The stop methods may be called from another thread. stopCopyAES closes the output
 * channel, which makes the running copy fail, and copyAES then treats that failure as a requested
 * stop.
 */
package com.norteto.cms.device.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.norteto.cms.device.spi.CryptoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class CryptedStorageChannels {

    /**
     * Longest allowed export window in seconds, since from and to are computed in seconds.
     */
    private static final long MAX_RANGE = 86400;

    private final CryptoProvider impl;
    private final long maxRange;

    private File outFile;
    private FileOutputStream out;

    private Boolean upFlag;
    private Boolean downFlag;

    public CryptedStorageChannels(CryptoProvider impl) {
        this(impl, MAX_RANGE);
    }

    public CryptedStorageChannels(CryptoProvider impl, long maxRange) {
        this.impl = impl;
        this.maxRange = maxRange;
    }

    public void uploadPasswords(InputStream in) throws IOException {
        if (synchUpStart()) {
            impl.uploadPasswords(in);
        }
    }

    public synchronized void stopUploadPasswords() {
        if (upFlag != null && upFlag) {
            if (outFile == null) {
                impl.stopUploadPasswords();
            }
        }
        upFlag = false;
    }

    public void copyAES(List<Channel> channels, Date fromTime, Date toTime, File outFile) throws IOException {
        try {
            if (synchDownStart(Preconditions.checkNotNull(outFile))) {
                long from = Preconditions.checkNotNull(fromTime).getTime() / 1000;
                // Without an end time the window is the whole range: with the default, from 1000
                // gives to 87400.
                long to = toTime == null ? (from + maxRange) : (toTime.getTime() / 1000);

                // For example, from 0 and to 90000 span 90000 seconds, which exceeds 86400 and is
                // rejected.
                if (to - from > maxRange) {
                    throw new IOException("Wrong time range: too long");
                }

                // The opened stream is kept in a local because stopCopyAES may set the field to
                // null while the copy runs.
                FileOutputStream stream = out;
                try (InputStream in = impl.getAES(channels, from, to)) {
                    ByteStreams.copy(in, stream);
                }
                stream.close();
            }
        } catch (IOException ex) {
            // The partial file is always deleted; the exception is rethrown while the output
            // channel is still open or when the copy never started.
            outFile.delete();
            // a closed stream means the copy was stopped on purpose
            if (downFlag == null || (out != null && out.getChannel().isOpen())) {
                throw ex;
            }
        }
    }

    private synchronized boolean synchUpStart() {
        if (upFlag == null && downFlag == null) {
            upFlag = true;
            return true;
        } else {
            return false;
        }
    }

    private synchronized boolean synchDownStart(File outFile) throws IOException {
        if (upFlag == null && downFlag == null) {
            this.outFile = outFile;
            // The file is opened before downFlag is set, so if opening fails the flags stay null
            // and copyAES rethrows.
            out = outStream(this.outFile);
            downFlag = true;
            return true;
        } else {
            return false;
        }
    }

    @VisibleForTesting
    protected FileOutputStream outStream(File outFile) throws IOException {
        return new FileOutputStream(this.outFile);
    }

    public synchronized void stopCopyAES() {
        try {
            if (downFlag != null && downFlag && out != null) {
                out.getChannel().close();
                out = null;
            }
            downFlag = false;
        } catch (IOException ex) {
        }
    }
}
