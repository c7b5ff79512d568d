package com.im.df.api.util;

import com.im.df.api.ddl.DFItem;

import java.awt.Component;
import java.beans.PropertyChangeListener;

/**
 * An extra property that a module defines for items of one kind; its value is stored with the
 * item as text.
 *
 * @param <T> the kind of item.
 * @param <V> the type of the value.
 */
public interface ExtraDFItemProperty<T extends DFItem, V> {

    /** The value read from its stored text. */
    V parse(T item, String value);

    /** The text stored for the value. */
    String serialize(V value);

    /**
     * This is for display only. Stored text comes from serialize, and parse must read it back,
     * since ExtraDFItemProperties obtains values only through parse.
     */
    String getDisplayValue(V value);

    /**
     * Each call makes a new customizer for one item, starting from value.
     */
    Customizer<V> createCustomizer(T item, V value);

    /** Edits a value of the property in its component; listeners hear each change of the value. */
    interface Customizer<V> {

        Component getComponent();

        V getValue();

        /**
         * Callers can check this before taking getValue as the edited result.
         */
        boolean isValueValid();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }
}
