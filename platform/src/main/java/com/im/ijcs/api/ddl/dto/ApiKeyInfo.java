/*
 * Holds one api key as an immutable value. The optional last-use moment and comment enter and
 * leave as Optional but are kept as nullable fields.
 */
package com.im.ijcs.api.ddl.dto;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * An api key of a user for the server: its value, validity dates, comment and roles.
 */
public final class ApiKeyInfo {

    private final String id;
    private final String userName;
    private final String value;
    private final Date createdOn;
    private final Date lastUsedOn;
    private final Date expiresOn;
    private final String comment;
    private final List<String> roles;

    public ApiKeyInfo(String id, String userName, String value, Date createdOn, Optional<Date> lastUsedOn,
            Date expiresOn, Optional<String> comment, List<String> roles) {
        this.id = id;
        this.userName = userName;
        this.value = value;
        this.createdOn = createdOn;
        // Both Optional arguments must be non-null, since orElse is called on them. An empty
        // Optional becomes null here, and the getter wraps it back.
        this.lastUsedOn = lastUsedOn.orElse(null);
        this.expiresOn = expiresOn;
        this.comment = comment.orElse(null);
        // An unmodifiable view, not a copy. Callers cannot change roles through it, but later
        // changes to the list passed in still show, and null roles throws.
        this.roles = Collections.unmodifiableList(roles);
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getValue() {
        return value;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Optional<Date> getLastUsedOn() {
        return Optional.ofNullable(lastUsedOn);
    }

    /** After this moment the key is no longer accepted. */
    public Date getExpiresOn() {
        return expiresOn;
    }

    public Optional<String> getComment() {
        return Optional.ofNullable(comment);
    }

    public List<String> getRoles() {
        return roles;
    }
}
