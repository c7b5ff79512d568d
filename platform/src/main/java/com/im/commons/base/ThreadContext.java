package com.im.commons.base;

import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;

/**
 * Carries the calling thread's context (the security context of the signed-in user) to tasks run
 * on other threads.
 */
public final class ThreadContext {

    private ThreadContext() {
    }

    /** Wraps the task so it runs with the context of the thread calling this method. */
    public static Runnable contextAware(Runnable task) {
        // The context is captured now, when the task is wrapped, not when it later runs.
        return new DelegatingSecurityContextRunnable(task);
    }
}
