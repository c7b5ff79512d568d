package com.im.ijcs.api.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A logged-in user: the name and the roles that items are shared to.
 */
public final class DFUser {

    private final String username;
    private final Set<String> roles;

    public DFUser(String username, Set<String> roles) {
        this.username = username;
        // The roles are copied in their given order with duplicates dropped, then made read-only.
        // Later changes to the argument do not reach this user, and null roles throw.
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
    }

    public String getUsername() {
        return username;
    }

    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "DFUser{" + username + ", roles=" + roles + "}";
    }
}
