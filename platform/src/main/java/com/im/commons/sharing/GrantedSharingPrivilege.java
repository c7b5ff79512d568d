/*
 * An immutable pair of a role name and a privilege, compared by value so it can sit in sets such
 * as those DFSharing copies.
 */
package com.im.commons.sharing;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

/**
 * A privilege granted to a role.
 */
public final class GrantedSharingPrivilege implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String role;
    private final SharingPrivilege privilege;

    public GrantedSharingPrivilege(String role, SharingPrivilege privilege) {
        // A null role or privilege fails here with NullPointerException, so equals and hashCode
        // can use both fields without null checks.
        this.role = Preconditions.checkNotNull(role, "role");
        this.privilege = Preconditions.checkNotNull(privilege, "privilege");
    }

    public String getRole() {
        return role;
    }

    public SharingPrivilege getPrivilege() {
        return privilege;
    }

    @Override
    public boolean equals(Object obj) {
        // Roles are compared with case, so "ROLE_USER" and "role_user" are distinct grants.
        return obj instanceof GrantedSharingPrivilege other && role.equals(other.role)
                && privilege == other.privilege;
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, privilege);
    }

    @Override
    public String toString() {
        return privilege + " to " + role;
    }
}
