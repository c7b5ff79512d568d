package com.im.df.api.ddl;

import com.im.commons.Callback;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Helpers for {@link DFItem}s.
 */
public final class DFItems {

    private DFItems() {
    }

    /**
     * Calls the callback once, when the item fires "valid" going to false (its invalidation).
     */
    public static <T extends DFItem> void onInvalidate(final T item, final Callback<? super T> callback) {
        item.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only a change to false counts; "valid" going to true is ignored.
                if ("valid".equals(evt.getPropertyName()) && Boolean.FALSE.equals(evt.getNewValue())) {
                    // Removed before calling back, so the callback runs at most once even if it
                    // fires more events itself.
                    item.removePropertyChangeListener(this);
                    callback.apply(item);
                }
            }
        });
    }
}
