// Stands in for an alarm (intrusion) panel on the network: no panel protocol exists in the code,
// so this provider is the panel. It keeps its own state - partitions 1 (zones 1-3) and 2 (zones
// 4-6), outputs Siren and Relay, arming (global, per partition, modes A-D), bypass and a trouble
// list - and changes it by itself while connected: every 12 s a zone trips (ALARM if one of its
// partitions is armed, else ACTIVE) and is back to OK 4 s later; every minute a trouble appears.
// Between start and stop of its notifier it fires a zone's alarm and its end (ALARM_START,
// ALARM_END from the zone) and a new trouble (FAULT_START from the panel).
// The settings address, port and uid are only kept; the PIN must be 1234.
package com.norteto.stubs.panel;

import com.google.common.collect.ImmutableList;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Input;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.api.Panel;
import com.norteto.cms.device.api.Partition;
import com.norteto.cms.device.spi.LiveEventsCookie;
import com.norteto.cms.device.spi.NotifierProvider;
import com.norteto.cms.device.spi.PanelProvider;
import com.norteto.cms.device.spi.SourceType;
import com.norteto.cms.device.spi.TroubleManagerCookie;
import com.norteto.cms.device.spi.TroubleManagerProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

public final class StandInPanel implements PanelProvider, TroubleManagerCookie, TroubleManagerProvider,
        LiveEventsCookie, NotifierProvider {

    static final String PIN = "1234";
    private static final Map<String, List<String>> ZONES = new LinkedHashMap<>();
    /** Modes A-D: the arming of partitions 1 and 2, and the label the panel gives the mode. */
    private static final Map<Character, Partition.Arming[]> MODES = new HashMap<>();
    private static final Map<Character, String> LABELS = Map.of(
            'A', "A: total", 'B', "B: night", 'C', "C: partition 1 only", 'D', "D: instant");

    static {
        ZONES.put("1", List.of("1", "2", "3"));
        ZONES.put("2", List.of("4", "5", "6"));
        MODES.put('A', new Partition.Arming[]{Partition.Arming.AWAY, Partition.Arming.AWAY});
        MODES.put('B', new Partition.Arming[]{Partition.Arming.STAY, Partition.Arming.STAY});
        MODES.put('C', new Partition.Arming[]{Partition.Arming.AWAY, Partition.Arming.DISARMED});
        MODES.put('D', new Partition.Arming[]{Partition.Arming.NODELAY, Partition.Arming.NODELAY});
    }

    private final Map<String, String> settings;
    private final ChangeSupport troubleChanges = new ChangeSupport(this);
    private final Map<String, Partition.Arming> partitions = new LinkedHashMap<>();
    private final Map<String, Input.Status> zones = new LinkedHashMap<>();
    private final List<String> troubles = new ArrayList<>();
    private PanelCallback callback;
    private NotifierCallback notifierCallback;
    /** The notifier callback while started, else null. */
    private NotifierCallback events;
    private Timer timer;
    private int tick;

    StandInPanel(Map<String, String> settings) {
        this.settings = new HashMap<>(settings);
        this.settings.put("type", StandInPanelPlugin.NAME);
        for (Map.Entry<String, List<String>> e : ZONES.entrySet()) {
            partitions.put(e.getKey(), Partition.Arming.DISARMED);
            for (String zone : e.getValue()) zones.put(zone, Input.Status.OK);
        }
        troubles.add("Battery low");
    }

    @Override
    public void initialize(PanelCallback callback) {
        this.callback = callback;
        callback.addContent(this);
    }

    @Override
    public Map<String, String> getSettings() {
        return new HashMap<>(settings);
    }

    @Override
    public String getDefaultName() {
        return "Stand-in panel";
    }

    @Override
    public synchronized Device.Status connect() {
        if (!PIN.equals(settings.get("pin"))) return Device.Status.UNAUTHORIZED;
        callback.setRemoteName("Stand-in panel " + settings.getOrDefault("uid", ""));
        callback.changePartitions(ZONES);
        for (String p : partitions.keySet()) callback.setPartitionRemoteName(p, "Partition " + p);
        for (String z : zones.keySet()) callback.setInputRemoteName(z, "Zone " + z);
        callback.changeOutputs(List.of("1", "2"));
        callback.setOutputRemoteName("1", "Siren");
        callback.setOutputRemoteName("2", "Relay");
        for (String o : List.of("1", "2")) {
            callback.setOutputEnabled(o, true);
            callback.setOutputType(o, Output.Type.BISTABLE);
        }
        for (Map.Entry<Character, String> l : LABELS.entrySet()) callback.setLabelArming(l.getKey(), l.getValue());
        report();
        if (timer == null) {
            timer = new Timer("stand-in panel", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, 4000, 4000);
        }
        return Device.Status.SUCCESS;
    }

    @Override
    public synchronized void disconnect() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public synchronized void arming(Panel.Arming arming) {
        if (arming == Panel.Arming.PARTIALLY_ARMED) return;
        for (String p : partitions.keySet()) {
            partitions.put(p, arming == Panel.Arming.GLOBALLY_ARMED ? Partition.Arming.AWAY : Partition.Arming.DISARMED);
        }
        report();
    }

    @Override
    public synchronized void partitionArming(String partitionId, Partition.Arming arming) {
        if (partitions.containsKey(partitionId)) partitions.put(partitionId, arming);
        report();
    }

    @Override
    public synchronized void bypassInput(String inputId, boolean bypass) {
        if (zones.containsKey(inputId)) zones.put(inputId, bypass ? Input.Status.BYPASSED : Input.Status.OK);
        report();
    }

    @Override
    public boolean checkArmingSupport(char mode) {
        return MODES.containsKey(mode);
    }

    @Override
    public synchronized void modalityArming(char mode) {
        Partition.Arming[] arming = MODES.get(mode);
        if (arming == null) return;
        partitions.put("1", arming[0]);
        partitions.put("2", arming[1]);
        report();
    }

    /** Every 4 s: a tripped zone goes back to OK; every third tick the next zone trips. */
    private synchronized void tick() {
        tick++;
        boolean tripped = false;
        for (Map.Entry<String, Input.Status> z : zones.entrySet()) {
            if (z.getValue() == Input.Status.ALARM) fire(z.getKey(), "ALARM_END");
            if (z.getValue() == Input.Status.ALARM || z.getValue() == Input.Status.ACTIVE) {
                z.setValue(Input.Status.OK);
                tripped = true;
            }
        }
        if (!tripped && tick % 3 == 0) {
            String zone = new ArrayList<>(zones.keySet()).get((tick / 3) % zones.size());
            if (zones.get(zone) == Input.Status.OK) zones.put(zone, armed(zone) ? Input.Status.ALARM : Input.Status.ACTIVE);
            if (zones.get(zone) == Input.Status.ALARM) fire(zone, "ALARM_START");
        }
        if (tick % 15 == 0 && !troubles.contains("Mains power failure")) {
            troubles.add("Mains power failure");
            if (events != null) events.fire(new Date(), "FAULT_START", Map.of("message", "Mains power failure"));
            troubleChanges.fireChange();
        }
        report();
    }

    private boolean armed(String zone) {
        for (Map.Entry<String, List<String>> e : ZONES.entrySet()) {
            if (e.getValue().contains(zone) && partitions.get(e.getKey()) != Partition.Arming.DISARMED) return true;
        }
        return false;
    }

    /** Tells the Panel the whole state; it fires only what changed. */
    private void report() {
        boolean alarm = false;
        for (Map.Entry<String, List<String>> e : ZONES.entrySet()) {
            Partition.Status status = Partition.Status.OK;
            for (String z : e.getValue()) {
                if (zones.get(z) == Input.Status.ALARM) status = Partition.Status.ALARM;
                else if (zones.get(z) == Input.Status.ACTIVE && status == Partition.Status.OK) status = Partition.Status.ACTIVE;
            }
            alarm |= status == Partition.Status.ALARM;
            callback.setPartitionArming(e.getKey(), partitions.get(e.getKey()));
            callback.setPartitionStatus(e.getKey(), status);
        }
        for (Map.Entry<String, Input.Status> z : zones.entrySet()) callback.setInputStatus(z.getKey(), z.getValue());
        boolean none = !partitions.containsValue(Partition.Arming.AWAY) && !partitions.containsValue(Partition.Arming.STAY)
                && !partitions.containsValue(Partition.Arming.NODELAY);
        callback.setArming(none ? Panel.Arming.GLOBALLY_DISARMED
                : partitions.containsValue(Partition.Arming.DISARMED) ? Panel.Arming.PARTIALLY_ARMED : Panel.Arming.GLOBALLY_ARMED);
        callback.setStatus(alarm ? Panel.Status.ALARM : troubles.isEmpty() ? Panel.Status.OK : Panel.Status.TROUBLE);
        callback.setOutputStatus("1", alarm ? Output.Status.CLOSED : Output.Status.OPEN);
        callback.setOutputStatus("2", none ? Output.Status.OPEN : Output.Status.CLOSED);
    }

    private void fire(String zone, String type) {
        if (events != null) events.fire(SourceType.INPUT, zone, new Date(), type, Map.of());
    }

    // live events

    @Override
    public NotifierProvider getNotifierProvider() {
        return this;
    }

    @Override
    public void initialize(NotifierCallback callback) {
        notifierCallback = callback;
    }

    @Override
    public synchronized void start() {
        events = notifierCallback;
    }

    @Override
    public synchronized void stop() {
        events = null;
    }

    // trouble list

    @Override
    public TroubleManagerProvider getTroubleManagerProvider() {
        return this;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        troubleChanges.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        troubleChanges.removeChangeListener(listener);
    }

    @Override
    public synchronized ImmutableList<String> getTroubles() {
        return ImmutableList.copyOf(troubles);
    }

    @Override
    public synchronized boolean isCleanAllowed() {
        return !troubles.isEmpty();
    }

    @Override
    public synchronized void clean() {
        troubles.clear();
        troubleChanges.fireChange();
        report();
    }
}
