/*
 * Maps event type strings to a display text and a colour for showing notifier events. Two instance
 * initializers fill the message and colour maps on each construction. Most texts come from the
 * package's resource bundle, and a few are given as literals. Lookups go through the event's type,
 * so getTypeDescription and getColor return null for a type absent from the matching map. The set
 * of types reported as handled comes from the message map alone.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.device.EventLook;
import com.norteto.cms.device.api.NotifierEvent;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Provides event description and corresponding color
 */
public class CommonEventLook implements EventLook {

    private static final String MOTION_START = "MOTION_START";
    private static final String VIDEOLOSS_START = "VIDEOLOSS_START";
    private static final String VIDEOLOSS_END = "VIDEOLOSS_END";
    private static final String TAMPER_START = "TAMPER_START";
    private static final String TAMPER_END = "TAMPER_END";
    private static final String FAULT_START = "FAULT_START";
    private static final String FAULT_END = "FAULT_END";
    private static final String ALARM_START = "ALARM_START";
    private static final String ALARM_END = "ALARM_END";
    private static final String BYPASSED_START = "BYPASSED_START";
    private static final String BYPASSED_END = "BYPASSED_END";
    private static final String INPUT_START = "INPUT_START";
    private static final String OUTPUT_START = "OUTPUT_START";
    private static final String H24 = "H24";
    private static final String PLATE_DETECTED = "PLATE_DETECTED";
    private static final String PATH_END = "PATH_END";
    private static final String PARTITION_ARM = "PARTITION_ARM";
    private static final String PARTITION_DISARM = "PARTITION_DISARM";
    private static final String CONNECTED = "CONNECTED";
    private static final String DISCONNECTED = "DISCONNECTED";
    
    private static final String LINE_DETECTION_START = "LINE_DETECTION_START";
    private static final String LINE_DETECTION_END = "LINE_DETECTION_END";
    private static final String INTRUSION_DETECTION_START = "INTRUSION_DETECTION_START";
    private static final String INTRUSION_DETECTION_END = "INTRUSION_DETECTION_END";
    private static final String ABANDONED_OBJECT_START = "ABANDONED_OBJECT_START";
    private static final String ABANDONED_OBJECT_END = "ABANDONED_OBJECT_END";
    private static final String MISSING_OBJECT_START = "MISSING_OBJECT_START";
    private static final String MISSING_OBJECT_END = "MISSING_OBJECT_END";

    /**
     * Maps a type to its display text; its key set is the set of types this look reports, so a
     * type is listed only if it has a message.
     */
    private final Map<String, String> messages = new HashMap<String, String>();
    /**
     * Maps a type to its colour. It holds PLATE_DETECTED, which has no message, so that type gets
     * a colour but is not in getEventTypes and gets no description.
     */
    private final Map<String, Color> colors = new HashMap<String, Color>();

