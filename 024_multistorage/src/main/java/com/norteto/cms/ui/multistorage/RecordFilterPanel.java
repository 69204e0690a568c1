/*
 * Provides a Swing panel that follows the channel, device and folder selection of a NetBeans
 * Lookup and lets the user play back, step through or download recordings for that selection from
 * a chosen date. Selection changes arrive through resultChanged, which stores either a single
 * channel or a single device and enables controls according to device capabilities and user
 * privileges. The Look, Stop and jump buttons drive playback on the event dispatch thread, with a
 * one-shot Timer grouping quick jump clicks into a single restart. Download runs a SearchWorker
 * that backs up each channel in turn to a chosen folder and reports progress on the shared
 * progress bar.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.acl.api.UserUtils;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DeviceFolder;
import com.norteto.cms.device.api.PlaybackControl;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.cms.device.recorder.BackupRecorder;
import com.norteto.cms.device.util.WorldUtils;
import com.norteto.ui.multipanel.MultipanelTopComponent;
import com.norteto.util.swing.datepicker.ExDatePicker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordFilterPanel extends javax.swing.JPanel implements LookupListener {

    private static final Logger log = LoggerFactory.getLogger(RecordFilterPanel.class);

    /**
     * Delay in milliseconds, as Swing Timer expects, between the last jump click and the automatic
     * restart of playback.
     */
    private static final int START_DELAY_AFTER_JUMP = 500;
    /**
     * Flavor under which a single StorageChannel is handed to the multipanel in doStart.
     */
    private static final DataFlavor STORAGE_FLAVOR = new DataFlavor(StorageChannel.class, null);
    /**
     * Short date with medium time; used both to write the date fields and to parse them back, so
     * the text set by setDate always parses in getPlaybackDate and SearchWorker.
     */
    private static final DateFormat SDF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * Live lookup results; their sizes decide in resultChanged which kind of selection is shown.
     */
    private final Lookup.Result<Channel> resultChannel;
    private final Lookup.Result<Device> resultDevice;
    private final Lookup.Result<DeviceFolder> resultFolder;

    /**
     * Each panel instance keeps its own selection. After a single-channel selection
     * only channel is set; after a single-device selection only device is set. Both stay null
     * until the first such selection.
     */
    private Channel channel = null;
    private Device device = null;
    /**
     * Last values passed to the fields below after privilege checks, kept so setBusy can recompute
     * the component states without the original inputs.
     */
    private boolean enabled = false;
    private boolean playbackEnabled = false;
    private boolean backupEnabled = false;
    /**
     * True while a download worker runs; disables playback controls and the download button and
     * enables Interrupt.
     */
    private boolean busy = false;
    /**
     * Most recently started download worker, kept so the Interrupt button can cancel it.
     */
    private SearchWorker searchWorker = null;
    /**
     * Non-null only while a restart after a jump is pending; doJump uses this to tell a first jump
     * from a follow-up click.
     */
    private Timer delayedStartTimer = null;

    public RecordFilterPanel() {
        // Defaults to the global selection context, so the panel follows whatever node selection
        // is active in the application.
        this(Utilities.actionsGlobalContext());
    }

    public RecordFilterPanel(Lookup lkp) {
        initComponents();
        // Boolean.parseBoolean is true only for the text "true" in any case, so any other bundle
        // value, including a missing entry, hides the end date, progress bar and download and
        // interrupt buttons.
        if (!Boolean.parseBoolean(NbBundle.getMessage(RecordFilterPanel.class, "enableDownloadUI"))) {
            lblDateTo.setVisible(false);
            dateFieldTo.setVisible(false);
            progressBar.setVisible(false);
            buttonInterrupt.setVisible(false);
            buttonDownload.setVisible(false);
            buttonSeparator1.setVisible(false);
        }

        //init the components disabled
        setEnabledComponent(false, false, false);

        // track the channel, device and folder selection of the given lookup
        resultChannel = lkp.lookupResult(Channel.class);
        resultDevice = lkp.lookupResult(Device.class);
        resultFolder = lkp.lookupResult(DeviceFolder.class);

        //notify resultChanged on selection change
        resultChannel.addLookupListener(this);
        resultDevice.addLookupListener(this);
        resultFolder.addLookupListener(this);

        // Called once with no event so the panel reflects whatever is already selected before any
        // change is fired.
        resultChanged(null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fileChooser = new JFileChooser();
        lblDevice = new JLabel();
        lblChannel = new JLabel();
        lblDate = new JLabel();
        lblDateTo = new JLabel();
        txtDevice = new JLabel();
        txtChannel = new JLabel();
        dateField = new ExDatePicker();
        dateFieldTo = new ExDatePicker();
        resumePlayback = new JCheckBox();
        progressBar = new JProgressBar();
        buttons1 = new JPanel();
        buttonDownload = new JButton();
        buttonInterrupt = new JButton();
        buttonSeparator1 = new JSeparator();
        buttonLook = new JButton();
        buttonStop = new JButton();
        buttons2 = new JPanel();
        buttonMinus5 = new JButton();
        buttonMinus1 = new JButton();
        buttonSeparator2 = new JSeparator();
        buttonPlus1 = new JButton();
        buttonPlus5 = new JButton();

        fileChooser.setDialogTitle(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.fileChooser.dialogTitle")); // NOI18N
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        lblDevice.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.lblDevice.text")); // NOI18N

        lblChannel.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.lblChannel.text")); // NOI18N

        lblDate.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.lblDate.text")); // NOI18N

        lblDateTo.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.lblDateTo.text")); // NOI18N

        txtDevice.setFont(txtDevice.getFont().deriveFont(txtDevice.getFont().getStyle() | Font.BOLD));

        txtChannel.setFont(txtChannel.getFont().deriveFont(txtChannel.getFont().getStyle() | Font.BOLD));

        dateField.setToolTipText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.dateField.toolTipText")); // NOI18N
        // Both date pickers start at the current time; setDate later overwrites their editor text
        // with SDF-formatted values.
        dateField.setDate(new Date());
        dateField.setFormats(new DateFormat[] {SDF});

        dateFieldTo.setDate(new Date());
        dateFieldTo.setFormats(new DateFormat[]{SDF});

        // Resume is on by default, so Stop copies the device's current play position into the date
        // field.
        resumePlayback.setSelected(true);
        resumePlayback.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.resumePlayback.text")); // NOI18N

        buttonDownload.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonDownload.text")); // NOI18N
        buttonDownload.setPreferredSize(new Dimension(100, 25));
        buttonDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonDownloadActionPerformed(evt);
            }
        });
        buttons1.add(buttonDownload);

        buttonInterrupt.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonInterrupt.text")); // NOI18N
        buttonInterrupt.setPreferredSize(new Dimension(100, 25));
        buttonInterrupt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonInterruptActionPerformed(evt);
            }
        });
        buttons1.add(buttonInterrupt);

        buttons1.add(buttonSeparator1);

        buttonLook.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonLook.text")); // NOI18N
        buttonLook.setToolTipText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonLook.toolTipText")); // NOI18N
        buttonLook.setPreferredSize(new Dimension(60, 25));
        buttonLook.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonLookActionPerformed(evt);
            }
        });
        buttons1.add(buttonLook);

        buttonStop.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonStop.text")); // NOI18N
        buttonStop.setToolTipText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonStop.toolTipText")); // NOI18N
        buttonStop.setPreferredSize(new Dimension(60, 25));
        buttonStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonStopActionPerformed(evt);
            }
        });
        buttons1.add(buttonStop);

        buttonMinus5.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonMinus5.text")); // NOI18N
        buttonMinus5.setPreferredSize(new java.awt.Dimension(50, 25));
        buttonMinus5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonMinus5ActionPerformed(evt);
            }
        });
        buttons2.add(buttonMinus5);

        buttonMinus1.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonMinus1.text")); // NOI18N
        buttonMinus1.setPreferredSize(new java.awt.Dimension(50, 25));
        buttonMinus1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonMinus1ActionPerformed(evt);
            }
        });
        buttons2.add(buttonMinus1);

        buttons2.add(buttonSeparator2);

        buttonPlus1.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonPlus1.text")); // NOI18N
        buttonPlus1.setPreferredSize(new java.awt.Dimension(50, 25));
        buttonPlus1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonPlus1ActionPerformed(evt);
            }
        });
        buttons2.add(buttonPlus1);

        buttonPlus5.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel.buttonPlus5.text")); // NOI18N
        buttonPlus5.setPreferredSize(new java.awt.Dimension(50, 25));
        buttonPlus5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonPlus5ActionPerformed(evt);
            }
        });
        buttons2.add(buttonPlus5);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(progressBar, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(buttons1, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(lblDevice)
                            .addComponent(lblChannel)
                            .addComponent(lblDate)
                            .addComponent(lblDateTo))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(resumePlayback)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(txtChannel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(dateField, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                            .addComponent(dateFieldTo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txtDevice, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(buttons2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Gives the device, channel and date labels equal width so their value columns line up.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {lblChannel, lblDate, lblDevice});

        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(lblDevice, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txtDevice, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(lblChannel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txtChannel, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblDate)
                    .addComponent(dateField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblDateTo)
                    .addComponent(dateFieldTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(resumePlayback)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(buttons1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(buttons2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonDownloadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonDownloadActionPerformed
        // The worker starts only when a directory is approved; cancelling the dialog leaves the
        // panel unchanged.
        if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            setBusy(true);

            searchWorker = new SearchWorker();
            searchWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // SwingWorker fires "progress" events on the event dispatch thread; the first
                    // one switches the bar from the indeterminate state set by setBusy to a
                    // determinate value.
                    if ("progress".equals(evt.getPropertyName())) {
                        progressBar.setIndeterminate(false);
                        progressBar.setValue((Integer) evt.getNewValue());
                    }
                }
            });
            searchWorker.execute();

            // Logs the device when a whole device is selected, otherwise the single channel.
            ActivityLoggers.getDefaultGuiLogger().logActivity(
                    "multistorage.download",
                    device != null ? device : channel, null);
        }

    }//GEN-LAST:event_buttonDownloadActionPerformed

    private void buttonInterruptActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonInterruptActionPerformed
        if (searchWorker != null) {
            // cancel(true) interrupts the worker thread; SwingWorker still calls done afterwards,
            // which clears the busy state.
            searchWorker.cancel(true);
        }
    }//GEN-LAST:event_buttonInterruptActionPerformed

    private void buttonStopActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonStopActionPerformed
        // Stop passes the checkbox state, so the date is refreshed from the player only when
        // resume is selected.
        doStop(resumePlayback.isSelected());
    }//GEN-LAST:event_buttonStopActionPerformed

    private void buttonLookActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonLookActionPerformed
        doStart();
    }//GEN-LAST:event_buttonLookActionPerformed

    private void buttonMinus5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonMinus5ActionPerformed
        doJump(Duration.ofMinutes(-5));
    }//GEN-LAST:event_buttonMinus5ActionPerformed

    private void buttonMinus1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonMinus1ActionPerformed
        doJump(Duration.ofMinutes(-1));
    }//GEN-LAST:event_buttonMinus1ActionPerformed

    private void buttonPlus1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonPlus1ActionPerformed
        doJump(Duration.ofMinutes(1));
    }//GEN-LAST:event_buttonPlus1ActionPerformed

    private void buttonPlus5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonPlus5ActionPerformed
        doJump(Duration.ofMinutes(5));
    }//GEN-LAST:event_buttonPlus5ActionPerformed

    /**
     * Stops every channel of the current selection and, when resume is requested, copies the play
     * date of the first channel that was really stopped into the date fields.
     */
    private void doStop(boolean resume) {
        assert SwingUtilities.isEventDispatchThread();
        // A pending jump restart is dropped first so the timer cannot start playback again right
        // after this stop.
        cancelDelayedStart();
        log.debug("stop playback");
        boolean dateSet = false;
        for (Channel cl : getChannels()) {
            boolean stopped = StorageViewProvider.stopChannel(cl);

            // dateSet keeps the first stopped channel's date; later channels are still stopped but
            // do not overwrite the field.
            if (resume && stopped && !dateSet) {
                PlaybackControl control = cl.getParent().getPlaybackControl();
                if (control != null) {
                    setDate(control.getPlayDate());
                    dateSet = true;
                }
            }
        }
    }

    /**
     * Stops and forgets any pending restart; calling it with nothing pending does nothing.
     */
    private void cancelDelayedStart() {
        assert SwingUtilities.isEventDispatchThread();
        if (delayedStartTimer != null) {
            delayedStartTimer.stop();
            delayedStartTimer = null;
            log.debug("delayed start canceled");
        }
    }

    /**
     * Moves the playback date by the offset and schedules a restart, so several quick clicks add
     * up and start playback once.
     */
    private void doJump(Duration offset) {
        assert SwingUtilities.isEventDispatchThread();
        log.debug("playback jump of {}", offset);

        // At first playback jump, stop current playback.
        // Otherwise only cancel delayed start.
        if (delayedStartTimer == null) {
            // Stopping with resume first writes the current play position into the date field, so
            // the offset is applied to where playback actually was; for example play date
            // 10:00:00, then +1 and +1 within half a second give 10:01:00, then 10:02:00, and
            // playback starts once from 10:02:00.
            doStop(true);
        } else {
            cancelDelayedStart();
        }

        // If nothing was stopped, the offset applies to whatever date the field already shows.
        Date currentDate = getPlaybackDate();

        if (currentDate == null) {
            log.warn("unexpected null or invalid playback date");
            return;
        }

        // The date field is updated immediately, so the user sees the target time before playback
        // restarts.
        setDate(Date.from(currentDate.toInstant().plus(offset)));

        //(re)start timer
        delayedStartTimer = new Timer(START_DELAY_AFTER_JUMP, jumpEvent -> {
            // at the end of timer, start playback
            delayedStartTimer = null;
            // Clearing the field before doStart marks the next jump as a first jump again, so it
            // will stop the running playback.
            doStart();
        });
        delayedStartTimer.setRepeats(false);
        delayedStartTimer.start();
    }

    /**
     * Combines capability flags with user privileges; for example a device with playback and
     * backup but a user holding only playback.search yields enabled true, playback true and backup
     * false.
     */
    private void setEnabledComponent(boolean enabled, boolean playbackEnabled, boolean backupEnabled) {
        setEnabledAndPermittedComponent(
                enabled && (canDo("playback.search") || canDo("playback.download")),
                playbackEnabled && canDo("playback.search"),
                backupEnabled && canDo("playback.download"));
    }

    private boolean canDo(String... privs) {
        return UserUtils.hasUserPrivileges(privs);
    }

    /**
     * Stores the already permitted flags and derives each control's state from them plus the busy
     * flag.
     */
    private void setEnabledAndPermittedComponent(boolean enabled, boolean playbackEnabled, boolean backupEnabled) {
        this.enabled = enabled;
        this.playbackEnabled = playbackEnabled;
        this.backupEnabled = backupEnabled;

        txtDevice.setEnabled(enabled && (playbackEnabled || backupEnabled));
        txtChannel.setEnabled(enabled && (playbackEnabled || backupEnabled));
        dateField.setEnabled(enabled && (playbackEnabled || backupEnabled));
        // The end date matters only for download, so it follows the backup flag alone.
        dateFieldTo.setEnabled(enabled && backupEnabled);
        buttonDownload.setEnabled(enabled && backupEnabled && !busy);
        // Interrupt is usable only while a download runs, regardless of the playback or backup
        // flags.
        buttonInterrupt.setEnabled(enabled && busy);

        Arrays.asList(
                resumePlayback, buttonLook, buttonStop,
                buttonMinus5, buttonMinus1, buttonPlus1, buttonPlus5)
                .forEach(button -> button.setEnabled(enabled && playbackEnabled && !busy));
    }

    /**
     * Re-runs the privilege checks with the stored flags; since they were already permitted, the
     * result stays the same apart from the busy-dependent buttons.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
        progressBar.setIndeterminate(busy);
        setEnabledComponent(enabled, playbackEnabled, backupEnabled);
    }

    void updateToday() {
        dateField.updateToday();
        dateFieldTo.updateToday();
    }

    /**
     * Writes the same formatted date into both fields, so the download range starts and ends at
     * this moment until the user edits the end date.
     */
    void setDate(Date date) {
        dateField.getEditor().setText(SDF.format(date));
        dateFieldTo.getEditor().setText(SDF.format(date));
        log.debug("playback date set to {}", date);
    }

    boolean isResumePlayback() {
        return resumePlayback.isSelected();
    }

    void setResumePlayback(boolean value) {
        resumePlayback.setSelected(value);
    }

    @Override
    public void resultChanged(LookupEvent ev) {
        // Only the counts are compared first; the instances are read again inside the matching
        // branch.
        int selectedChannels = resultChannel.allInstances().size();
        int selectedDevices = resultDevice.allInstances().size();
        int selectedFolders = resultFolder.allInstances().size();

        // Exactly one channel and nothing else selects single-channel mode; playback is always
        // offered there, while overall enabling needs a connected storage with timeline and
        // playback video on the channel's device.
        if (selectedFolders == 0 && selectedDevices == 0 && selectedChannels == 1) {
            device = null;
            channel = resultChannel.allInstances().iterator().next();
            txtDevice.setText(channel.getParent().getName());
            txtChannel.setText(channel.getName());
            setEnabledComponent(
                    channel.getParent().isStorageConnected() && channel.getParent().hasTimeline() && channel.getParent().hasPlaybackVideo(),
                    true,
                    channel.getParent().hasBackupVideo());
        } else if (selectedFolders == 0 && selectedDevices == 1 && selectedChannels <= 1) {
            device = resultDevice.allInstances().iterator().next();
            channel = null;
            txtDevice.setText(device.getName());
            txtChannel.setText(NbBundle.getMessage(RecordFilterPanel.class, "RecordFilterPanel_allChannels"));
            // Device mode is turned off whenever FORCE_SINGLE_CHANNEL is set, and multi-channel
            // playback video is needed for the playback buttons.
            setEnabledComponent(
                    device.isStorageConnected() && !RecordFilterTopComponent.FORCE_SINGLE_CHANNEL && device.hasTimeline() && device.hasPlaybackVideo(),
                    device.hasMultiChannelPlaybackVideo(),
                    device.hasBackupVideo());
        } else if (!(selectedFolders == 0 && selectedDevices == 0 && selectedChannels == 0)) {
            //more than one device selected
            //more than one channel selected
            //or single device or channel and one or more folders
            txtDevice.setText("");
            txtChannel.setText("");
            setEnabledComponent(false, false, false);
        }

        // The bar is reset only when idle, so a selection change during a download does not hide
        // its progress.
        if (!busy) {
            progressBar.setValue(0);
        }
    }

    /**
     * Returns null when the picker reports its edit as invalid or the text cannot be parsed with
     * SDF; callers treat null as "do nothing".
     */
    private Date getPlaybackDate() {
        if (dateField.isEditValid()) {
            try {
                return SDF.parse(dateField.getEditor().getText());
            } catch (ParseException ex) {
                // unexpected
                log.info("error parsing playback date", ex);
            }
        }
        return null;
    }

    /**
     * Starts playback of the current selection from the date in the field, cancelling any pending
     * jump restart first.
     */
    private void doStart() {
        assert SwingUtilities.isEventDispatchThread();
        cancelDelayedStart();
        Date playbackDate = getPlaybackDate();
        // An invalid date leaves the panel and player untouched.
        if (playbackDate == null) {

            // unexpected error, abort
        } else {
            log.debug("start playback from {}", playbackDate);
            // jump to the playback date and play on a background thread
            jumpLater(device == null ? channel.getParent() : device, playbackDate);

            // show tab
            MultipanelTopComponent.getDefault().requestActive();

            // Invoked with a null event, as the action is triggered directly and not by a UI
            // event.
            new RecordPlayerAction().actionPerformed(null);

            // force single channel playback
            if (RecordFilterTopComponent.FORCE_SINGLE_CHANNEL) {
                // Clearing the multipanel first leaves only the newly imported content on screen.
                MultipanelTopComponent.getDefault().clear();
            }

            // set content -- actual start
            if (device == null) {
                // Single-channel mode imports just that channel's storage view; device mode
                // imports a DeviceStorage built with the start date.
                StorageChannel sc = channel.getStorageChannel();
                MultipanelTopComponent.getDefault().importContent(STORAGE_FLAVOR, sc);
            } else {
                DeviceStorage ds = new DeviceStorage(device, playbackDate);
                MultipanelTopComponent.getDefault().importContent(DeviceStorage.FLAVOR, ds);
            }
        }
    }

    /**
     * Each call starts a new plain thread, so the event dispatch thread is not held up by the
     * device call.
     */
    private static void jumpLater(final Device device, final Date date) {
        // jump and play outside the event dispatch thread
        Thread jumpThread = new Thread() {
            @Override
            public void run() {
                jumpNow(device, date);
            }
        };
        jumpThread.start();
    }

    /**
     * Jump must come before play so playback resumes from the requested date and not the previous
     * position.
     */
    private static void jumpNow(Device device, Date date) {
        final PlaybackControl playbackControl = device.getPlaybackControl();
        playbackControl.jump(date);
        playbackControl.play();
    }

    /**
     * Device mode returns a new copy of the device's channels from the UI world; otherwise a
     * one-element list of the selected channel.
     */
    private List<Channel> getChannels() {
        return (device != null)
                ? new ArrayList<>(WorldUtils.getModelsFromUIWorld(device, Channel.class))
                : Collections.singletonList(channel);
    }

    /**
     * Runs the backup of every selected channel into the chosen folder, one after another, mapping
     * each channel to an equal slice of the 0 to 100 progress range.
     */
    private class SearchWorker extends SwingWorker {

        @Override
        protected Object doInBackground() throws InterruptedException {
            try {

                // The directory approved in the save dialog of buttonDownloadActionPerformed.
                File dir = fileChooser.getSelectedFile();

                // Both ends are parsed from the editor text; a parse failure prints the stack
                // trace and ends the worker without backing up anything.
                Date from = SDF.parse(dateField.getEditor().getText());
                Date to = SDF.parse(dateFieldTo.getEditor().getText());

                List<Channel> channels = getChannels();
                // Each channel gets an equal share; with four channels step is 25, and an empty
                // list skips the loop and reports 100 directly.
                float step = 100.0F / channels.size();
                for (Channel cl : channels) {
                    BackupRecorder recorder = new BackupRecorder(cl, dir, from, to);
                    final int index = channels.indexOf(cl);
                    recorder.setListener(new BackupRecorder.Listener() {
                        @Override
                        public void progress(float progress) {
                            // A recorder progress of 0.5 on the third of four channels gives (2 +
                            // 0.5) * 25 = 62.5, shown as 63.
                            updateProgress((index + progress) * step);
                        }
                    });
                    recorder.doBackup();
                    // After doBackup returns, the bar moves to the end of this channel's slice
                    // even if the listener did not report completion.
                    updateProgress((index + 1) * step);
                }
                // 100 is reported only here, after every channel finished, because updateProgress
                // never goes above 99.
                setProgress(100);

            } catch (ParseException pe) {
                Exceptions.printStackTrace(pe);
            }
            return null;
        }

        /**
         * Rounds half up and clamps to 1..99, so the bar shows movement as soon as reporting
         * starts but reaches 100 only after the whole run.
         */
        private void updateProgress(float progress) {
            int rounded = (int)(progress + 0.5);
            int bounded = rounded < 1 ? 1 : rounded;
            setProgress(bounded > 99 ? 99 : bounded);
        }

        @Override
        protected void done() {
            // SwingWorker calls this on the event dispatch thread after normal end, failure or
            // cancellation, so the busy state and button states are always restored.
            setBusy(false);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonDownload;
    private JButton buttonInterrupt;
    private JButton buttonLook;
    private JButton buttonMinus1;
    private JButton buttonMinus5;
    private JButton buttonPlus1;
    private JButton buttonPlus5;
    private JSeparator buttonSeparator1;
    private JSeparator buttonSeparator2;
    private JButton buttonStop;
    private JPanel buttons1;
    private JPanel buttons2;
    private ExDatePicker dateField;
    private ExDatePicker dateFieldTo;
    /**
     * Its selected directory is read by the SearchWorker, so it must keep the last approved choice
     * while a download runs.
     */
    private JFileChooser fileChooser;
    private JLabel lblChannel;
    private JLabel lblDate;
    private JLabel lblDateTo;
    private JLabel lblDevice;
    private JProgressBar progressBar;
    private JCheckBox resumePlayback;
    private JLabel txtChannel;
    private JLabel txtDevice;
    // End of variables declaration//GEN-END:variables

}
