/*
 * Marks an object that supplies a property sheet provider and says whether editing is allowed.
 */
package com.norteto.cms.ui.core.nodes.property.spi;

public interface
    PropertySheetCookie
{
    
    PropertySheetProvider getPropertySheetProvider();
    
    boolean canEdit();
    
}