    {
        // Motion and videoloss starts use fixed English text rather than bundle entries, so they
        // are not looked up per locale.
        messages.put(MOTION_START, "Motion");
        messages.put(VIDEOLOSS_START, "Videoloss");
        // NbBundle.getMessage reads the key from the Bundle properties of this class's package and
        // throws MissingResourceException if the key is absent, so a missing entry makes
        // construction fail.
        messages.put(VIDEOLOSS_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.VIDEOLOSS_END.msg"));
        messages.put(TAMPER_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.TAMPER_START.msg"));
        messages.put(TAMPER_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.TAMPER_END.msg"));

        messages.put(LINE_DETECTION_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.LINE_DETECTION_START.msg"));
        messages.put(LINE_DETECTION_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.LINE_DETECTION_END.msg"));
        messages.put(INTRUSION_DETECTION_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.INTRUSION_DETECTION_START.msg"));
        messages.put(INTRUSION_DETECTION_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.INTRUSION_DETECTION_END.msg"));
        messages.put(ABANDONED_OBJECT_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.ABANDONED_OBJECT_START.msg"));
        messages.put(ABANDONED_OBJECT_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.ABANDONED_OBJECT_END.msg"));
        messages.put(MISSING_OBJECT_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.MISSING_OBJECT_START.msg"));
        messages.put(MISSING_OBJECT_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.MISSING_OBJECT_END.msg"));

        messages.put(FAULT_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.FAULT_START.msg"));
        messages.put(FAULT_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.FAULT_END.msg"));
        messages.put(ALARM_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.ALARM_START.msg"));
        messages.put(ALARM_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.ALARM_END.msg"));
        messages.put(BYPASSED_START, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.BYPASSED_START.msg"));
        messages.put(BYPASSED_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.BYPASSED_END.msg"));

        // Input, output and H24 use literal labels; H24 shows its own key as its text.
        messages.put(INPUT_START, "Input");
        messages.put(OUTPUT_START, "Output");
        messages.put(H24, "H24");
        messages.put(PATH_END, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.PATH_END.msg"));
        messages.put(PARTITION_ARM, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.PARTITION_ARM.msg"));
        messages.put(PARTITION_DISARM, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.PARTITION_DISARM.msg"));
        messages.put(PARTITION_ARM, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.PARTITION_ARM.msg"));
        messages.put(CONNECTED, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.CONNECTED.msg"));
        messages.put(DISCONNECTED, NbBundle.getMessage(CommonEventLook.class, "CommonEventLook.DISCONNECTED.msg"));
    }

    {
        // Runs after the message initializer in source order, but the two maps do not depend on
        // each other.
        colors.put(MOTION_START, Color.RED);
        colors.put(VIDEOLOSS_START, Color.ORANGE);
        colors.put(VIDEOLOSS_END, Color.ORANGE);
        colors.put(TAMPER_START, Color.ORANGE);
        colors.put(TAMPER_END, Color.ORANGE);
        
        // Line crossing and intrusion are red for both start and end, like motion and alarm, while
        // the object, tamper and videoloss events use orange.
        colors.put(LINE_DETECTION_START, Color.RED);
        colors.put(LINE_DETECTION_END, Color.RED);
        colors.put(INTRUSION_DETECTION_START, Color.RED);
        colors.put(INTRUSION_DETECTION_END, Color.RED);
        colors.put(ABANDONED_OBJECT_START, Color.ORANGE);
        colors.put(ABANDONED_OBJECT_END, Color.ORANGE);
        colors.put(MISSING_OBJECT_START, Color.ORANGE);
        colors.put(MISSING_OBJECT_END, Color.ORANGE);

        colors.put(FAULT_START, Color.ORANGE);
        // RGB 255, 232, 150 is a pale yellow, lighter than the orange of FAULT_START, so an ended
        // fault looks different from an active one.
        colors.put(FAULT_END, new Color(255, 232, 150));
        colors.put(ALARM_START, Color.RED);
        colors.put(ALARM_END, Color.RED);
        // Bypassed start and end share grey, so colour alone does not tell them apart; the
        // description does.
        colors.put(BYPASSED_START, Color.GRAY);
        colors.put(BYPASSED_END, Color.GRAY);

        colors.put(INPUT_START, Color.YELLOW);
        colors.put(OUTPUT_START, Color.PINK);
        colors.put(H24, Color.BLUE);
        colors.put(PLATE_DETECTED, Color.YELLOW);
        colors.put(PATH_END, Color.GREEN);

        // Pale red for arming and pale green for disarming, each mirroring the other's channel
        // values.
        colors.put(PARTITION_ARM, new Color(255, 150, 150));
        colors.put(PARTITION_DISARM, new Color(150, 255, 150));
        colors.put(CONNECTED, Color.WHITE);
        // Mid grey 180, 180, 180 marks a lost connection, against white for a live one.
        colors.put(DISCONNECTED, new Color(180, 180, 180));
    }

    @Override
    public Set<String> getEventTypes() {
        // Returns the map's live key view, so PLATE_DETECTED, which has only a colour, is not
        // included.
        return messages.keySet();
    }

    @Override
    public Color getColor(NotifierEvent event) {
        // Plain map lookup on event.getType(): an unknown or null type gives null, and a null
        // event throws NullPointerException.
        return colors.get(event.getType());
    }

    @Override
    public String getTypeDescription(NotifierEvent event) {
        // Same lookup against the message map, so a type with a colour but no text, such as
        // PLATE_DETECTED, yields null here.
        return messages.get(event.getType());
    }
}
