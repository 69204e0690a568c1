/*
 * Runs the interactive login window: it gets a login service, builds the model, frame view and
 * controller, starts the controller and returns its result; if no service can be obtained, it
 * returns false.
 */
package com.norteto.cms.core.startup.login;

import com.norteto.cms.core.startup.gui.GuiLoginController;
import com.norteto.cms.core.startup.gui.GuiLoginModelImpl;
import com.norteto.cms.core.startup.gui.GuiLoginViewFrame;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openide.util.Exceptions;

public class GuiLoginValidator implements LoginValidator {
    @Override
    public boolean canStartApp() {
        LoginService loginService;
        try {            
            loginService = LoginServiceProvider.getLoginService();
        } catch( IOException ex ) {
            Exceptions.printStackTrace( ex );
            return false;
        }

        ExecutorService service = Executors.newCachedThreadPool();            
        GuiLoginModelImpl model = new GuiLoginModelImpl( loginService, service );
        GuiLoginViewFrame view = new GuiLoginViewFrame();
        GuiLoginController controller = new GuiLoginController( model, view, service );
        controller.start();
        boolean result = controller.getResult();
        // The cached pool shared by model and controller is shut down after getResult returns;
        // tasks already submitted may finish, but no new ones are accepted.
        service.shutdown();
        return result;
    }
}
