package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

import java.util.Date;

/** Who created and last changed an item, and when; each value may be null. */
public interface AuditInfoCapability extends DFCapability {

    Date getCreatedOn();

    Date getChangedOn();

    String getCreatedBy();

    String getChangedBy();
}
