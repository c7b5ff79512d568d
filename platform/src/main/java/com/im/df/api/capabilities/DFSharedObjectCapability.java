package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFCapability;

/** A user item shared by its owner with other users. */
public interface DFSharedObjectCapability extends DFCapability {

    /** The owner's user name. */
    String getOwner();

    /**
     * Reading the sharing needs only a read-only environment.
     */
    DFSharing getSharing(DFEnvironmentRO env);
}
