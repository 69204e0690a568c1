/*
 * Runs a login on the given executor so the caller returns at once, and reports the outcome
 * through the callback from that executor's thread.
 */
package com.norteto.cms.core.startup.gui;

import com.norteto.cms.core.startup.login.LoginService;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.openide.util.Exceptions;

public class GuiLoginModelImpl implements GuiLoginModel {

    private final LoginService loginService;
    private final Executor executor;

    public GuiLoginModelImpl(LoginService loginService, Executor executor) {
            this.loginService = loginService;
            this.executor = executor;
    }

    @Override
    public void login(String username, String password, LoginCallback loginCallback) {
        // Returns without waiting; depending on the executor, the callback may fire before or
        // after this call returns.
        executor.execute(new DoLogin(username, password, loginCallback));
    }

    /**
        * Runs in an independent thread and does the login
        */
    private final class DoLogin implements Runnable {

            private final String username;
            private final String password;
            private final LoginCallback callback;

            DoLogin(String name, String psw, LoginCallback callback) {
                this.username = name;
                this.password = psw;
                this.callback = callback;
            }

            @Override
            public void run() {
                try {
                    if (loginService.login(username, password)) {
                        // The credentials are stored as system properties before loginSuccess, so
                        // code started by the callback can read them.
                        System.setProperty("com.norteto.acl.ui.user", username);
                        System.setProperty("com.norteto.acl.ui.password", password);
                        callback.loginSuccess();
                    }
                    else {
                        callback.loginFailure();
                    }
                }
                catch (IOException x) {
                        Exceptions.printStackTrace(x);
                        callback.loginFailure();
                }
        }
    }
}
