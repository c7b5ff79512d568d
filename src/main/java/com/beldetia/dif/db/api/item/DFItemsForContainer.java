/*
 * Holds a container's items in an insertion-ordered map keyed by ID and in a name index, both
 * guarded by one read-write lock. Each added item gets a listener that moves it in the name index
 * when its "name" property changes; the listener is detached on removal. Reads take the read lock
 * and return copies, so callers can iterate without holding it.
 */
package com.beldetia.dif.db.api.item;

import com.im.df.api.ddl.DFItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

/**
 * Threadsafe map for items with searching by ID and by name.
 * Maintains a dual index.
 */
final class DFItemsForContainer<E extends DFItem> {

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    @GuardedBy("rwl")
    private final Map<String, E> items = new LinkedHashMap<String, E>();
    @GuardedBy("rwl")
    private final DFItemsByName<E> itemsByName = new DFItemsByName<E>();
    
    /**
     * Shared by every item in the container; only "name" events are acted on, and the old and new
     * values must be the name strings.
     */
    private final PropertyChangeListener itemPropertyChangeListener = new PropertyChangeListener() {
        @Override
        @SuppressWarnings("unchecked") 
        public void propertyChange(PropertyChangeEvent evt) {
            E item = (E) evt.getSource();
            if (evt.getPropertyName().equals("name")) {
                // Renames are reported from outside, so the name index is updated under the write
                // lock like any other change.
                rwl.writeLock().lock();
                try {
                    String oldName = (String) evt.getOldValue();
                    String newName = (String) evt.getNewValue();
                    itemsByName.handleRename(item, oldName, newName);
                } finally {
                    rwl.writeLock().unlock();
                }
            }
        }
    };

    public DFItemsForContainer() {
    }
    
    public void add(E item) {
        rwl.writeLock().lock();
        try {
            items.put(item.getId(), item);
            itemsByName.add(item);
            // The listener is attached inside the write lock, so a rename cannot be seen before
            // the item is in the name index.
            item.addPropertyChangeListener(itemPropertyChangeListener);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public E remove(String id) {
        E removedItem;
        rwl.writeLock().lock();
        try {
            // An unknown ID returns null and changes nothing.
            removedItem = items.remove(id);
            if (removedItem != null) {
                itemsByName.remove(removedItem);
                removedItem.removePropertyChangeListener(itemPropertyChangeListener);
            }
        } finally {
            rwl.writeLock().unlock();
        }
        return removedItem;
    }
    
    public void setOrder(List<? extends E> newOrder) {
        rwl.writeLock().lock();
        try {
            // Clearing and re-inserting makes the map iterate in the new order: [B, A] gives B
            // then A. The name index and listeners are left as they are.
            items.clear();
            for (E item : newOrder) {
                items.put(item.getId(), item);
            }
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public List<E> getItems() {
        rwl.readLock().lock();
        try {
            // The copy is a snapshot; later changes to the container do not show in it.
            return new ArrayList<E>(items.values());
        } finally {
            rwl.readLock().unlock();
        }
    }

    public List<String> getIds() {
        rwl.readLock().lock();
        try {
            return new ArrayList<String>(items.keySet());
        } finally {
            rwl.readLock().unlock();
        }
    }

    public E findById(String id) {
        rwl.readLock().lock();
        try {
            return items.get(id);
        } finally {
            rwl.readLock().unlock();
        }
    }

    public E findByName(String name) {
        rwl.readLock().lock();
        try {
            return itemsByName.findByName(name);
        } finally {
            rwl.readLock().unlock();
        }
    }
}
