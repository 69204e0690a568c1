package com.norteto.cms.device.api;

import com.norteto.cms.device.spi.Plugin;

import org.openide.util.NbBundle;

/** Cartella che funge da radice per la gerarchia di dispositivi. */
public final class WorldFolder extends DeviceFolder {
    // -- Costanti --

    private static final String ID = "@world";

    // -- Attributi --

    private Zone rootZone;

    // -- Costruttori --

    public WorldFolder() {
        // The name comes from the resource bundle, but the identifier is always the fixed
        // constant.
        super(NbBundle.getMessage(Plugin.class, "LBL_WorldDefaultName"), ID);
    }

    // -- Metodi pubblici --

    public Zone getRootZone() {
        // Null until setRootZone is called.
        return rootZone;
    }

    public void setRootZone(Zone rootZone) {
        this.rootZone = rootZone;
    }
}
