/*
 * Gives read access to an item's sharing: a simple integer code fixed at construction, plus a full
 * DFSharing that is loaded from the DDL service on first request and cached. Queries use the
 * cached sharing once it is loaded and fall back to the simple code before that. The protected
 * constructor builds a replacement for a new owner from an invalidated instance, carrying over the
 * code and any loaded sharing. The valid flag and the sharing field are shared with subclasses.
 */
package com.beldetia.dif.db.api.item;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.ijcs.api.ddl.DDLService;

public class SharedObjectCapImpl implements DFSharedObjectCapability {

    /**
     * Serializes the lazy load in getSharing, so only one thread fetches at a time.
     */
    protected final Object queryLock = new Object();
    /**
     * Volatile so the lock-free checks in isPrivateAndHidden and isSharedForReading see a value
     * loaded or set by another thread.
     */
    protected volatile DFSharing sharing = null;
    protected final String owner;
    protected final int simpleSharingCode;
    private final DBItemAbstractImpl item;
    protected volatile boolean valid = true;

    /*
     * This class provides read access to the current sharing only.
     * Subclasses add setting the sharing and change of ownership.
     */
    public SharedObjectCapImpl(DBItemAbstractImpl item,
            int simpleSharingCode, String owner) {
        this.simpleSharingCode = simpleSharingCode;
        this.owner = owner;
        this.item = item;
    }

    protected SharedObjectCapImpl(SharedObjectCapImpl old, String newOwner) {
        // The old instance must already be invalid, otherwise IllegalArgumentException is thrown.
        Preconditions.checkArgument(!old.valid, "When replacing capability, the old one should be invalid.");
        this.sharing = old.sharing;
        this.simpleSharingCode = old.simpleSharingCode;
        this.item = old.getItem();
        this.owner = newOwner;
    }

    @Override
    public final String getOwner() {
        return owner;
    }

    public final DFSharing getSharing(DFEnvironmentRO env) {
        synchronized (queryLock) {
            // A non-null result is cached and returned without another fetch; a null result leads
            // to a fresh fetch on the next call.
            if (sharing != null) {
                return sharing;
            }
            DDLService ddlService = getItem().getSchemaImpl().getDDLService();
            this.sharing = ddlService.getCustomItemSharing(getItem().getId());
            return sharing;
        }
    }

    protected final DBItemAbstractImpl getItem() {
        return item;
    }

    public final boolean isPrivateAndHidden() {
        if (sharing != null) {
            // With full sharing loaded, the item counts as private and hidden only when no
            // privilege is granted to anyone.
            return sharing.getPrivileges().isEmpty();
        } else {
            return simpleSharingCode == DFSharing.PRIVATE_AND_HIDDEN.getCode();
        }
    }

    /*
     * Note that this is a weaker condition than there is an
     * explicit SharingPrivilege.READ for all users.
     */
    public final boolean isSharedForReading() {
        if (sharing == null) {
            return simpleSharingCode == DFSharing.SHARED.getCode();
        } else {
            // Any granted READ privilege counts, to any grantee; the code does not require one for
            // every user.
            return Iterables.any(
                    sharing.getPrivileges(),
                    new Predicate<GrantedSharingPrivilege>() {
                @Override
                public boolean apply(GrantedSharingPrivilege privilege) {
                    return SharingPrivilege.READ.equals(privilege.getPrivilege());
                }
            });

        }
    }

    final int getSimpleSharingCode() {
        return simpleSharingCode;
    }
}
