/*
 * Keeps one listener on every zone and model of a world and turns each change into a scheduled
 * save. submitSave pairs a SerializeTask with a WriteTask. The SerializeTask writes the world as
 * XML into a fresh in-memory stream and snapshots the world's current zones and models. The
 * WriteTask reads that snapshot, reconciles listener registrations and hands the stream to
 * DerbyProvider. The watched world, the watched lists and the snapshot lists are shared between
 * callers and both tasks. stateChanged does nothing until startListenWorld has set a world.
 */
package com.norteto.cms.device.persistence.derby;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norteto.cms.device.api.ChangeEventSource;
import com.norteto.cms.device.api.Devices;
import com.norteto.cms.device.api.WorldFolder;
import com.norteto.cms.device.util.WorldUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class PersistenceManager implements ChangeListener {
    
    /**
     * Delay passed to the scheduler for change-driven saves and trySaveWorld; saveWorldNow passes
     * zero instead.
     */
    private static final long DELAY = 500L;

    private static PersistenceManager instance;

    private final QuietScheduler scheduler;

    /**
     * Null while no world is watched, which turns stateChanged into a no-op; atomic because
     * stateChanged reads it without the lock while updateSources may set it from WriteTask.
     */
    private final AtomicReference<WorldFolder> world = new AtomicReference<WorldFolder>();

    private List<ChangeEventSource> allZones = Lists.newArrayList();

    /**
     * Snapshot filled by SerializeTask and cleared by updateSources during WriteTask; whatever it
     * holds at reconciliation becomes the new watched set.
     */
    private List<ChangeEventSource> updatedZones = Lists.newArrayList();

    private List<ChangeEventSource> allSources = Lists.newArrayList();

    private List<ChangeEventSource> updatedSources = Lists.newArrayList();
    
    private PersistenceManager() {
        scheduler = new QuietScheduler();
    }

    /**
     * The constructor is private, so this lazily created object is the only instance, and
     * getDefault() and this refer to the same listener everywhere it is added or removed.
     */
    public static synchronized PersistenceManager getDefault() {
        if (instance == null) {
            instance = new PersistenceManager();
        }
        return instance;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Read once so a concurrent stopListenWorld cannot clear it between the null check and the
        // save.
        final WorldFolder worldFolder = world.get();
        if (worldFolder != null) {
            submitSave(worldFolder, DELAY);
        }
    }
    
    public synchronized void startListenWorld(WorldFolder wf) {
        world.set(wf);
        allZones = WorldUtils.allZonesList(wf);
        allSources = WorldUtils.allModelsList(wf);
        for (ChangeEventSource zone : allZones) {
            zone.addChangeListener(getDefault());
        }
        for (ChangeEventSource model : allSources) {
            model.addChangeListener(getDefault());
        }
    }

    public synchronized void stopListenWorld() {
        for (ChangeEventSource zone : allSources) {
            zone.removeChangeListener(this);
        }
        for (ChangeEventSource zone : allZones) {
            zone.removeChangeListener(this);
        }
        allSources.clear();
        allZones.clear();
        world.set(null);
    }
    
    public void saveWorldNow(WorldFolder wf) throws IOException {
        try {
            // Schedules with zero delay and blocks on the returned Future. A task failure arrives
            // as ExecutionException, and its cause is rethrown inside an IOException. An interrupt
            // while waiting returns normally.
            submitSave(wf, 0).get();
        } catch (InterruptedException ex) {
            //ignore
        } catch (ExecutionException ex) {
            throw new IOException(ex.getCause());
        }
    }

    public void trySaveWorld(WorldFolder wf) {
        submitSave(wf, DELAY);
    }
    
    void disposeSaveWorld() {
        stopListenWorld();
        scheduler.dispose();
    }

    private Future<?> submitSave(WorldFolder wf, long delay) {
        // A new stream for every save, passed only to this pair of tasks, so bytes from concurrent
        // saves are never mixed.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        return scheduler.schedule(new SerializeTask(wf, os), new WriteTask(os), delay);
    }

    /**
     * Adds this listener to sources that appeared since the last save and removes it from those
     * that disappeared. A WorldFolder first with no old sources becomes the watched world.
     */
    private List<ChangeEventSource> updateSources(List<ChangeEventSource> oldSources, List<ChangeEventSource> newSources) {
        // Example: old empty and new [wf, zone1], with wf a WorldFolder, sets the watched world to
        // wf before listeners are reconciled.
        if (oldSources.isEmpty() && !newSources.isEmpty() && newSources.get(0) instanceof WorldFolder) {
            world.set((WorldFolder) newSources.get(0));
        }
        final HashSet<ChangeEventSource> oldSet = Sets.newHashSet(oldSources);
        final HashSet<ChangeEventSource> newSet = Sets.newHashSet(newSources);
        final Sets.SetView<ChangeEventSource> toRemove = Sets.difference(oldSet, newSet);
        final Sets.SetView<ChangeEventSource> toAdd = Sets.difference(newSet, oldSet);
        for (ChangeEventSource zone : toAdd) {
            zone.addChangeListener(getDefault());
        }
        for (ChangeEventSource zone : toRemove) {
            zone.removeChangeListener(getDefault());
        }
        oldSources = Lists.newArrayList(newSources);
        // Clearing empties the shared snapshot list that was passed in; the caller keeps the
        // returned copy as its watched list.
        newSources.clear();
        return oldSources;
    }

    class SerializeTask implements Runnable {
        
        private final WorldFolder world;
        private final ByteArrayOutputStream os;

        public SerializeTask(WorldFolder wf, ByteArrayOutputStream os) {
            this.world = wf;
            this.os = os;
        }

        @Override
        public void run() {
            try {
                Devices.toXml(world, os);
                updatedZones = Lists.newArrayList(WorldUtils.allZonesList(world));
                updatedSources = Lists.newArrayList(WorldUtils.allModelsList(world));
            } catch (IOException ioEx) {
                // Wrapped unchecked because run cannot throw IOException.
                throw new RuntimeException(ioEx);
            }
        }
    }

    class WriteTask implements Runnable {

        private final ByteArrayOutputStream os;

        public WriteTask(ByteArrayOutputStream os) {
            this.os = os;
        }

        @Override
        public void run() {
            try {
                // Same lock as startListenWorld and stopListenWorld, so the watched lists are not
                // swapped while another thread iterates them.
                synchronized (PersistenceManager.this) {
                    allZones = updateSources(allZones, updatedZones);
                    allSources = updateSources(allSources, updatedSources);
                }
                // Writing runs outside the lock and uses the bytes SerializeTask placed in the
                // shared stream.
                new DerbyProvider().writeData(os);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
