/*
 * Keeps the ordered child items of a parent database item in a thread-safe index searchable by ID
 * and by name, and reports every change as a property change on the parent under the name the
 * subclass supplies. Registration indexes the item, activates it when the parent is active, runs a
 * subclass hook, then optionally fires the event. Reordering checks that the item set is
 * unchanged, records only the items whose position moved, and applies that as a schema operation.
 * Only after the operation returns does it reorder the local index and fire the event. Removal
 * invalidates the removed item and fires the event; unknown IDs are only logged.
 */
package com.beldetia.dif.db.api.item;

import com.beldetia.dif.db.spi.ddl.DFContainerAccess;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DFContainerAbstractImpl<E extends DFItem> implements DFContainer<E>, DFContainerAccess<E> {

    private static final Logger LOG = Logger.getLogger(DFContainerAbstractImpl.class.getName());
    /**
     * Owner of this container; supplies the schema for operations and receives all property change
     * events.
     */
    private DBItemAbstractImpl parent;
    private final DFItemsForContainer<E> items = new DFItemsForContainer<E>();

    public DFContainerAbstractImpl(DBItemAbstractImpl parent) {
        this.parent = parent;
    }

    /**
     * Subclasses return the property name used in every items-changed event fired on the parent.
     */
    public abstract String getItemsPropertyName();

    public final DFItem getParent() {
        return parent;
    }

    /**
     * Items that are not DBItemAbstractImpl can always be deleted; an inactive one can always be
     * deleted, and an active one only while it is valid.
     */
    public boolean isDeleteAllowed(E item) {
        if (item instanceof DBItemAbstractImpl) {
            DBItemAbstractImpl dbi = (DBItemAbstractImpl) item;
            // if item is active, then it must be valid
            return !dbi.isActive() || dbi.isValid();
        }
        return true;
    }

    public final void setItemsOrder(List<? extends E> newItems, DFEnvironmentRW env) {
        Preconditions.checkNotNull(newItems);
        List<E> oldItems = getItems();
        // The comparison is between sets, so order and repeated entries are ignored; any item
        // added or dropped makes the difference non-empty.
        Set<E> diff = Sets.symmetricDifference(Sets.newHashSet(oldItems), Sets.newHashSet(newItems));
        if (!diff.isEmpty()) {
            throw new IllegalArgumentException("Trying to use different list of items for container order");
        }
        List<Pair<String, Integer>> newIndexes = Lists.newLinkedList();
        // find source objects which moved
        for (int i = 0; i < oldItems.size(); i++) {
            DFItem item = oldItems.get(i);
            for (int j = 0; j < newItems.size(); j++) {
                if (item.equals(newItems.get(j))) {
                    if (j != i) { // this item moved
                        newIndexes.add(Pair.of(item.getId(), j));
                    }
                }
            }
        }
        // When nothing moved, no operation is applied, the local order is untouched and no event
        // is fired.
        if (!newIndexes.isEmpty()) {
            // The schema operation runs first, so if it throws, the local order and listeners see
            // no change.
            OperationDefinition op = OperationDefinitionFactory.updateItemsOrder(parent.getSchema().getId(), parent.getId(), newIndexes);
            parent.getSchemaImpl().applyOperation(op, env);
            items.setOrder(newItems);
            parent.firePropertyChange(new PropertyChangeEvent(parent, getItemsPropertyName(), oldItems, getItems()));
        }
    }

    public List<String> getAllItemIds() {
        return items.getIds();
    }

    @Override
    public List<E> getItems() {
        return items.getItems();
    }

    @Override
    public E findItemById(String id) {
        return items.findById(id);
    }

    public E findItemByName(String name) {
        return items.findByName(name);
    }

    public boolean containsId(String id) {
        return items.findById(id) != null;
    }

    @Override
    public final void registerItem(E item, boolean fireEvents, DFEnvironmentRW env) {
        // The item needs a non-null ID that is not yet registered; these assertions are checked
        // only when assertions are enabled.
        assert item.getId() != null : "Item must have an ID if it is to be registered";
        assert !containsId(item.getId()) : "Item with this ID is already registered: " + item.getId();
        // The old snapshot must be taken before the add; it is skipped when no event will be
        // fired.
        List<E> oldValue = fireEvents ? getItems() : null;
        items.add(item);
        // A new item is activated only while its parent is active.
        if (parent.isActive() && item instanceof DBItemAbstractImpl) {
            ((DBItemAbstractImpl) item).activateItem();
        }
        // Runs after the item is indexed and activated, but before listeners see the new list.
        afterRegistrationBeforeFiringEvents(item, env);
        if (fireEvents) {
            List<E> newValue = getItems();
            parent.firePropertyChange(new PropertyChangeEvent(parent, getItemsPropertyName(), oldValue, newValue));
        }
    }
    
    /**
     * Default does nothing; subclasses override it for per-item work at registration.
     */
    protected void afterRegistrationBeforeFiringEvents(E item, DFEnvironmentRW env) {}

    public final void removeFromContainer(String id) {
        // Snapshot taken before removal so the event carries the list that still contains the
        // item.
        List<E> oldValue = getItems();
        E removedItem = items.remove(id);
        // An unknown ID only logs a warning: nothing is invalidated and no event is fired.
        if (removedItem == null) {
            LOG.log(Level.WARNING, "Item with ID {0} not found. Cannot remove", id);
            return;
        }
        if (removedItem instanceof DBItemAbstractImpl) {
            ((DBItemAbstractImpl) removedItem).invalidate();
        }
        List<E> newValue = getItems();
        parent.firePropertyChange(new PropertyChangeEvent(parent, getItemsPropertyName(), oldValue, newValue));
    }
}
