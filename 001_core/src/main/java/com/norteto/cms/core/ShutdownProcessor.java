package com.norteto.cms.core;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.LifecycleManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the --shutdown command-line option by exiting the application.
 */
public final class ShutdownProcessor extends OptionProcessor {

    private static final Logger log = LoggerFactory.getLogger(ShutdownProcessor.class);
    private static final String PROP_NAME = "shutdown";
    /**
     * The help text for --shutdown is read from the cli.shutdown.description key in the core
     * Bundle.
     */
    private static Option shutdown = Option.shortDescription(Option.withoutArgument('\uffff', PROP_NAME),
            "com/norteto/cms/core/Bundle", "cli.shutdown.description");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(shutdown);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> optionValues) throws CommandException {
        log.info("Processing command-line option: --" + PROP_NAME);
        // exit after the reply to the sending launcher, which otherwise takes the lock for stale
        java.awt.EventQueue.invokeLater(LifecycleManager.getDefault()::exit);
    }
}
