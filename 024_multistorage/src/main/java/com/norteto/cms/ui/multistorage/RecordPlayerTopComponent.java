/*
 * Shows a playback toolbar and a scrolling timeline for the recorded channel currently selected in
 * the multipanel. The selection lookup is watched for StorageChannel instances. When exactly one
 * is present and it has a playback control, its device's storage is loaded into the timeline, and
 * a change listener on that control keeps the time label and timeline cursor in step with
 * playback. The toolbar buttons drive the same control: play, pause, slower, faster, and jumps to
 * a shifted date. With no selection or several, every child component is disabled and the listener
 * is detached.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.ui.multipanel.MultipanelTopComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class RecordPlayerTopComponent extends TopComponent implements LookupListener {

    private static final String ICON_PATH = "com/norteto/cms/ui/multistorage/icons/";
    private TimeLinePanel timelinePanel;
    /**
     * Static, so the last selected channel is shared by every instance of this window.
     */
    private static StorageChannel channelRecord = null;
    private static RecordPlayerTopComponent instance;
    private static final String PREFERRED_ID = "RecordPlayerTopComponent";
    /**
     * This component is registered as its listener in the constructor, and resultChanged reads it
     * again on each change.
     */
    private final Lookup.Result<StorageChannel> result;
    /**
     * Playback control of the device being shown. It is null whenever no single channel is
     * selected, which is the guard each button listener checks.
     */
    private PlaybackControl controllerPlayer;
    /**
     * Shared default-locale date and time format used for the time label.
     */
    private final static DateFormat sdf = DateFormat.getDateTimeInstance();
    private JLabel lblTime;
    private JLabel lblDeviceName;
    private JLabel lblSpeed;
    /**
     * Kept so it can be removed from controllerPlayer before a new control is attached or the
     * selection is cleared.
     */
    private ChangeListenerPlaybackControl listenerPlaybackControl;

    public RecordPlayerTopComponent() {
        // Uses the multipanel's selection lookup, so this window follows whatever is selected
        // there.
        this(MultipanelTopComponent.getSelectionLookup());
    }

    public RecordPlayerTopComponent(Lookup lookup) {
        setName(NbBundle.getMessage(RecordPlayerTopComponent.class, "LBL_RECORDPLAYERTOPCOMPONENT"));
        result = lookup.lookupResult(StorageChannel.class);
        // The listener is attached before initComponents, and resultChanged(null) is then called
        // directly so a channel already selected at construction is shown. That call must come
        // after initComponents because buildStorage writes to the labels and timelinePanel.
        result.addLookupListener(this);

        initComponents();
        resultChanged(null);
    }

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized RecordPlayerTopComponent getDefault() {
        if (instance == null) {
            instance = new RecordPlayerTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the RecordPlayerTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized RecordPlayerTopComponent findInstance() {
        // The window system looks the component up by PREFERRED_ID. If it is missing, or a
        // component of another type holds that ID, a warning is logged and the lazily created
        // singleton from getDefault is returned.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(RecordPlayerTopComponent.class.getName()).warning(
                    "Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof RecordPlayerTopComponent) {
            return (RecordPlayerTopComponent) win;
        }
        Logger.getLogger(RecordPlayerTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    private void initComponents() {

        ActionListener playAction;
        ActionListener pauseAction;
        ActionListener backAction;
        ActionListener forwardAction;
        ActionListener backActionDate;
        ActionListener forwardActionDate;

        ImageIcon icoPause;
        ImageIcon icoPlay;
        ImageIcon icoBack;
        ImageIcon icoForward;

        JToolBar tool = new JToolBar();

        // Shows the current time until the playback control reports a date.
        lblTime = new JLabel(sdf.format(new Date()));
        lblDeviceName = new JLabel();
        lblSpeed = new JLabel("1.0x");

        //dichiaro i bottoni
        JButton btnPlay;
        JButton btnPause;
        JButton btnBack;
        JButton btnForward;
        JButton btnBackDate;
        JButton btnForwardDate;

        //carico le icone
        icoPlay = new ImageIcon(ImageUtilities.loadImage(ICON_PATH + "play.png", true));
        icoPause = new ImageIcon(ImageUtilities.loadImage(ICON_PATH + "pause.png", true));
        icoBack = new ImageIcon(ImageUtilities.loadImage(ICON_PATH + "bkw.png", true));
        icoForward = new ImageIcon(ImageUtilities.loadImage(ICON_PATH + "frw.png", true));

        //creo i bottoni
        btnPlay = new javax.swing.JButton(icoPlay);
        btnPause = new javax.swing.JButton(icoPause);
        btnBack = new javax.swing.JButton(icoBack);
        btnForward = new javax.swing.JButton(icoForward);
        // Text buttons whose listeners shift the play date through UtilitiesStorage and jump
        // there.
        btnBackDate = new javax.swing.JButton("Date-1");
        btnForwardDate = new javax.swing.JButton("Date+1");

        timelinePanel = new TimeLinePanel();

        //instanzio action
        playAction = new ActionListenerbtnPlay();
        pauseAction = new ActionListenerbtnPause();
        backAction = new ActionListenerbtnBack();
        forwardAction = new ActionListenerbtnForward();
        backActionDate = new ActionListenerbtnBackDate();
        forwardActionDate = new ActionListenerbtnForwardDate();

        //aggiungo action ai bottoni
        btnPlay.addActionListener(playAction);
        btnPause.addActionListener(pauseAction);
        btnBack.addActionListener(backAction);
        btnForward.addActionListener(forwardAction);
        btnBackDate.addActionListener(backActionDate);
        btnForwardDate.addActionListener(forwardActionDate);

        //setto il layout predefinito
        setLayout(new BorderLayout());

        //aggiungo i bottoni a toolbar
        tool.add(lblTime);
        tool.addSeparator();
        tool.add(lblDeviceName);
        tool.addSeparator();
        tool.add(btnBack);
        tool.add(btnPause);
        tool.add(btnPlay);
        tool.add(btnForward);
        tool.addSeparator();
        tool.add(lblSpeed);
        tool.addSeparator();
        tool.add(btnBackDate);
        tool.add(btnForwardDate);

        // Toolbar on top, with the timeline scrolling in the centre. All of it starts disabled
        // until a channel with a playback control is selected.
        add(tool, BorderLayout.NORTH);

        JScrollPane js = new JScrollPane(timelinePanel);
        add(js, BorderLayout.CENTER);
        setEnabledAllComponent(this, false);
    }

    //metodo che setta l'abilitazione di tutti i compomenti del topcomponent
    static void setEnabledAllComponent(Container container, boolean b) {
        // Walks the whole tree depth first, setting each child and then its own children; the
        // container passed in is itself left unchanged. Each child is cast to Container, which
        // Swing components satisfy because JComponent extends Container.
        Component[] components = container.getComponents();
        for (Component component : components) {
            component.setEnabled(b);
            setEnabledAllComponent((Container) component, b);//ricorsivamente
        }
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    @Override
    public int getPersistenceType() {
        // Tells the NetBeans window system to persist this window whether it is open or closed.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    private void buildStorage(DeviceStorage dspStorage) {
        // Serve per rimuovere i listiner dal controller precedente
        if (listenerPlaybackControl != null && controllerPlayer != null) {
            controllerPlayer.removeChangeListener(listenerPlaybackControl);
        }

        // Mi sottoscrivo sul nuovo controller
        controllerPlayer = dspStorage.getDevice().getPlaybackControl();
        listenerPlaybackControl = new ChangeListenerPlaybackControl();
        controllerPlayer.addChangeListener(listenerPlaybackControl);
        setEnabledAllComponent(this, true);
        timelinePanel.buildTimeline(dspStorage);
        lblDeviceName.setText(dspStorage.getDevice().getName());
        // The label is re-read from the new control and shown with an x suffix, matching the
        // initial 1.0x.
        lblSpeed.setText(String.valueOf(controllerPlayer.getPlaySpeed()) + "x");
    }

    @Override
    public void resultChanged(LookupEvent le) {
        // Acts only on exactly one StorageChannel. Zero or several selected channels fall to the
        // else branch and disable the view.
        if (result.allInstances().size() == 1) {
            channelRecord = result.allInstances().iterator().next();

            PlaybackControl controller = channelRecord.getPlaybackControl();

            // A single channel without a playback control changes nothing, so the view keeps its
            // previous state.
            if (controller != null) {
                setEnabledAllComponent(this, true);
                // Storage is built for the channel's parent device, starting at the control's
                // current play date.
                DeviceStorage dspStorage = new DeviceStorage(channelRecord.getChannel().getParent(), controller.getPlayDate());
                buildStorage(dspStorage);
            }

        } else {
            // Serve per rimuovere i listiner dal controller precedente
            if (controllerPlayer != null && listenerPlaybackControl != null) {
                controllerPlayer.removeChangeListener(listenerPlaybackControl);
                // Nulling both makes the button listeners ignore clicks and makes buildStorage
                // skip the removal step next time.
                controllerPlayer = null;
                listenerPlaybackControl = null;
            }
            setEnabledAllComponent(this, false);
        }
    }

    /**
     * Each button listener acts only while controllerPlayer is set and does nothing otherwise.
     */
    private class ActionListenerbtnPlay implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (controllerPlayer != null) {
                controllerPlayer.play();
            }
        }
    }

    private class ActionListenerbtnPause implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {

            if (controllerPlayer != null) {
                controllerPlayer.pause();
            }
        }
    }

    private class ActionListenerbtnBack implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // slower and faster change the control's speed, so the label is re-read from the
            // control afterwards rather than computed here.
            if (controllerPlayer != null) {
                controllerPlayer.slower();
                lblSpeed.setText(String.valueOf(controllerPlayer.getPlaySpeed()) + "x");
            }
        }
    }

    private class ActionListenerbtnForward implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (controllerPlayer != null) {
                controllerPlayer.faster();
                lblSpeed.setText(String.valueOf(controllerPlayer.getPlaySpeed()) + "x");
            }
        }
    }

    private class ActionListenerbtnBackDate implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Reads the current play date and shifts it with UtilitiesStorage.getDateDec. It then
            // updates the label, makes the control jump, and moves the timeline to that date, in
            // that order.
            if (controllerPlayer != null) {
                Date d = controllerPlayer.getPlayDate();
                d = UtilitiesStorage.getDateDec(d, true);
                lblTime.setText(sdf.format(d));
                controllerPlayer.jump(d);
                timelinePanel.updateDateTimeline(d);
            }

        }
    }

    private class ActionListenerbtnForwardDate implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Same steps as the Date-1 button, using getDateInc for the shift.
            if (controllerPlayer != null) {
                Date d = controllerPlayer.getPlayDate();
                d = UtilitiesStorage.getDateInc(d, true);
                lblTime.setText(sdf.format(d));
                controllerPlayer.jump(d);
                timelinePanel.updateDateTimeline(d);
            }

        }
    }

    /**
     * Runs on every state change of the attached control, refreshing the time label and moving the
     * timeline cursor to the control's current play date.
     */
    private class ChangeListenerPlaybackControl implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent ce) {
            lblTime.setText(sdf.format(controllerPlayer.getPlayDate()));
            timelinePanel.updateCursorTLFromDate(controllerPlayer.getPlayDate());

        }
    }
}
