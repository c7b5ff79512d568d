/*
 * Identifies a DFItem by its id and a parent handle while holding the item only weakly, so a
 * handle does not keep its item reachable. Equality and hashing use just the parent handle and the
 * id, never the instance, so two handles for the same item stay equal even after it is collected.
 */
package com.beldetia.dif.db.api;

import com.im.df.api.ddl.DFItem;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class DBItemHandle<T extends DFItem> implements DFItem.Handle<T> {

    public static <U extends DFItem> DBItemHandle<U> create(final Object parentHandle, final U item) {
        return new DBItemHandle<U>(parentHandle, item);
    }

    private final Object parentHandle;
    private final Object itemId;
    /**
     * Once the item is garbage collected, getInstance returns null.
     */
    private final Reference<T> instanceRef;

    private DBItemHandle(final Object parentHandle, final T item) {
        this.parentHandle = parentHandle;
        // The id is read eagerly, so item must not be null and equality keeps working after the
        // item is gone.
        this.itemId = item.getId();
        this.instanceRef = new WeakReference<T>(item);
    }

    @Override
    public Object getId() {
        return itemId;
    }

    @Override
    public T getInstance() {
        return instanceRef.get();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DBItemHandle other = (DBItemHandle) obj;
        // A null parent matches only another null parent.
        if (this.parentHandle != other.parentHandle && (this.parentHandle == null
                || !this.parentHandle.equals(other.parentHandle))) {
            return false;
        }
        if (this.itemId != other.itemId && !this.itemId.equals(other.itemId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null parent adds nothing, consistent with equals treating two null parents as equal.
        if (parentHandle != null) {
            hash = 61 * hash + parentHandle.hashCode();
        }
        hash = 61 * hash + itemId.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "DBItemHandle[id: " + itemId + ", parent: " + parentHandle + "]";
    }

}
