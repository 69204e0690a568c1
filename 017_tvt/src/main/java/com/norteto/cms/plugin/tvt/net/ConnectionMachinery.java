/*
 * Holds per-connection session and disk bytes and the authorized/connected flags, all read and
 * written under this object's monitor. A two-count latch lets a caller block in wait until the
 * connection settles.
 */
package com.norteto.cms.plugin.tvt.net;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConnectionMachinery {

    /**
     * Starts at two. connectionDone and disconnect each release one count, while setUnauthorized
     * releases both, so a rejected login wakes a waiter at once.
     */
    private final CountDownLatch latch = new CountDownLatch(2);
    private byte[] session;
    private byte[] disk;
    private boolean authorized = false;
    private boolean connected = false;
    private final boolean isNewVersion;

    ConnectionMachinery(boolean isNewVersion) {
        this.isNewVersion = isNewVersion;
    }

    public synchronized byte[] getSession() {
        return session;
    }

    public synchronized void setSession(byte[] session) {
        this.session = session;
    }

    public synchronized byte[] getDisk() {
        return disk;
    }

    public synchronized void setDisk(byte[] disk) {
        this.disk = disk;
    }

    public synchronized void setUnauthorized() {
        authorized = false;
        latch.countDown();
        latch.countDown();
    }

    public synchronized void connectionDone() {
        authorized = true;
        connected = true;
        latch.countDown();
    }

    public synchronized boolean isAuthorized() {
        return authorized;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Not synchronized, so a caller blocked here does not hold the monitor that the setters need.
     * It returns false on timeout or interrupt, and restores the interrupt flag in the interrupt
     * case.
     */
    public boolean wait(int timeout) {
        try {
            return latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public synchronized void disconnect() {
        authorized = false;
        connected = false;
        latch.countDown();
    }
}
