package com.im.commons.base;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates executors with named daemon threads.
 */
public final class ExecutorServiceBuilder {

    private ExecutorServiceBuilder() {
    }

    /**
     * @param nameFormat thread name, a String.format pattern given the thread number
     */
    public static ExecutorService newSingleThreadExecutor(String nameFormat) {
        // Daemon threads do not keep the JVM alive, so queued tasks may be dropped at exit. A
        // format such as "worker-%d" names the thread "worker-0".
        return Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build());
    }
}
