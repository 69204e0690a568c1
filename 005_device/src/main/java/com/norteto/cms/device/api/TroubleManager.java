/*
 * Wraps a TroubleManagerProvider and forwards every call to it unchanged, so change listeners, the
 * trouble list, the clean permission and the clean action all come from that one provider.
 */
package com.norteto.cms.device.api;

import com.google.common.collect.ImmutableList;
import com.norteto.cms.device.spi.TroubleManagerProvider;

import javax.swing.event.ChangeListener;

/**
 * The troubles of a panel.
 */
public final class TroubleManager {

    private final TroubleManagerProvider provider;

    /**
     * Package-private, so only code in this package can create a TroubleManager around a provider.
     */
    TroubleManager(TroubleManagerProvider provider) {
        this.provider = provider;
    }

    public void addChangeListener(ChangeListener listener) {
        provider.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        provider.removeChangeListener(listener);
    }

    public ImmutableList<String> getTroubles() {
        return provider.getTroubles();
    }

    public boolean isCleanAllowed() {
        return provider.isCleanAllowed();
    }

    public void clean() {
        provider.clean();
    }
}
