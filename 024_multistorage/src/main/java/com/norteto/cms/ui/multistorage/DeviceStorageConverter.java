/*
 * Turns DeviceStorage data into one StorageViewProvider per device channel that has a storage
 * channel, then logs the view activity. It is registered as a ViewConverter service, and callers
 * are expected to check canConvert before calling convertData.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.StorageChannel;
import com.norteto.cms.device.util.WorldUtils;
import com.norteto.ui.multipanel.ViewConverter;
import com.norteto.ui.multipanel.ViewProvider;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = ViewConverter.class)
public class DeviceStorageConverter implements ViewConverter {

    @Override
    public boolean canConvert(DataFlavor flavor) {
        return flavor.equals(DeviceStorage.FLAVOR);
    }

    @Override
    public List<ViewProvider> convertData(Object data) {
        // The cast assumes canConvert accepted the flavor; any other object type throws
        // ClassCastException.
        DeviceStorage stor = (DeviceStorage) data;
        List<ViewProvider> result = new ArrayList<ViewProvider>();
        for (Channel channel : WorldUtils.getModelsFromUIWorld(stor.getDevice(),
                Channel.class)) {
            // Channels without a storage channel are skipped, so the list may be empty.
            if (channel.getStorageChannel() != null) {
                StorageChannel st = channel.getStorageChannel();
                result.add(new StorageViewProvider(st));
            }
        }
        // Logged even when no providers were found.
        ActivityLoggers.getDefaultGuiLogger().logActivity("multistorage.view", stor.getDevice(), null);
        return result;
    }
}
