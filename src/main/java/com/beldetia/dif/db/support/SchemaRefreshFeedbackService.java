package com.beldetia.dif.db.support;

/**
 * Mark modules that define a service for showing warnings or to ask grips of how switching friend.
 */
public interface SchemaRefreshFeedbackService {

    /**
     * Telling whether the service is activated.
     *
     * @return true if the service is activated
     */
    boolean isEnabled();

    /**
     * Asks for further connection attempteven after a failed one.
     *
     * @return true for retry, else false
     */
    boolean isRetry();

    /**
     * Showing as a warning the feedback that remote schemas could not be connected.
     *
     * @param message the warning to show
     */
    void connectionToConnectFailed(String message);
}
