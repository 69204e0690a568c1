/*
 * Hooks the module into platform startup and shutdown, with each hook splitting on whether
 * headless mode is set by system property. With a GUI it checks the look and feel, installs
 * images, schedules background notifiers, starts auto-lock and records a login. Headless, it only
 * revalidates the licence and, on failure, posts an exit and sets noLicence, which closing later
 * reads to choose its message. closing returns whether shutdown may go on; when it returns true in
 * GUI mode it stops auto-lock, shuts down window customisation and records a logout.
 */
package com.norteto.cms.ui.core;

import com.google.common.base.Preconditions;
import com.norteto.acl.api.User;
import com.norteto.activitylogger.api.ActivityLoggers;
import com.norteto.cms.device.api.MapFolder;
import com.norteto.cms.device.api.Zone;
import com.norteto.cms.license.api.License;
import com.norteto.cms.ui.core.demo.DemoMode;
import com.norteto.cms.ui.core.uilock.UiAutoLockAction;
import com.norteto.cms.ui.core.update.UpdateNotifier;

import java.awt.Image;

import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.modules.ModuleInstall;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.lookup.Lookups;
import org.openide.windows.WindowManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Installer extends ModuleInstall{
    private static final Logger log = LoggerFactory.getLogger(Installer.class);
    /**
     * Set only by restored in headless mode and read by closing on the same instance.
     */
    private boolean noLicence = false;

    @Override
    public void validate() throws IllegalStateException{
        if( !isNoGui() ){
            LookAndFeelValidator.validateInstalled( NbBundle.getMessage( Installer.class, "validateLookAndFeel" ) );
            SkinColor.apply( NbBundle.getMessage( Installer.class, "skinColors" ) );
        }
    }

    @Override
    public void restored(){
        if( !isNoGui() ){
            // The returned user is discarded; only the lookup call itself runs here.
            Lookups.forPath( "com-norteto-acl" ).lookup( User.class );
            WindowSystemCustomizer.getInstance().customize();
            UIManagerPutImage( "wizard.sidebar.image",
                    ImageUtilities.loadImage( "com/norteto/cms/ui/core/images/wizard.png", true ) );
            final Image defaultImage = ImageUtilities.loadImage("com/norteto/cms/ui/core/images/defaultmap.png", true );
            // One image object serves as the default for both map folders and zones.
            MapFolder.setDefaultImage(defaultImage);
            Zone.setDefaultImage(defaultImage);
            UIManagerPutImage( "com.norteto.ui.multipanel.bgimage",
                    ImageUtilities.loadImage("com/norteto/cms/ui/core/images/defaultimage.png", true ) );
            UpdateNotifier.schedule();
            DemoMode.schedule();

            if ("true".equals(System.getProperty("hide_version_in_window_title"))) {
                // Deferred until the main window exists, since its title is read and rewritten.
                WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the text after the last space, e.g. "Main Console 5.2" becomes
                        // "Main Console"; a title with no space is left whole.
                        String title = StringUtils.substringBeforeLast(WindowManager.getDefault().getMainWindow().getTitle(), " ");
                        WindowManager.getDefault().getMainWindow().setTitle(title);
                    }
                });
            }

            WindowManager.getDefault().invokeWhenUIReady( new Runnable(){
                @Override
                public void run(){
                    UiAutoLockAction.getInstance().startAutoLock();
                }
            });

            ActivityLoggers.getDefaultGuiLogger().logActivity( "session.login", null, null );
        }else{
            // A failed revalidation schedules exit rather than throwing, so startup finishes
            // first.
            if( !License.validation().revalidate() ){
                noLicence = true;
                // not on the starting thread: exit waits for the start that waits for restored()
                RequestProcessor.getDefault().post(LifecycleManager.getDefault()::exit);
            }
        }
    }

    @Override
    public boolean closing(){
        // Headless shutdown is never vetoed; only the log and console message differ.
        if( isNoGui() ){
            if( noLicence ){
                log.info( "Exiting: --nogui and no licence" );
                // No console exists without an attached terminal, so then only the log line is
                // written.
                if( System.console() != null ){
                    System.console().writer().println( "No license found: server exiting" );
                    System.console().writer().flush();
                }
            }else{
                log.info( "Exiting: --shutdown from command-line" );
            }
            return true;
        } // nogui
        final boolean shouldExit;

        // Checks run in order and the first match allows exit; the logout dialog appears only when
        // none applies.
        if( DemoMode.isExiting() ){
            log.info( "Exiting: demo mode" );
            shouldExit = true;
        }else if( isRestarting() ){
            log.info( "Exiting: restarting" );
            shouldExit = true;
        }else if( "true".equals( System.getProperty( "no_logout_on_exit" ) ) ){
            log.info( "Exiting: logout disabled" );
            shouldExit = true;
        } else {
            final User user = Lookups.forPath( "com-norteto-acl" ).lookup( User.class );
            final LogoutPanel panel = new LogoutPanel( user );
            DialogDescriptor dialog = panel.createDialogDescriptor();
            DialogDisplayer.getDefault().notify( dialog );
            // The panel's choice after the dialog closes decides the exit; false keeps the
            // application running.
            shouldExit = panel.doLogout();
            if( shouldExit ){
                log.info( "Exiting: logout" );
            }
        }
        // Cleanup and the logout record happen only when exit goes ahead, so a cancelled logout
        // leaves auto-lock running.
        if( shouldExit ){
            UiAutoLockAction.getInstance().stopAutoLock();
            WindowSystemCustomizer.getInstance().shutdown();
            ActivityLoggers.getDefaultGuiLogger().logActivity( "session.logout", null, null );
        }
        return shouldExit;
    }

    private static boolean isNoGui(){
        // The default is "false", and any value other than exactly "true" means GUI mode.
        return "true".equals( System.getProperty( "com.norteto.cms.nogui", "false" ) );
    }

    private static boolean isRestarting(){
        // An unset property yields null, which compares unequal, so not restarting.
        return "true".equals( System.getProperty( "com.norteto.cms.restart" ));
    }

    /** A wrapper for UIManager.put that avoids NullPointerException in OpenJDK with Nimbus. */
    private static void UIManagerPutImage(String key, Image image) {
        // Null arguments fail here with NullPointerException, before the catch below can swallow
        // them.
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(image);

        try {
            UIManager.put(key, image);
        } catch (NullPointerException ex) {
            // Ignore the exception, not nice but better than crashing.
            log.warn("OpenJDK Nimbus bug detected.");
        }
    }
}
