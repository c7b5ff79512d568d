/*
 * Carries the creation and change dates and users of an item as an AuditInfoCapability; ListImpl
 * attaches one built from each ListInfo.
 */
package com.beldetia.dif.db.api.list;

import com.im.df.api.capabilities.AuditInfoCapability;

import java.util.Date;

final class AuditInfoCapabilityImpl implements AuditInfoCapability {
    private final Date createdOn;
    private final Date changedOn;
    private final String createdBy;
    private final String changedBy;

    /**
     * The Date objects are stored as given, so the getters return these same instances.
     */
    public AuditInfoCapabilityImpl(Date createdOn, Date changedOn, String createdBy, String changedBy) {
        this.createdOn = createdOn;
        this.changedOn = changedOn;
        this.createdBy = createdBy;
        this.changedBy = changedBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getChangedOn() {
        return changedOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getChangedBy() {
        return changedBy;
    }
}
