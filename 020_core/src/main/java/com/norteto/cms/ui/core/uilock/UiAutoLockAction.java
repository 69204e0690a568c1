/*
 * Keeps a single lock action that blocks the UI behind a modal password dialog. startAutoLock
 * listens for key and mouse events across the AWT toolkit and restarts a one-shot Swing timer on
 * each one. When the timer fires it calls actionPerformed, which stops the timer and repeats the
 * dialog until the logged-in user's password is entered, then rearms the timer if auto-lock is
 * still on. The locked flag stops input and repeated triggers from restarting the timer or
 * reopening the dialog while it is shown.
 */
package com.norteto.cms.ui.core.uilock;

import com.norteto.acl.api.User;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Timer;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

/**
 * Locks the user interface behind a password dialog that only the logged-in user's password
 * closes: on demand, and after autoLockMinutes (Bundle; 0 = never) without keyboard or mouse input.
 */
public final class UiAutoLockAction extends AbstractAction {
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static UiAutoLockAction instance;
    private final Timer timer;
    private final AWTEventListener activity = e -> userActive();
    private boolean autoLock = false;
    private boolean locked = false;

    private UiAutoLockAction() {
        super(NbBundle.getMessage(UiAutoLockAction.class, "CTL_UiAutoLockAction"));
        final long minutes = Long.parseLong(NbBundle.getMessage(UiAutoLockAction.class, "autoLockMinutes"));
        // The action is its own timer listener, so expiry runs actionPerformed on the EDT. A
        // setting of 0 minutes gives delay 0, and startAutoLock then never starts the timer.
        timer = new Timer((int) TimeUnit.MINUTES.toMillis(minutes), this);
        timer.setRepeats(false);
    }

    public static synchronized UiAutoLockAction getInstance() {
        if (instance == null) {
            instance = new UiAutoLockAction();
        }
        return instance;
    }

    public void startAutoLock() {
        // The autoLock check stops a second call from adding the AWT listener twice.
        if (timer.getDelay() > 0 && !autoLock) {
            autoLock = true;
            Toolkit.getDefaultToolkit().addAWTEventListener(activity,
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            timer.restart();
        }
    }

    public void stopAutoLock() {
        autoLock = false;
        Toolkit.getDefaultToolkit().removeAWTEventListener(activity);
        timer.stop();
    }

    private void userActive() {
        // Input typed into the lock dialog must not restart the timer while it is locked.
        if (autoLock && !locked) {
            timer.restart();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (locked) {
            return;
        }
        locked = true;
        // Stopped so the timer cannot fire again while the dialog is open.
        timer.stop();
        try {
            final User user = Lookups.forPath("com-norteto-acl").lookup(User.class);
            // Closing the dialog in any way other than the right password shows it again.
            String key = "UiLock.message";
            JPasswordField password;
            do {
                password = new JPasswordField(20);
                final JPanel panel = new JPanel(new BorderLayout(0, 6));
                panel.add(new JLabel(NbBundle.getMessage(UiAutoLockAction.class, key, user.getName())), BorderLayout.NORTH);
                panel.add(password, BorderLayout.CENTER);
                DialogDisplayer.getDefault().notify(new DialogDescriptor(panel, NbBundle.getMessage(UiAutoLockAction.class, "UiLock.title"),
                        true, new Object[]{DialogDescriptor.OK_OPTION}, DialogDescriptor.OK_OPTION, DialogDescriptor.DEFAULT_ALIGN, null, null));
                // Every pass after the first shows the wrong-password text instead.
                key = "UiLock.wrong";
            } while (!user.getPassword().equals(String.valueOf(password.getPassword())));
        } finally {
            // Runs even if the dialog throws, so the action can lock again later and the timer is
            // rearmed.
            locked = false;
            if (autoLock) {
                timer.restart();
            }
        }
    }
}
