package com.im.commons;

/**
 * Receives a value when something has happened.
 */
public interface Callback<T> {

    /**
     * Runs on whatever thread calls it.
     */
    void apply(T value);
}
