package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;

/** A shared user item seen by its owner, who may change its sharing or hand it on. */
public interface DFSharedObjectOwnerCapability extends DFSharedObjectCapability {

    /**
     * Changing the sharing takes a read-write environment, unlike reading it.
     */
    void setSharing(DFSharing sharing, DFEnvironmentRW env);

    void giveOwnershipTo(String otherUser, DFEnvironmentRW env);
}
