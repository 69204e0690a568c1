/*
 * Context-aware action whose context copies are also SigilActions, each exposing a sigil string.
 */
package com.norteto.cms.ui.device.nodes;

import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;

public interface
    SigilAction
    extends ContextAwareAction
{
    
    @Override
    SigilAction
        createContextAwareInstance(Lookup lookup);

    String      getSigil();
    
}
