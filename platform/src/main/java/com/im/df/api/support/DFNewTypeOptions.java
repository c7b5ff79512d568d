package com.im.df.api.support;

/**
 * The options of a {@link DFNewType}, with their validity.
 */
public interface DFNewTypeOptions {

    /**
     * Check this before create; when it is false, getErrorMessage says why.
     */
    boolean isValid();

    /** Why the options are not valid, or null. */
    String getErrorMessage();
}
