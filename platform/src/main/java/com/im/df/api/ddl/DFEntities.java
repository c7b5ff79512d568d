package com.im.df.api.ddl;

import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.util.DIFUtilities;

/**
 * Helpers for {@link DFEntity}s.
 */
public final class DFEntities {

    private DFEntities() {
    }

    /** Whether the entity's rows come from elsewhere than its own table (pivot, web service). */
    public static boolean isVirtual(DFEntity entity) {
        // An entity counts as virtual only by carrying this capability; nothing else is checked.
        return DIFUtilities.findCapability(entity, VirtualEntityCapability.class) != null;
    }
}
