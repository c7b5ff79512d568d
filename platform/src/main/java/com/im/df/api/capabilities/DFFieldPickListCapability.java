package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

/** The list of values offered for a field. */
public interface DFFieldPickListCapability extends DFCapability {

    /** The kind of pick list in use, or null when the field offers none. */
    PickListType getSelectedType();

    /**
     * A null type turns the pick list off; getPickListIfUsed then returns null.
     */
    void setSelectedType(PickListType type, DFEnvironmentRW env);

    /** Drops the cached values, so they are read again when next asked for. */
    void clearCache(boolean reload);

    /** The field's pick list capability when the field has a pick list in use, else null. */
    static DFFieldPickListCapability getPickListIfUsed(DFField field) {
        DFFieldPickListCapability cap = DIFUtilities.findCapability(field, DFFieldPickListCapability.class);
        // A capability with no selected type counts as no pick list, so callers get null either
        // way.
        return cap != null && cap.getSelectedType() != null ? cap : null;
    }

    /** Where the values of a pick list come from. */
    enum PickListType {
        /** The distinct values stored in the field. */
        FIELD_VALUES
    }
}
