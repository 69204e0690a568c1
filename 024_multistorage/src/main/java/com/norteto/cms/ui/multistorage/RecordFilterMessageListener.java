/*
 * Lazily created singleton, built through a holder class, that receives Messenger messages and
 * applies them to the record filter window on the Swing event thread. A playback-time message sets
 * the window's date, and a close message closes the window.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.core.utils.Messenger;

import java.util.Date;

import javax.swing.SwingUtilities;

class RecordFilterMessageListener implements Messenger.MessageListener {

    private RecordFilterMessageListener() {
        // Prevent instantiation
    }

    static RecordFilterMessageListener getInstance() {
        return RecordFilterMessageListenerHolder.INSTANCE;
    }

    @Override
    public void newMessage(String channel, Object message) {
        SwingUtilities.invokeLater(() -> {
            RecordFilterTopComponent tc = RecordFilterTopComponent.findInstance();
            // Other channels are ignored. For set-playback-time the payload must be a Date.
            switch (channel) {
                case "set-playback-time":
                    tc.setDate((Date) message);
                    break;
                case "close-record-filter":
                    tc.close();
            }
        });
    }

    private static class RecordFilterMessageListenerHolder {
        private static final RecordFilterMessageListener INSTANCE = new RecordFilterMessageListener();
    }
}
