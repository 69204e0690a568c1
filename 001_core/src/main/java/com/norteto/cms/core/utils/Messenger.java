/*
 * Delivers string-identified messages with an optional attachment to each registered listener
 * through one shared instance. Each send calls the listeners synchronously on the caller's thread,
 * in registration order, and logs runtime exceptions so one failing listener does not stop the
 * rest.
 */
package com.norteto.cms.core.utils;

import java.util.EventListener;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Messenger {
    private static final Logger log = LoggerFactory.getLogger(Messenger.class);

    /**
     * Defers creating the instance until the first getInstance call, relying on class loading for
     * thread-safe initialisation.
     */
    private static class MessengerHolder {
        private static final Messenger INSTANCE = new Messenger();
    }

    /**
     * Sends iterate a snapshot, so listeners added or removed during a dispatch take effect from
     * the next send.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    private Messenger() {
    }

    public static Messenger getInstance() {
        return MessengerHolder.INSTANCE;
    }

    public interface MessageListener extends EventListener {
        void newMessage(String id, Object attachment);
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(String id, Object attachment) {
        Objects.requireNonNull(id);
        listeners.forEach(listener -> {
            try {
                listener.newMessage(id, attachment);
            } catch (RuntimeException ex) {
                log.error("error sending a message", ex);
            }
        });
    }
}
