package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * Something whose properties may each be editable or not.
 */
public interface PropertiesEditingConfigurable {

    boolean isPropertyEditable(String propertyName);

    /** One whose editable properties can also be set. */
    interface Extra extends PropertiesEditingConfigurable {

        /**
         * The change is made through the given writable environment, so a caller needs one even to
         * switch a single property.
         */
        void setPropertyEditable(String propertyName, boolean editable, DFEnvironmentRW env);
    }
}
