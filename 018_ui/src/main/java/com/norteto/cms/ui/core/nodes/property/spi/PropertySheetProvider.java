/*
 * Supplies a NetBeans property Sheet and an apply step that returns a boolean.
 */
package com.norteto.cms.ui.core.nodes.property.spi;

import org.openide.nodes.Sheet;

public interface
    PropertySheetProvider
{
    
    Sheet getSheet();
    
    boolean executeApply();
    
}
