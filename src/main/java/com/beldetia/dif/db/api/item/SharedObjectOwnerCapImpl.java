/*
 * Extends the read-only sharing capability with changing the sharing and handing ownership to
 * another user. Both require the current user's lock on the item and a capability that is still
 * valid. setSharing applies a schema operation, then caches the new sharing and fires a "sharing"
 * change on the item. giveOwnershipTo marks this capability invalid and then runs the item's
 * updater with the new owner.
 */
package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

public class SharedObjectOwnerCapImpl extends SharedObjectCapImpl implements DFSharedObjectOwnerCapability {

    public SharedObjectOwnerCapImpl(DBItemAbstractImpl item, int simpleSharingCode, String owner) {
        super(item, simpleSharingCode, owner);
    }

    public final void setSharing(DFSharing newSharing, DFEnvironmentRW env) {
        checkLockAndValidity(env);
        // newSharing must be non-null. It is compared with the cached value, so when nothing was
        // loaded yet (null) the change is always applied; an equal sharing applies no operation
        // and fires no event.
        if (!newSharing.equals(this.sharing)) {
            DFSharing oldSharing = this.sharing;
            OperationDefinition operation = OperationDefinitionFactory.setSharing(getItem().getSchema().getId(),
                    getItem().getId(), newSharing);
            // The operation runs before the cache changes, so a failure leaves the cached sharing
            // and listeners untouched.
            getItem().getSchemaImpl().applyOperation(operation, env);
            this.sharing = newSharing;
            getItem().firePropertyChange("sharing", oldSharing, newSharing);
        }
    }

    public final void giveOwnershipTo(String otherUser, DFEnvironmentRW env) {
        checkLockAndValidity(env);
        // Invalidated before the updater runs, so it stays invalid even if execute fails; a
        // replacement built from it requires exactly this state.
        this.valid = false;
        DBItemAbstractImpl.AbstractUpdater u = getItem().createUpdater();
        u.setNewOwner(otherUser);
        u.execute(env);
    }

    public final boolean isValid() {
        return this.valid;
    }

    private void checkLockAndValidity(DFEnvironmentRW env) {
        // The lock is checked first, then validity; failing either throws before any change is
        // made.
        DBLockingUtilities.testUserLock(getItem(), env);
        Preconditions.checkState(this.valid, "This capability was invalidated. You should acquire it under item lock or at least check under this lock if it is still valid.");
    }
}
