package com.norteto.cms.device.spi;

import com.google.common.collect.ImmutableList;

import javax.swing.event.ChangeListener;

/**
 * Currently only handles troubles that can be cleared. However, with extending
 * with onRemove and onAdd, it can be extended to notice only.
 *
 */
public interface TroubleManagerProvider {
    
    void addChangeListener(ChangeListener listener);
    
    void removeChangeListener(ChangeListener listener);

    /**
     * An ImmutableList is returned, so callers cannot alter the provider's trouble list.
     */
    ImmutableList<String> getTroubles();
    
    boolean isCleanAllowed();
    
    void clean();

}
