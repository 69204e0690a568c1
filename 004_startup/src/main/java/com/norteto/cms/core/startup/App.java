package com.norteto.cms.core.startup;

import java.lang.reflect.Method;

/**
 * Runs the main application in an independent thread
 */
public class App implements Runnable {

    private final String NB_MAIN_CLASS = "org.netbeans.core.startup.Main";
    private final String[] args;

    public App(String[] args) {
        this.args = args;
    }

    @Override
    public void run() {
        /*
         * Find org.netbeans.core.startup.Main in classpath and invoke
         * main with the appropriate arguments.
         */
        try {
            Class nbmainClass = Class.forName(NB_MAIN_CLASS, true,
                    Thread.currentThread().getContextClassLoader());
            Object nbmainInstance = nbmainClass.newInstance();
            Method nbmainMethod = nbmainClass.getDeclaredMethod("main", new Class[]{String[].class});
            nbmainMethod.invoke(nbmainInstance, new Object[]{args});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
