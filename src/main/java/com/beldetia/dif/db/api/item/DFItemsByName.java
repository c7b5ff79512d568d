/*
 * Indexes items by name as a map from each name to the set of items that carry it. Renames move an
 * item from its old bucket to its new one. Empty buckets are dropped, so a missing key means no
 * item has that name. Callers must provide locking.
 */
package com.beldetia.dif.db.api.item;

import com.im.df.api.ddl.DFItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stores items by their name and provides
 * searching among them. Not threadsafe in itself,
 * but is used in a threadsafe manner.
 */
final class DFItemsByName<E extends DFItem> {
    
    private final Map<String, Collection<E>> itemsByName = new HashMap<String, Collection<E>>();
   
    public void add(E item) {
        add(item, item.getName());
    }

    private void add(E item, String name) {
        Collection<E> itemsWithSameName = itemsByName.get(name);
        if (itemsWithSameName == null) {
            itemsWithSameName = new HashSet<E>();
            itemsByName.put(name, itemsWithSameName);
        }
        itemsWithSameName.add(item);
    }

    public void remove(E item) {
        remove(item, item.getName());
    }

    private void remove(E item, String name) {
        // The name must have a bucket; removing under a name the item was never added with throws
        // NullPointerException here.
        Collection<E> itemsWithSameName = itemsByName.get(name);
        itemsWithSameName.remove(item);
        if (itemsWithSameName.isEmpty()) {
            itemsByName.remove(name);
        }
    }

    public void handleRename(E item, String oldName, String newName) {
        remove(item, oldName);
        add(item, newName);
    }
    
    public E findByName(String name) {
        // A bucket is never empty, because removal drops it once its last item is gone.
        Collection<E> itemsWithSameName = itemsByName.get(name);
        if (itemsWithSameName != null) {
            // When several items share a name, the HashSet iterator picks one with no defined
            // order.
            return itemsWithSameName.iterator().next();
        }
        return null;
    }
}
