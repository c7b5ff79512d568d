package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/** Whether an item is enabled (in use and shown). */
public abstract class DFItemStatusCapability implements DFCapability {

    public abstract boolean isEnabled();

    /**
     * A change needs a read-write environment, one that carries a lock.
     */
    public abstract void setEnabled(boolean enabled, DFEnvironmentRW env);
}
