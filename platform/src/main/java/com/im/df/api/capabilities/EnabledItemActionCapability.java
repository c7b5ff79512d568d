package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Tells which user actions may be run on an item. */
public interface EnabledItemActionCapability extends DFCapability {

    /**
     * Decided per action name, so an item may allow some actions only.
     */
    boolean isEnabled(String actionName);
}
