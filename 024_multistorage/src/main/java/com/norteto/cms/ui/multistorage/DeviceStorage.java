/*
 * Pairs a device with a date and exposes them as transferable data under its own flavor, so a view
 * converter can recognize the pair.
 */
package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.Device;

import java.awt.datatransfer.DataFlavor;
import java.util.Date;

public class DeviceStorage {

    /**
     * Flavor keyed on this class; DeviceStorageConverter accepts data only under this flavor.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(DeviceStorage.class, null);

    private final Device device;
    private final Date date;

    public DeviceStorage(Device device, Date date) {
        this.device = device;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public Device getDevice() {
        return device;
    }
}
