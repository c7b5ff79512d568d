package com.im.commons.progress;

/**
 * Environment of a reading operation: carries its feedback.
 */
public interface DFEnvironmentRO {

    /** An environment whose feedback nobody watches. */
    DFEnvironmentRO DEV_NULL = EnvUtils.createDefaultEnvironmentRO("DEV_NULL", false);

    /**
     * The channel for reporting progress and for checking whether the operation was cancelled.
     */
    DFFeedback getFeedback();
}
