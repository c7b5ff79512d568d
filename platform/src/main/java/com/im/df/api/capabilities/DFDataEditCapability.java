package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;

/** Which row operations (insert, update, delete) are allowed on an entity or a field. */
public interface DFDataEditCapability extends DFCapability {

    void setOperationAllowed(Type type, boolean allowed, DFEnvironmentRW env);

    boolean isOperationAllowed(Type type);

    /** A row operation; its property name is the one fired when its flag changes. */
    enum Type {
        INSERT("insertAllowed", false),
        /**
         * Only UPDATE applies to fields as well as entities.
         */
        UPDATE("updateAllowed", true),
        DELETE("deleteAllowed", false);

        private final String propertyName;
        private final boolean forFields;

        Type(String propertyName, boolean forFields) {
            this.propertyName = propertyName;
            this.forFields = forFields;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /** Every operation applies to entities; only updates apply to single fields. */
        public boolean isValidForItem(DFItem item) {
            // Any other item, null included, is valid for no operation.
            return item instanceof DFEntity || (forFields && item instanceof DFField);
        }
    }
}
