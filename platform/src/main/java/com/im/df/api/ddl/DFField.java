package com.im.df.api.ddl;

import com.im.df.api.support.DFDataConvertor;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * A field of an entity.
 */
public interface DFField extends DFItem {

    @Override
    Handle<DFField> getHandle();

    DFEntity getEntity();

    Required getRequired();

    DFDataConvertor getConvertor();

    /** The class of the field's values. */
    Class<?> getFieldClass();

    /**
     * Whether a value is required: AUTO means the database provides it (a generated id).
     */
    enum Required {
        FALSE, TRUE, AUTO;

        /** The same constant of the stored field descriptor. */
        public AbstractFieldInfo.Required getFieldInfoConstant() {
            // The two enums are matched by name, so they must keep the same constant names; a name
            // missing on the other side makes valueOf throw IllegalArgumentException.
            return AbstractFieldInfo.Required.valueOf(name());
        }
    }
}
