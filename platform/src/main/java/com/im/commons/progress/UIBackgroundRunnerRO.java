package com.im.commons.progress;

import com.im.commons.base.ThreadContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.RequestProcessor;

/**
 * Runs a reading task off the calling thread, in its own environment.
 */
public abstract class UIBackgroundRunnerRO {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRO.class.getName());
    /**
     * Shared by all runners: at most 4 tasks run at once and the rest wait.
     */
    private static final RequestProcessor RP = new RequestProcessor(UIBackgroundRunnerRO.class.getName(), 4);

    private final DFEnvironmentRO environment;

    protected UIBackgroundRunnerRO(String displayName, boolean cancellable) {
        this.environment = EnvUtils.createDefaultEnvironmentRO(displayName, cancellable);
    }

    /** The task; runs in a request processor thread. */
    protected abstract void phase1InRequestProcessor();

    protected final DFEnvironmentRO getEnvironment() {
        return environment;
    }

    /** Starts the task; its feedback is finished when it ends. */
    public final void start() {
        RP.post(ThreadContext.contextAware(() -> {
            try {
                phase1InRequestProcessor();
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, environment.getFeedback().getId(), ex);
            } finally {
                // Runs on failure too, so listeners always get "finished".
                environment.getFeedback().finish();
            }
        }));
    }
}
