/*
 * Factory for shared property editors; passwordPropertyEditor returns a new PropertyEditorPassword
 * on each call.
 */
package com.norteto.cms.ui.core.nodes.property.api;

import com.norteto.cms.ui.core.nodes.property.PropertyEditorPassword;

import java.beans.PropertyEditor;

/**
 * Creation of moderately used PropertyEditors.
 */
public final class PropertyEditors {

    private PropertyEditors() {
    }

    public static PropertyEditor passwordPropertyEditor() {
        return new PropertyEditorPassword();
    }

}
