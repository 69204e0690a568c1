/*
 * Restricts window-system editing for users without the gui_edit permission. customize registers a
 * registry listener and sets properties that disable splitter resizing and switch to a custom menu
 * bar. Each component opened afterwards gets client properties that block undocking, closing,
 * dragging, sliding and maximising, then is closed and reopened when it allows closing. A single
 * lazily created instance holds the listener, so customize and shutdown act on the same
 * registration.
 */
package com.norteto.cms.ui.core;

import com.google.common.collect.ImmutableSet;
import com.norteto.acl.api.UserUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public final class WindowSystemCustomizer{
    /**
     * Client property keys set to true on each opened component when the user cannot edit windows.
     * Keys that already have a value keep it.
     */
    private static final ImmutableSet<String> editProps = ImmutableSet.of(
            "netbeans.winsys.tc.undocking_disabled",
            "netbeans.winsys.tc.closing_disabled",
            "netbeans.winsys.tc.dragging_disabled",
            "netbeans.winsys.tc.sliding_disabled",
            "netbeans.winsys.tc.maximization_disabled" );
    private static final String GUI_EDIT_PERM = "gui_edit";
    private static WindowSystemCustomizer instance;
    private final PropertyChangeListener listener = new TopComponentsListener();

    public void customize(){
        TopComponent.getRegistry().addPropertyChangeListener( listener );
        if( !canUserMoveSplitterBars() ){
            System.setProperty( "NB.WinSys.TopComponent.Resizing.Enabled", "false" );
        }
        if( !canUserEditWindows() ){
            // The custom menu bar path is set only when a Menu config folder exists, and otherwise
            // the default menu bar stays.
            if( FileUtil.getConfigFile( "Menu" ) != null ){
                // User menu defined
                System.setProperty( "netbeans.winsys.menu_bar.path", "com-norteto-cms-ui-core/CustomGUI/MenuBar.instance" );
            }
        }
    }

    public void shutdown(){
        TopComponent.getRegistry().removePropertyChangeListener( listener );
    }

    private static boolean canUserEditWindows(){
        // The bundle switch overrides the permission, so true disables editing for every user,
        // including those holding gui_edit.
        if( Boolean.parseBoolean( NbBundle.getMessage( WindowSystemCustomizer.class, "disableGuiEdit" ) ) ){
            return false;
        }
        return UserUtils.hasUserPrivileges( GUI_EDIT_PERM );
    }

    private static boolean canUserMoveSplitterBars(){
        return UserUtils.hasUserPrivileges( GUI_EDIT_PERM );
    }

    private static class TopComponentsListener implements PropertyChangeListener{
        @Override
        public void propertyChange( PropertyChangeEvent evt ){
            if( TopComponent.Registry.PROP_TC_OPENED.equals( evt.getPropertyName() ) ){
                TopComponent tc = (TopComponent) evt.getNewValue();
                if( !canUserEditWindows() ){
                    boolean reopen = false;
                    for( String prop : editProps ){
                        // Only properties not yet set are added, and only then is a reopen needed,
                        // so a component already carrying all five is left untouched.
                        if( tc.getClientProperty( prop ) == null ){
                            tc.putClientProperty( prop, true );
                            reopen = true;
                        }
                    }
                    // Components that refuse to close keep the new properties but are not
                    // reopened.
                    if( reopen && tc.canClose() ){
                        tc.close();
                        tc.open();
                    }
                }
            }
        }
    }

    /**
     * Created on first call and kept afterwards, so the listener that shutdown removes is the one
     * that customize added.
     */
    public static WindowSystemCustomizer getInstance(){
        if( instance == null ){
            instance = new WindowSystemCustomizer();
        }
        return instance;
    }
}
