/*
 * Base property-sheet cookie for connectable models: it rejects a null model at construction and
 * allows editing only while the model reports itself user connectable.
 */
package com.norteto.cms.ui.device.nodes.model;

import com.norteto.cms.device.api.Connectable;
import com.norteto.cms.ui.core.nodes.property.spi.PropertySheetCookie;

import java.util.Objects;

abstract class ConnectablePropertyCookie<T extends Connectable> implements PropertySheetCookie {
    
    protected final T model;

    ConnectablePropertyCookie(T model) {
        this.model = Objects.requireNonNull(model);
    }
    
    @Override
    public boolean canEdit() {
        return model.isUserConnectable();
    }
    
}
