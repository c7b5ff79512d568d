package com.im.commons.progress;

/**
 * Environment of a changing operation: carries its feedback and the lock it runs under.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    /**
     * May be null, e.g. from EnvUtils.createRWFromRO given no lock and a read-only environment.
     */
    DFLock getLock();
}
