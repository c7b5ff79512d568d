package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An item of the schema model: a schema, entity, field, relationship, data tree and the items
 * they hold. Changes of its properties are announced to property change listeners.
 */
public interface DFItem {

    String getId();

    String getName();

    /**
     * A rename is a model change, so it needs the read-write environment.
     */
    void setName(String name, DFEnvironmentRW env);

    String getDescription();

    void setDescription(String description, DFEnvironmentRW env);

    /** The implementation type of the item, as stored with it. */
    String getType();

    /**
     * Subinterfaces narrow this to a handle of their own type.
     */
    Handle<? extends DFItem> getHandle();

    List<DFCapability> getCapabilities();

    /**
     * Turns false when the item is invalidated; DFItems.onInvalidate listens for that change of
     * "valid".
     */
    boolean isValid();

    /**
     * Ends the life of the item; it fires "valid" going from true to false. Items whose validity
     * follows other items (virtual relationships, restrictions) have nothing to end.
     */
    default void invalidate() {
    }

    boolean isPropertyEditable(String propertyName);

    /** Items whose properties are all fixed keep them so and ignore the call. */
    default void setPropertyEditable(String propertyName, boolean editable, DFEnvironmentRW env) {
    }

    /**
     * Listeners hear every property change, including "valid" going to false when the item ends.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * A lasting reference to an item: equal for the same item of the same parent, usable as a
     * key after the item itself is gone.
     */
    interface Handle<T extends DFItem> {

        /**
         * The key handles compare by, so it stays usable after getInstance returns null.
         */
        Object getId();

        /** The item, or null when it no longer exists. */
        T getInstance();
    }
}
