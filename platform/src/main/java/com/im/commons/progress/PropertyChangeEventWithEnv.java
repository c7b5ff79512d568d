/*
 * A property change event that also carries the environment of the operation that made the change,
 * so listeners can reach its feedback and, for a read-write environment, its lock.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeEvent;

/**
 * A property change event that also carries the environment of the change.
 */
public class PropertyChangeEventWithEnv extends PropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the environment is not serialized, so a deserialized event returns null
     * here.
     */
    private final transient DFEnvironmentRO environment;

    public PropertyChangeEventWithEnv(Object source, String propertyName, Object oldValue, Object newValue,
            DFEnvironmentRO environment) {
        super(source, propertyName, oldValue, newValue);
        this.environment = environment;
    }

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }
}
