package com.im.commons.sharing;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Sharing of a user item: the privileges granted to roles, and the simple sharing code stored
 * with the item.
 */
public final class DFSharing implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Seen by its owner only. */
    public static final DFSharing PRIVATE_AND_HIDDEN = new DFSharing(0, ImmutableSet.<GrantedSharingPrivilege>of());

    /** Readable by every user (role ROLE_USER). */
    public static final DFSharing SHARED = new DFSharing(1,
            ImmutableSet.of(new GrantedSharingPrivilege("ROLE_USER", SharingPrivilege.READ)));

    private final int code;
    private final Set<GrantedSharingPrivilege> privileges;

    public DFSharing(int code, Collection<GrantedSharingPrivilege> privileges) {
        this.code = code;
        // Copied into an immutable set: later changes to the caller's collection do not show,
        // duplicates are dropped and a null element throws.
        this.privileges = ImmutableSet.copyOf(privileges);
    }

    /** The simple sharing code. */
    public int getCode() {
        return code;
    }

    public Set<GrantedSharingPrivilege> getPrivileges() {
        return privileges;
    }

    @Override
    public boolean equals(Object obj) {
        // Code and privileges must both match; the same privileges under another code are not
        // equal.
        return obj instanceof DFSharing other && code == other.code && privileges.equals(other.privileges);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: built from the same two parts.
        return 31 * code + privileges.hashCode();
    }

    @Override
    public String toString() {
        return "DFSharing[" + code + ", " + privileges + "]";
    }
}
