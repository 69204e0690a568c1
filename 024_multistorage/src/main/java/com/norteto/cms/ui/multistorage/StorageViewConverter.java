/*
 * Service-registered converter that turns dropped StorageChannel data into a single
 * StorageViewProvider for the multipanel. It logs a "multistorage.view" activity for the channel
 * on each conversion. canConvert accepts only the StorageChannel flavor, and convertData casts its
 * argument on that basis.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.ui.multipanel.ViewConverter;
import com.norteto.ui.multipanel.ViewProvider;

import java.awt.datatransfer.DataFlavor;
import java.util.Collections;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ViewConverter.class)
public class StorageViewConverter implements ViewConverter {

    private static final DataFlavor STORAGE_FLAVOR = new DataFlavor(StorageChannel.class, null);

    @Override
    public boolean canConvert(DataFlavor df) {
        return df.equals(STORAGE_FLAVOR);
    }

    @Override
    public List<ViewProvider> convertData(Object data) {
        final StorageChannel storageChannel = (StorageChannel) data;
        final StorageViewProvider streamViewProvider = new StorageViewProvider(storageChannel);
        ActivityLoggers.getDefaultGuiLogger().logActivity("multistorage.view", storageChannel.getChannel(), null);
        return Collections.singletonList(streamViewProvider);
    }

}
