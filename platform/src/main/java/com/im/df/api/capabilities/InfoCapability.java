package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** A short description of an item for display. */
public interface InfoCapability extends DFCapability {

    String getTooltip();
}
